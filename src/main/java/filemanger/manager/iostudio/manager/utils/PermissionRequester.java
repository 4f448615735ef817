/*
 * Sends the user to this app's details page in the system settings, where storage access can be
 * granted after it was denied for good.
 */
package filemanger.manager.iostudio.manager.utils;

import android.app.Activity;

public class PermissionRequester {

    public static void requestPermission(Activity activity) {
        if (activity == null) return;
        SettingsUtils.openAppDetails(activity.getPackageName(), activity);
    }
}
