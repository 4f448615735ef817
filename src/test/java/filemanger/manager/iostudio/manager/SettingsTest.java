/*
 * Drives the settings screen under Robolectric, reaching it the way a user does. openFromHome
 * selects the settings menu item on home, takes the intent home started, shuts home down, and
 * builds SettingActivity from that intent. One test flips two switches, checks the stored values
 * through SettingsUtils and the MediaFileChangedEvent received on EventBus, then builds a new
 * screen to see the switches read back. The other tests check the mail intent that feedback builds
 * and the intent the policy entry starts. This object must be registered on EventBus before the
 * click so onHidden can record the event, and unregistered afterwards.
 */
package filemanger.manager.iostudio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.SwitchCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import filemanger.manager.iostudio.manager.utils.SettingsUtils;
import unnamed.MediaFileChangedEvent;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Collects each MediaFileChangedEvent posted while this object is registered; the switch test
     * expects exactly one after a single hidden-files toggle.
     */
    private final List<Object> events = new ArrayList<>();

    /**
     * EventBus finds this method by its annotation and calls it when an event is posted, which
     * requires the method to be public.
     */
    @Subscribe
    public void onHidden(MediaFileChangedEvent event) {
        events.add(event);
    }

    /**
     * Grants storage write permission before home is built, because home's start depends on the
     * storage grant (see StartTest); then it selects the settings menu item and captures the
     * intent that item started.
     */
    private SettingActivity openFromHome() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.android.controller.ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.setting));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Home is taken all the way to destroyed, so only the settings screen is alive for the
        // rest of the test.
        home.pause().stop().destroy();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // The settings screen is built from the exact intent home started, so any extras home adds
        // reach it.
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    @Test
    public void switchesAreSavedAndReadBack() {
        // Registration comes before the click because EventBus only delivers to subscribers that
        // are registered when the event is posted.
        EventBus.getDefault().register(this);
        SettingActivity activity = openFromHome();
        // The hidden-files setting starts off; one click on the pane turns it on and posts one
        // event.
        assertFalse(SettingsUtils.getShowHidden());
        activity.findViewById(R.id.hidden_pane).performClick();
        assertTrue(SettingsUtils.getShowHidden());
        assertEquals(1, events.size());
        // One click leaves getShowNew false, so this setting starts on.
        activity.findViewById(R.id.recent_pane).performClick();
        assertFalse(SettingsUtils.getShowNew());
        EventBus.getDefault().unregister(this);

        // A new SettingActivity built with no intent must read both switches back from storage:
        // hidden on, recent off.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.hidden_switch)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.recent_switch)).isChecked());
    }

    @Test
    public void feedbackIsMailedWithThePageAndDeviceDetails() {
        SettingActivity activity = openFromHome();
        // The feedback pane opens a dialog, and the text typed into its field becomes the start of
        // the mail body.
        activity.findViewById(R.id.feedback_pane).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.suggest_feedback_et)).setText("Crashes on copy");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive button posted, before the started
        // intent is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser, and the mail intent is carried in its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        org.junit.Assert.assertArrayEquals(new String[]{"contact@mailbox.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is a prefix, then the feedback_subject string with the app name filled in,
        // then the version name.
        assertEquals("(15)" + activity.getString(R.string.feedback_subject, activity.getString(R.string.app_name)) + " 1.0.4.1",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Body layout: the user's text, blank lines, the app name with its version, the page the
        // feedback came from, and then device details such as total memory.
        assertTrue(body, body.startsWith("Crashes on copy\n\n\nInManger 1.0.4.1_310410\n\npage:Setting\n"));
        assertTrue(body, body.contains("Total Memory:"));
    }

    @Test
    public void policyOpensTheLocalPolicyPage() {
        SettingActivity activity = openFromHome();
        // The policy entry opens WebActivity inside the app with the content extra set to Policy.
        activity.findViewById(R.id.policy).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("Policy", web.getStringExtra("content"));
        // Idles the looper so work posted by the click runs before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
