/*
 * Tracks lifecycle callbacks for every activity in the app once register is called, treating the
 * class of the registering activity as the target. When another activity resumes, a check is
 * marked pending. When the target resumes again with that check pending, it tries to show the rate
 * prompt. A prompt that shows records the time, and no new attempt is made within the next 60,000
 * ms. register must run before any callback, since targetClass is set there.
 */
package filemanger.manager.iostudio.manager.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ActivityResumeMonitor {
    private Class targetClass;
    private boolean targetResumed;
    private boolean pendingCheck;

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {

        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            if (targetClass.equals(activity.getClass())) {
                targetResumed = true;
                if (pendingCheck) {
                    pendingCheck = false;
                    // For example, Main resumes and nothing happens; Settings opens and marks a
                    // pending check; returning to Main clears the flag and calls checkAndShow
                    // once.
                    checkAndShow(activity);
                }
            } else {
                if (!pendingCheck) {
                    pendingCheck = true; // 在打开子Activity时

                }
            }
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            if (targetClass.equals(activity.getClass())) {
                targetResumed = false;
            }
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {

        }
    };

    public void register(@NonNull Activity activity) {
        targetClass = activity.getClass();
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public void unregister(@NonNull Activity activity) {
        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        // The callbacks stop here, but pendingCheck keeps its value.
        targetResumed = false;
    }

    private void checkAndShow(Activity activity) {
        long curTime = System.currentTimeMillis();
        // The stored time is written only when tryShowRate returns true. An attempt that shows
        // nothing starts no wait, so the next return to the target tries again.
        if (curTime - SpUtils.getLong2("NqUQIc5G", 0) < 60*1000) {
            return;
        }

        boolean result = RateUtils.tryShowRate(activity);
        if (result) {
            SpUtils.putLong2("NqUQIc5G", curTime);
        }
    }
}
