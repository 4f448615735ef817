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
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onHidden(MediaFileChangedEvent event) {
        events.add(event);
    }

    private SettingActivity openFromHome() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.android.controller.ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.setting));
        Intent intent = shadowOf(main).getNextStartedActivity();
        home.pause().stop().destroy();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    @Test
    public void switchesAreSavedAndReadBack() {
        EventBus.getDefault().register(this);
        SettingActivity activity = openFromHome();
        assertFalse(SettingsUtils.getShowHidden());
        activity.findViewById(R.id.hidden_pane).performClick();
        assertTrue(SettingsUtils.getShowHidden());
        assertEquals(1, events.size());
        activity.findViewById(R.id.recent_pane).performClick();
        assertFalse(SettingsUtils.getShowNew());
        EventBus.getDefault().unregister(this);

        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.hidden_switch)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.recent_switch)).isChecked());
    }

    @Test
    public void policyOpensTheLocalPolicyPage() {
        SettingActivity activity = openFromHome();
        activity.findViewById(R.id.policy).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("Policy", web.getStringExtra("content"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
