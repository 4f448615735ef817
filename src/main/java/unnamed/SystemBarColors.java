/*
 * Sets an activity window's status bar or navigation bar colour; below Lollipop, where these
 * Window setters do not exist, each call does nothing, so callers need no version check.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;

/**
 * Colours the system bars of a screen that draws behind them.
 */
public class SystemBarColors {

    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    public static void setNavigationBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setNavigationBarColor(color);
        }
    }
}
