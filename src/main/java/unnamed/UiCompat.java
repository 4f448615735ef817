package unnamed;

import android.os.Build;

/**
 * Platform checks for the system UI flags that FullScreenHelper sets.
 */
public class UiCompat {

    public static boolean supportsLayoutFlags() {
        return Build.VERSION.SDK_INT >= 16;
    }

    public static boolean supportsImmersive() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean useNavigationLowProfile() {
        return false;
    }
}
