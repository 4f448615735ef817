/*
 * Static logging methods that take a message and optionally a tag; every body is empty, so calls
 * have no effect.
 */
package unnamed;

public class TraceLogger {

    public static void log(String message) {
    }

    public static void logEvent(String tag, String message) {
    }

    public static void logWarning(String tag, String message) {
    }

    public static void logError(String tag, String message) {
    }
}
