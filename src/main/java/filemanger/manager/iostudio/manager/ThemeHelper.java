/*
 * Start-up hook for the outside SDKs; the only one left is the local Analytics facade.
 */
package filemanger.manager.iostudio.manager;

import android.app.Application;

import unnamed.Analytics;

public class ThemeHelper {

    public static void initSdks(Application application) {
        Analytics.init(application);
    }
}
