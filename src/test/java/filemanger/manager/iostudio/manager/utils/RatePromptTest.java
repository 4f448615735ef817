/*
 * Drives RateUtils through its launch counter and SpUtils preferences. The first test counts one
 * launch, opens MainActivity, leaves to another activity and comes back, then expects the rate
 * dialog and checks two stored ints. The second test calls tryShowRate directly to check how many
 * launches a later prompt needs, and that a stored flag stops the prompts.
 */
package filemanger.manager.iostudio.manager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import filemanger.manager.iostudio.manager.MainActivity;
import filemanger.manager.iostudio.manager.R;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    @Test
    public void returningHomeAfterALaunchShowsTheRateDialog() {
        // The permission is granted before MainActivity is set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RateUtils.countLaunch();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing home, setting up and pausing another activity, then resuming home reproduces
        // leaving the main screen and coming back.
        home.pause();
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        other.pause();
        home.resume();
        // Advances 600 ms of simulated time, so work posted with a delay of up to that long runs
        // before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.rate_star_5) != null);
        // After this first prompt, rdjYwzlo reads 1 and pxl8JLgK reads 0.
        assertEquals(1, SpUtils.getInt2("rdjYwzlo", 0));
        assertEquals(0, SpUtils.getInt2("pxl8JLgK", 0));
        home.pause().stop().destroy();
    }

    @Test
    public void laterPromptsNeedMoreLaunchesAndStopForGood() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no launch counted, no prompt is shown.
        assertFalse(RateUtils.tryShowRate(activity));
        // Starts from rdjYwzlo at 1, the value the first test reads after a prompt has been shown.
        SpUtils.putInt2("rdjYwzlo", 1);
        // Four launches are not enough; the fifth makes tryShowRate return true.
        for (int i = 0; i < 4; i++) RateUtils.countLaunch();
        assertFalse(RateUtils.tryShowRate(activity));
        RateUtils.countLaunch();
        assertTrue(RateUtils.tryShowRate(activity));
        // Once this flag is stored, the counter reads 5 after one more launch and no prompt is
        // shown.
        SpUtils.putBoolean2("kgecOlVO", true);
        RateUtils.countLaunch();
        assertEquals(5, SpUtils.getInt2("pxl8JLgK", 0));
        assertFalse(RateUtils.tryShowRate(activity));
    }
}
