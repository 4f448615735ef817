package com.obrobex.rate;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

import unnamed.RateConfig;
import unnamed.RateDialogCallback;
import unnamed.RateListener;

/**
 * Entry point of the rate library: builds the config for the app and shows the star dialog,
 * passing its events on to a {@link RateDialogCallback}.
 */
public class d {
    private final RateConfig config = new RateConfig();

    public d(Activity activity, boolean cancelable, boolean isDark) {
        config.showOnExit = isDark;
        config.showOnFirstLaunch = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        config.showOnLaunch = false;
        config.cancelable = cancelable;
        config.title = activity.getString(R.string.lib_rate_title);
        config.packageName = activity.getPackageName();
    }

    public void a(Activity activity, final RateDialogCallback callback, boolean addQueue) {
        new RateDialog().show(activity, config, new RateListener() {
            @Override
            public void logEvent(String category, String action, String label) {
                callback.onSendFeedback(category, action, label);
            }

            @Override
            public void onDialogCancel(int code) {
                callback.onError(code);
            }

            @Override
            public void onRate() {
                callback.onCancel();
            }

            @Override
            public void onError(Exception e) {
                callback.onException(e);
            }

            @Override
            public void onDialogDismiss(int code) {
            }

            @Override
            public void onFeedback() {
                callback.onComplete();
            }

            @Override
            public void onFeedbackClose() {
                callback.onClose();
            }
        }, addQueue);
    }
}
