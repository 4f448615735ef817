package com.obrobex.rate;

import android.app.Dialog;
import android.content.Context;

import unnamed.RateConfig;
import unnamed.RateListener;

/**
 * Asks a user who gave fewer than five stars to leave feedback.
 */
public class FeedbackDialog {

    public void show(Context context, RateConfig config, final RateListener callback) {
        Dialog dialog = new unnamed.RateDialog.Builder(context)
                .setTitle(R.string.lib_rate_oh_no)
                .setMessage(R.string.lib_rate_leave_feedback)
                .setPositiveButton(R.string.feedback_submit, (d, which) -> {
                    if (callback != null) {
                        callback.logEvent("AppRate_new", "Feedback", "submit");
                        callback.onFeedback();
                    }
                })
                .setNegativeButton(R.string.feedback_not_now, (d, which) -> {
                    if (callback != null) {
                        callback.onFeedbackClose();
                    }
                })
                .setCancelable(config.cancelable)
                .create();
        dialog.show();
    }
}
