/*
 * Keeps the application context for helpers that have no context of their own.
 */
package unnamed;

import android.content.Context;

public class AppInitializer {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
