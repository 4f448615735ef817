/*
 * Switches an activity between full screen and normal display by setting window and system UI
 * visibility flags, tracking the current state and notifying an optional listener. hide and show
 * are shortcuts that pass false. The boolean changes what happens: when hiding, it suppresses the
 * listener call; when showing, it skips reapplying flags while still notifying.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class FullScreenHelper {

    public interface VisibilityListener {
        void onVisibilityChange(boolean z);
    }

    private Activity activity;
    private VisibilityListener visibilityListener;
    private boolean visible = true;

    public FullScreenHelper(Activity activity2) {
        activity = activity2;
    }

    public boolean isVisible() {
        return visible;
    }

    public void hide() {
        hideBar(false);
    }

    /**
     * With z true the flags are still applied but the listener is not told; visible is updated
     * before either step.
     */
    public void hideBar(boolean z) {
        visible = false;
        applyUiFlags(false);
        if (!z) {
            VisibilityListener visibilityListener2 = visibilityListener;
            if (visibilityListener2 != null) {
                visibilityListener2.onVisibilityChange(false);
            }
        }
    }

    public void show() {
        showBar(false);
    }

    /**
     * With z true only the state and the listener change; window and system UI flags are left as
     * they are.
     */
    public void showBar(boolean z) {
        visible = true;
        if (!z) {
            applyUiFlags(true);
        }
        VisibilityListener visibilityListener2 = visibilityListener;
        if (visibilityListener2 != null) {
            visibilityListener2.onVisibilityChange(true);
        }
    }

    public void reset() {
    }

    public void setVisibilityListener(VisibilityListener visibilityListener2) {
        visibilityListener = visibilityListener2;
    }

    // i3 collects the general system UI flags, i2 the navigation bar related ones
    private void applyUiFlags(boolean z) {
        int i2;
        int i3 = 0;
        if (UiCompat.supportsLayoutFlags()) {
            i3 = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            i2 = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        } else {
            i2 = 0;
        }
        // Hiding sets the window's FLAG_FULLSCREEN and low profile. Unless NavigationBarUtils says
        // to keep the navigation bar, it also hides navigation, adding immersive and fullscreen
        // where supported.
        if (!z) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (UiCompat.useNavigationLowProfile()) {
                i2 |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            } else {
                i3 |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            }
            if (!NavigationBarUtils.keepNavigationBar()) {
                i2 |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                if (UiCompat.supportsImmersive()) {
                    i3 |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                }
                if (UiCompat.supportsLayoutFlags()) {
                    i3 |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
            }
        } else {
            // Showing clears FLAG_FULLSCREEN and leaves i3 with only the layout flags, so content
            // stays laid out under the bars while they reappear.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (UiCompat.useNavigationLowProfile()) {
                i3 |= 0;
            } else {
                i3 |= 0;
            }
        }
        // Navigation-related flags take effect only when a navigation bar is reported. Otherwise
        // only i3 is applied; on show with layout flags supported, that is LAYOUT_STABLE plus
        // LAYOUT_FULLSCREEN.
        if (NavigationBarUtils.hasNavigationBar()) {
            i3 |= i2;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(i3);
    }
}
