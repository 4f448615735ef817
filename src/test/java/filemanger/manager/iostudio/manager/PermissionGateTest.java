/*
 * Checks the storage permission gate. Without the permission, MainActivity finishes and starts
 * PermissionActivity, and the page it shows depends on the "requested" preference. The welcome
 * page requests write permission and records that it asked; once the permission is granted, it
 * reopens home. If a request was made earlier, the access page is shown instead, and it sends the
 * user to the app's system settings.
 */
package filemanger.manager.iostudio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import filemanger.manager.iostudio.manager.utils.SpUtils;
import unnamed.StorageAccessFragment;
import unnamed.WelcomeFragment;

@RunWith(RobolectricTestRunner.class)
public class PermissionGateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds MainActivity with no permission granted and asserts that it finishes and starts
     * PermissionActivity. It then starts the gate from that same intent and idles the looper.
     */
    private PermissionActivity openGateFromLauncher() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent gate = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), gate.getComponent().getClassName());
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, gate).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void grantingOnTheWelcomePageOpensHome() {
        PermissionActivity activity = openGateFromLauncher();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(fragment instanceof WelcomeFragment);
        activity.findViewById(R.id.allow).performClick();
        // The allow button requests write permission first and sets the "requested" flag, which
        // decides the page shown on the next visit.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(SpUtils.getBoolean2("requested", false));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted to the app first and the fragment's callback is then called by
        // hand, so the fragment sees a granted result and a granted permission together.
        fragment.onRequestPermissionsResult(17, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPermanentDenialLeadsToTheAppSettings() {
        // Marking the permission as already requested makes the gate open StorageAccessFragment
        // instead of the welcome page.
        SpUtils.putBoolean2("requested", true);
        PermissionActivity activity = openGateFromLauncher();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof StorageAccessFragment);
        activity.findViewById(R.id.open).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The open button starts the application details settings for this package, addressed by a
        // package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }
}
