/*
 * Local stand-in for the remote analytics and remote-config SDK, which is not rebuilt: events and
 * screens go to the log, and the remote config is empty, so every ConfigUtils read answers the
 * code's own default.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class Analytics {
    private static final String TAG = "Analytics";
    private static final JSONObject CONFIG = new JSONObject();

    public static void init(Context context) {
        Log.d(TAG, "init " + context.getPackageName());
    }

    public static void logEvent(String event) {
        Log.d(TAG, event);
    }

    public static void logEvent(String event, String action) {
        Log.d(TAG, event + "/" + action);
    }

    public static void logScreen(String screen) {
        Log.d(TAG, "screen " + screen);
    }

    public static void logPage(String page) {
        logScreen(page);
    }

    public static void trackPage(String page) {
        logScreen(page);
    }

    public static void trackScreen(String screen) {
        logScreen(screen);
    }

    public static void track(String event, String action) {
        logEvent(event, action);
    }

    public static void trackEvent(String event, String action) {
        logEvent(event, action);
    }

    public static void forward(String event, String action) {
        logEvent(event, action);
    }

    public static JSONObject getConfig() {
        return CONFIG;
    }
}
