package unnamed;

import android.os.Build;

/**
 * Platform checks for the system UI flags that FullScreenHelper sets.
 */
public class UiCompat {

    public static boolean supportsLayoutFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean supportsImmersive() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean useNavigationLowProfile() {
        return false;
    }
}
