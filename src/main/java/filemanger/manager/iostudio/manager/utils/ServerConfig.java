/*
 * Holds the server domain in a static field that starts with a built-in default; loadServerDomain
 * replaces it with the stored value, and setServerDomain stores and applies a non-blank domain
 * only when it differs from the current one.
 */
package filemanger.manager.iostudio.manager.utils;

public class ServerConfig {
    private static String serverDomain = "appserver.example";

    public static void loadServerDomain() {
        serverDomain = SpUtils.getString2("serverDomain", serverDomain);
    }

    public static void setServerDomain(String domain) {
        if (domain != null && !domain.trim().equals("")) {
            if (!domain.equals(serverDomain)) {
                SpUtils.putString2("serverDomain", domain);
                serverDomain = domain;
            }
        }
    }
}
