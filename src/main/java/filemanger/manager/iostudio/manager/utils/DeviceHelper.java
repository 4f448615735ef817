/*
 * Identifies the device maker by case-insensitive substring match on the DeviceUtils manufacturer
 * string, treating null as no match.
 */
package filemanger.manager.iostudio.manager.utils;

import com.blankj.utilcode.util.DeviceUtils;

public class DeviceHelper {

    public static boolean isMeizu() {
        return DeviceUtils.getManufacturer() != null && DeviceUtils.getManufacturer().toLowerCase().contains("meizu");
    }

    public static String getManufacturer() {
        return DeviceUtils.getManufacturer();
    }

    public static boolean isVivo() {
        return getManufacturer() != null && getManufacturer().toLowerCase().contains("vivo");
    }


}
