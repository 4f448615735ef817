/*
 * Checks where the launcher entry lands, depending on storage permissions. launcherIntent resolves
 * the launcher activity through the package manager, so the manifest declaration is tested as
 * well. Without permissions, MainActivity finishes and starts PermissionActivity. With both read
 * and write granted, it stays open with an action bar and the home list.
 */
package filemanger.manager.iostudio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Queries this package's activities for MAIN plus LAUNCHER and takes the first match; if none
     * is declared, get(0) throws. Setting the class name then makes the intent explicit.
     */
    private static Intent launcherIntent(Application app) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        return main.setClassName(app, info.activityInfo.name);
    }

    @Test
    public void launcherWithoutPermissionOpensTheGate() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the application class named in the manifest, so this also checks
        // that MyApplication is the declared application.
        assertTrue(app instanceof MyApplication);
        Intent intent = launcherIntent(app);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // With no permission granted, MainActivity finishes during setup, and the next activity it
        // started is the permission screen.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void launcherWithPermissionShowsHome() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent(app)).setup().get();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.recycler_view));
    }
}
