/*
 * The device's total and free memory in MB, for the feedback mail.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;

public class MemoryUtils {

    /**
     * Fills a new MemoryInfo from the ActivityManager; if that service is unavailable, the info
     * keeps the values a fresh MemoryInfo starts with.
     */
    private static ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) AppInitializer.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) am.getMemoryInfo(info);
        return info;
    }

    public static long getTotalMemory() {
        // Integer division truncates bytes to whole MB: for example, 3,221,225,472 bytes gives
        // 3072.
        return memoryInfo().totalMem / (1024 * 1024);
    }

    public static long getFreeMemory() {
        // The available memory is truncated to whole MB in the same way.
        return memoryInfo().availMem / (1024 * 1024);
    }
}
