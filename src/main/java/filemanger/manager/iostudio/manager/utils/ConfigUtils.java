/*
 * Reads typed values from the Analytics config object, falling back to the caller's default when a
 * key is absent; getRateType reads "rateType", defaulting to 2.
 */
package filemanger.manager.iostudio.manager.utils;

import unnamed.Analytics;

public class ConfigUtils {

    public static String getString(String key, String defValue) {
        return Analytics.getConfig().optString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return Analytics.getConfig().optInt(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return Analytics.getConfig().optBoolean(key, defValue);
    }


    public static int getRateType() {
        return getInt("rateType", 2);
    }

}
