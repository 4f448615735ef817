/*
 * The app's version, whether another app is installed, and sizes in readable units.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import filemanger.manager.iostudio.manager.utils.StorageFiles;

public class VersionUtil {

    /**
     * Falls back to the empty string if the package manager cannot find this app's own package, so
     * callers need not catch the lookup exception.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * A package counts as installed when getPackageInfo resolves its name with no flags. A
     * NameNotFoundException maps to false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Gives the same answer as isAppInstalled.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        return isAppInstalled(context, packageName);
    }

    public static String formatSize(long size) {
        return StorageFiles.formatSize(size);
    }

    /**
     * True only on API levels below Lollipop.
     */
    public static boolean isBelowLollipop() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }
}
