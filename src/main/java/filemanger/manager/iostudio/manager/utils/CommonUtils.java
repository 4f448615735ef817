/*
 * Static helpers for showing or hiding the soft keyboard, simple path checks, time bucketing and
 * comparison, duration formatting and closing a stream without throwing. Calendar-based methods
 * use the device's default time zone, while floorToHour and floorToMinute work on raw epoch
 * milliseconds. The comparison methods chain: isSameMinute calls isSameHour, which calls
 * isSameDay, so each finer check also requires every coarser one to match.
 */
package filemanger.manager.iostudio.manager.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.Closeable;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

    /**
     * Showing is requested for the view itself, while hiding needs the view's window token, so the
     * view should be attached to a window when hiding.
     */
    public static void setSoftInputVisible(View view, boolean visible) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) MyApplication.getInstance().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        if (visible)
            inputMethodManager.showSoftInput(view, 0);
        else
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean startsWithLetter(String path) {
        if (!TextUtils.isEmpty(path)) {
            char head = path.charAt(0);
            // Only ASCII letters count, so a path starting with a digit, '/' or an accented letter
            // returns false.
            return (head >= 'A' && head <= 'Z') || (head >= 'a' && head <= 'z');
        }
        return false;
    }

    public static Long getStartOfDay(long forTimeStamp) {
        // Subtracting one day and then adding one gives midnight of the same calendar day as the
        // input.
        Date day = new Date(forTimeStamp - 86400000L);
        // Setting AM_PM to 0 and HOUR to 0 selects hour zero of the morning on a 12-hour clock,
        // which is midnight; the millisecond field is not cleared here, which is why the return
        // value truncates to whole seconds.
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        c.add(Calendar.DATE, 1);
        c.set(Calendar.AM_PM, 0);
        c.set(Calendar.HOUR, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // drop the milliseconds
        return ((c.getTime().getTime()) / 1000) * 1000;
    }

    public static long floorToHour(long timestamp) {
        // Integer division floors to a UTC epoch hour, not a local one; for example 7,199,999 ms
        // gives 3,600,000 ms.
        return (timestamp / 1000 / 3600 * 3600) * 1000L;
    }

    public static long floorToMinute(long timestamp) {
        // Same truncation at minute width: 119,999 ms gives 60,000 ms.
        return (timestamp / 1000 / 60 * 60) * 1000L;
    }

    /**
     * Both day of year and year must match, so the same day number in different years is not the
     * same day.
     */
    public static boolean isSameDay(long currentToCompare, long milliseconds) {
        Calendar sendDateCal = Calendar.getInstance();
        sendDateCal.setTimeInMillis(currentToCompare);
        Calendar nowDateCal = Calendar.getInstance();
        nowDateCal.setTimeInMillis(milliseconds);
        return sendDateCal.get(Calendar.DAY_OF_YEAR) == nowDateCal.get(Calendar.DAY_OF_YEAR)
                && sendDateCal.get(Calendar.YEAR) == nowDateCal.get(Calendar.YEAR);
    }

    public static boolean isSameHour(long currentToCompare, long milliseconds) {
        Calendar sendDateCal = Calendar.getInstance();
        sendDateCal.setTimeInMillis(currentToCompare);
        Calendar nowDateCal = Calendar.getInstance();
        nowDateCal.setTimeInMillis(milliseconds);
        // HOUR_OF_DAY runs 0 to 23, so 1 AM and 1 PM on the same day differ.
        return isSameDay(currentToCompare, milliseconds)
                && sendDateCal.get(Calendar.HOUR_OF_DAY) == nowDateCal.get(Calendar.HOUR_OF_DAY);
    }

    public static boolean isSameMinute(long currentToCompare, long milliseconds) {
        Calendar sendDateCal = Calendar.getInstance();
        sendDateCal.setTimeInMillis(currentToCompare);
        Calendar nowDateCal = Calendar.getInstance();
        nowDateCal.setTimeInMillis(milliseconds);
        return isSameHour(currentToCompare, milliseconds) && sendDateCal.get(Calendar.MINUTE) == nowDateCal.get(Calendar.MINUTE);
    }

    public static String formatDuration(long totalMilliseconds) {
        // Worked example: 3,725,000 ms gives 3725 s, 62 min, 1 h, so minutes = 2 and seconds = 5,
        // formatted as "01:02:05"; 125,000 ms is under an hour and gives "02:05".
        int totalSeconds = (int) (totalMilliseconds / 1000);
        int totalMinutes = totalSeconds / 60;
        int totalHours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        int seconds = totalSeconds % 60;

        if (totalMilliseconds < 3600000) {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", totalHours, minutes, seconds);
        }
    }

    /**
     * Returns true only when close() completed; a null argument or an IOException gives false, and
     * unchecked exceptions still propagate.
     */
    public static boolean closeQuietly(@Nullable Closeable closeable) {
        boolean res = false;
        if (closeable != null) {
            try {
                closeable.close();
                res = true;
            } catch (IOException e) {
                res = false;
            }
        }
        return res;
    }

    public static boolean hasHiddenSegment(@NonNull String path) {
        if (TextUtils.isEmpty(path))
            return false;
        // A leading '/' yields an empty first segment, which never starts with '.'; for example
        // "/sdcard/.thumbs/a.jpg" returns true and "/sdcard/a.jpg" returns false.
        String[] split = path.split("/");
        for (String s : split) {
            if (s.startsWith(".")) {
                return true;
            }
        }
        return false;
    }

    private static String fileProviderSuffix = ".fileprovider";

}
