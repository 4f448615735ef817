/*
 * Builds and sends a feedback email, plus a helper that formats a duration as a clock string. The
 * body joins the optional user email, a fixed app name and version line, optional caller text and
 * device details: model, OS release, CPU ABIs, screen size and density, memory and time zone. It
 * goes out as an ACTION_SEND intent through a chooser, restricted to Gmail when that app is
 * installed.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

public class FeedbackUtils {
    /**
     * Splits milliseconds into whole hours, minutes and seconds, dropping anything below a second.
     * Results under one hour use "mm:ss"; longer ones use "hh:mm:ss" with hours uncapped. For
     * 3,725,000 ms: 3725 s, 62 min and 1 h, then 2 min and 5 s remain, giving "01:02:05"; 125,000
     * ms gives "02:05".
     */
    public static String formatDuration(long msDuration) {
        int seconds = (int) (msDuration / 1000);
        int minutes = seconds / 60;
        int hours = minutes / 60;

        minutes %= 60;
        seconds %= 60;

        if (hours == 0 && minutes == 0 && seconds == 0) {
            seconds = 0;
        }

        if (msDuration < 60 * 60 * 1000) {
            return String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
        }

        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    public static boolean isGmailInstalled(Context context) {
        return VersionUtil.isAppInstalled(context, "com.google.android.gm");
    }

    public static void sendFeedbackEmail(Activity activity, String userEmail, String customExtraInfo, String provideString) {
        StringBuilder content = new StringBuilder();
        // Both names refer to the same builder, so the user email, the version line and the device
        // details all end up in one text, in this order.
        StringBuilder extraInfo = content;
        if (userEmail != null && !userEmail.equals("")) {
            content.append(userEmail);
            content.append("\n\n\n");
        }

        content.append("InManger ").append("1.0.4.1").append("_").append(310410).append("\n\n");

        if (customExtraInfo != null) {
            extraInfo.append(customExtraInfo).append("\n");
        }

        extraInfo.append("Model:").append(Build.MODEL).append("\nOS:v").append(Build.VERSION.RELEASE);
        extraInfo.append("\nCPU:");

        // From Lollipop on, every supported ABI is written followed by a comma, e.g.
        // "[arm64-v8a,armeabi-v7a,]". Older releases write the primary ABI, bracketed together
        // with the secondary one only when that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] abis = Build.SUPPORTED_ABIS;
            if (abis != null) {
                extraInfo.append('[');
                for (String abi : abis) {
                    extraInfo.append(abi).append(',');
                }
                extraInfo.append(']');
            }
        } else {
            if (Build.CPU_ABI2 != null) {
                extraInfo.append('[');
            }
            extraInfo.append(Build.CPU_ABI);
            if (Build.CPU_ABI2 != null) {
                extraInfo.append(',').append(Build.CPU_ABI2);
                extraInfo.append(']');
            }
        }
        extraInfo.append("\nScreenSize:")
                .append(activity.getResources().getDisplayMetrics().widthPixels).append("x")
                .append(activity.getResources().getDisplayMetrics().heightPixels)
                .append("\nScreen density:")
                .append(activity.getResources().getDisplayMetrics().densityDpi)
                .append("\nTotal Memory:").append(MemoryUtils.getTotalMemory())
                .append("\nFree Memory:").append(MemoryUtils.getFreeMemory()).append("M\n")
                .append(TimeZone.getDefault().getDisplayName(false, 0));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mailbox.example"});
        // The subject carries the length of the user email in parentheses (0 when null), followed
        // by provideString and the version.
        intent.putExtra(Intent.EXTRA_SUBJECT, "("
                + (userEmail != null ? userEmail.length() : 0)
                + ")"
                + provideString + " " +
                "1.0.4.1");
        intent.putExtra(Intent.EXTRA_TEXT, extraInfo.toString());

        // When Gmail is installed, the intent is limited to that package and started in a new
        // task; the chooser title is provideString either way.
        if (isGmailInstalled(activity)) {
            intent.setPackage("com.google.android.gm");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(Intent.createChooser(intent, provideString));
    }
}
