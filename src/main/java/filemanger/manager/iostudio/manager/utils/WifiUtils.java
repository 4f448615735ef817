/*
 * Returns the current Wi-Fi SSID with all double quotes removed; Android reports a named network
 * as "\"HomeNet\"", and this turns it into HomeNet.
 */
package filemanger.manager.iostudio.manager.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import filemanger.manager.iostudio.manager.MyApplication;

public class WifiUtils {

    public static String getWifiSsid() {
        WifiManager wm = (WifiManager) MyApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        String ssid = info.getSSID();
        // A null SSID is returned unchanged.
        return ssid != null ? ssid.replaceAll("\"", "") : ssid;
    }
}
