/*
 * Decides when to show a rating prompt using counters kept in SpUtils. countLaunch adds one launch
 * per call. tryShowRate schedules a prompt once enough launches have built up, then resets the
 * launch count and raises the prompt count. Prompts stop for good once a dialog callback sets the
 * stop flag or three prompts have been recorded. Whether a dialog actually appears also depends on
 * the rate type from ConfigUtils and, for Indonesian locales, a config switch.
 */
package filemanger.manager.iostudio.manager.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import filemanger.manager.iostudio.manager.MyApplication;

import java.util.Locale;

import unnamed.PathFacade;
import unnamed.RateDialogCallback;

public class RateUtils {

    /**
     * Launches are no longer counted once the stop flag is set or three prompts have been
     * recorded.
     */
    public static void countLaunch() {
        if (SpUtils.getBoolean2("kgecOlVO", false)) {
            return;
        }

        if (SpUtils.getInt2("rdjYwzlo", 0) >= 3) {
            return;
        }

        SpUtils.putInt2("pxl8JLgK", SpUtils.getInt2("pxl8JLgK", 0) + 1);
    }

    public static boolean tryShowRate(final Activity activity) {
        if (SpUtils.getBoolean2("kgecOlVO", false)) {
            return false;
        }

        // count holds how many prompts have been recorded; from three on, no prompt fires.
        int count = SpUtils.getInt2("rdjYwzlo", 0);
        if (count >= 3) {
            return false;
        }

        final int rateType = ConfigUtils.getRateType();
        // Only rate types 1 and 2 go further. With type 1 the counters still advance, but no
        // dialog is shown.
        if (rateType != 1 && rateType != 2) {
            return false;
        }

        // the number of launches needed before the next prompt grows with each prompt shown
        long target;
        // The first prompt needs 1 launch, the second 5 and the third 6. With count 1, four
        // launches return false and five schedule the prompt.
        if (count == 0) {
            target = 1L;
        } else if (count == 1) {
            target = 5L;
        } else {
            target = 6L;
        }
        if (SpUtils.getInt2("pxl8JLgK", 0) >= target) {

            // Taken from the count read now, so the delayed task stores the next value.
            final int nextCount = count + 1;

            // The work runs 500 ms later, and true is returned once it is scheduled, even if the
            // activity then finishes and the task does nothing.
            MyApplication.getInstance().runDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing()) {
                        return;
                    }

                    // Users on an Indonesian locale see the dialog only when the rateAllowInNi
                    // config flag is on.
                    if (!isIndonesianUser(MyApplication.getInstance()) ||
                            ConfigUtils.getBoolean("rateAllowInNi", false)) {
                        if (rateType != 1) {
                            showRateDialog(activity, ThemeUtils.isDarkTheme());
                        }
                    }

                    // The prompt is counted and launches reset even when the locale or rate type
                    // kept the dialog hidden, so the schedule still moves on.
                    SpUtils.putInt2("rdjYwzlo", nextCount);

                    SpUtils.putInt2("pxl8JLgK", 0);
                }
            }, 500);

            return true;
        }

        return false;
    }

    /**
     * Maps dialog outcomes to stored flags and forwarded events. Cancel, complete and close set
     * the stop flag so no later prompt fires, and complete and close also open the feedback page.
     * Cancel also sets hasRated, while error only forwards an event.
     */
    private static void showRateDialog(final Activity activity, final boolean isDarkTheme) {
        new com.obrobex.rate.d(activity, true, isDarkTheme)
                .a(activity, new RateDialogCallback() {
                    @Override
                    public void onSelect(int select) {

                    }

                    @Override
                    public void onCancel() {
                        SpUtils.putBoolean2("kgecOlVO", true);
                        PathFacade.forwardWithExtra("Rate", "rateUs", "");
                        SpUtils.putBoolean2("hasRated", true);
                    }

                    @Override
                    public void onException(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        SpUtils.putBoolean2("kgecOlVO", true);
                        PathFacade.forwardWithExtra("Rate", "haveSendFeedback", "");
                        PropertyDialogs.showPagePropertiesFeedback(activity, "Rate");
                    }

                    @Override
                    public void onClose() {
                        SpUtils.putBoolean2("kgecOlVO", true);
                        PathFacade.forwardWithExtra("Rate", "manualFeedback", "");
                        PropertyDialogs.showPagePropertiesFeedback(activity, "Rate");
                    }

                    @Override
                    public void onError(int code) {
                        PathFacade.forwardWithExtra("Rate", "cancelDialog", "");
                    }

                    @Override
                    public void onSendFeedback(String fromPos, String feedbackType, String content) {
                        // Forwards the feedback as type/content under the position it came from.
                        PathFacade.forward(fromPos, feedbackType + "/" + content);
                    }
                }, true);
    }

    /**
     * Checks the default locale first and then the resources configuration locale; true if either
     * one is Indonesian.
     */
    public static boolean isIndonesianUser(Context context) {
        if (isIndonesianLocale(Locale.getDefault())) {
            return true;
        }

        Configuration config = context.getResources().getConfiguration();
        if (config != null) {
            return isIndonesianLocale(config.locale);
        } else {
            return false;
        }
    }

    /**
     * Country code ID matches whatever the language. Otherwise a language code starting with "in",
     * which is how Java reports Indonesian, matches. A null locale or any exception gives false.
     */
    private static boolean isIndonesianLocale(Locale l) {
        try {
            if (l != null) {
                String country = l.getCountry();
                String language = l.getLanguage();
                if (!TextUtils.isEmpty(country) && country.equalsIgnoreCase("ID")) {
                    return true;
                } else {
                    return !TextUtils.isEmpty(language) && language.toLowerCase().startsWith("in");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
