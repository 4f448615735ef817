package filemanger.manager.iostudio.manager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import filemanger.manager.iostudio.manager.R;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import unnamed.DefaultAppStore;

@RunWith(RobolectricTestRunner.class)
public class FileOpenerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final ComponentName EDITOR = new ComponentName("com.example.editor", "com.example.editor.EditActivity");

    @Before
    public void setUp() throws Exception {
        new DefaultAppStore().clearDefaultApps();
        // Maps txt to text/plain, so the file's extension yields that MIME type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = EDITOR.getPackageName();
        activity.name = EDITOR.getClassName();
        activity.exported = true;
        PackageInfo info = new PackageInfo();
        info.packageName = EDITOR.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = EDITOR.getPackageName();
        info.applicationInfo.nonLocalizedLabel = "Editor";
        // The activity points at the same ApplicationInfo as its package.
        activity.applicationInfo = info.applicationInfo;
        pm.installPackage(info);
        pm.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/*");
        pm.addIntentFilterForActivity(EDITOR, filter);
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms between tries, about five
     * seconds in all. It returns the first showing dialog other than before, or null if none
     * appears.
     */
    private Dialog waitForDialog(Dialog before) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != before && latest.isShowing()) return latest;
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void alwaysSavesTheAppAndTheNextOpenGoesStraightToIt() throws Exception {
        File notes = tmp.newFile("notes.txt");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app theme is set before the chooser is built from this activity.
        activity.setTheme(R.style.AppTheme);

        // Even with null as the second argument, the launch below carries text/plain, taken from
        // the .txt mapping.
        FileOpener.openFileWithMime(notes, null, activity);
        Dialog chooser = waitForDialog(null);
        assertNotNull(chooser);
        chooser.findViewById(R.id.always).performClick();

        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(EDITOR, launched.getComponent());
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals("text/plain", launched.getType());
        // The first half of the saved record is the editor's package.
        assertEquals(EDITOR.getPackageName(), SettingsUtils.loadRecord("text/plain").first);

        FileOpener.openFileWithMime(notes, null, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EDITOR, shadowOf(activity).getNextStartedActivity().getComponent());
        // No new dialog appeared: the latest one is still the chooser from the first open.
        assertSame(chooser, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewChoiceReplacesTheSavedOneUntilTheDefaultsAreCleared() {
        // Two records for the same MIME type; the second replaces the first.
        SettingsUtils.storeRecord("text/plain", "com.example.old", "com.example.old.View");
        SettingsUtils.storeRecord("text/plain", EDITOR.getPackageName(), EDITOR.getClassName());
        assertEquals(EDITOR.getClassName(), SettingsUtils.loadRecord("text/plain").second);

        new DefaultAppStore().clearDefaultApps();
        assertNull(SettingsUtils.loadRecord("text/plain"));
    }
}
