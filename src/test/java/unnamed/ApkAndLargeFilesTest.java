/*
 * Opens SortedActivity for two categories against a FakeMediaStore backed by files under simulated
 * internal storage. Each test writes files, adds them to the fake store, opens the activity with a
 * type code, and waits until the list adapter fills. It then lays the list out so item views exist
 * and acts on the first item. The APK test checks the listing and the install intent. The
 * large-files test checks that only the big file is listed and that deleting it from selection
 * mode leaves no recycle bin entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.managertask.phoenix.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;

import filemanger.manager.iostudio.manager.FakeMediaStore;
import filemanger.manager.iostudio.manager.SortedActivity;

@RunWith(RobolectricTestRunner.class)
public class ApkAndLargeFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;

    @Before
    public void setUp() {
        // Storage permissions are granted and the fake store is installed on the new root before
        // any activity is opened.
        root = TestStorage.internal(tmp);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FakeMediaStore.install(root);
    }

    /**
     * Measures at exactly 1080 by 2000 pixels and lays the list out, so its item views exist for
     * getChildAt.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return list;
    }

    private static SortedActivity open(int type) {
        // Builds and fully sets up SortedActivity with the given type extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SortedActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(SortedActivity.class, intent).setup().get();
    }

    @Test
    public void apkTabListsTheApkAndATapStartsTheInstall() throws Exception {
        File apk = TestStorage.write(new File(root, "Download/game.apk"), "not really an apk");
        FakeMediaStore.add(apk);
        // Both files go into the fake store, but only the .apk must show in the tab.
        FakeMediaStore.add(TestStorage.write(new File(root, "Download/notes.txt"), "text"));

        // Type 6 shows an AppsTabFragment in the fragment container, as the cast below requires.
        SortedActivity activity = open(6);
        AppsTabFragment tabs = (AppsTabFragment) activity.getSupportFragmentManager().findFragmentById(
                filemanger.manager.iostudio.manager.R.id.fragment_container);
        ((androidx.viewpager.widget.ViewPager) tabs.getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        // Page 1 holds the APK grid; the test waits until a second child fragment exists and has
        // its view.
        TestStorage.waitUntil(() -> tabs.getChildFragmentManager().getFragments().size() > 1
                && tabs.getChildFragmentManager().getFragments().get(1).getView() != null);
        RecyclerView grid = tabs.getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.recyclerview);
        // Exactly one item is listed, because the .txt file is left out.
        TestStorage.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1);
        laidOut(grid);
        assertEquals("game.apk", ((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText().toString());

        grid.getChildAt(0).performClick();
        // The tap starts an ACTION_VIEW with the APK MIME type.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void largeFilesListOnlyTheBigFileAndDeleteRemovesIt() throws Exception {
        File big = new File(root, "Movies/big.bin");
        big.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // setLength makes a 50 MiB file without writing its bytes; small.bin holds only 5
            // bytes.
            f.setLength(50L * 1024 * 1024);
        }
        FakeMediaStore.add(big);
        FakeMediaStore.add(TestStorage.write(new File(root, "Movies/small.bin"), "small"));

        // Type 12 opens the large-files list, in which only big.bin qualifies.
        SortedActivity activity = open(12);
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        TestStorage.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        laidOut(list);
        assertEquals("big.bin", ((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText().toString());

        // The long press enters selection mode and shows the action panes; for this list the copy
        // pane stays hidden.
        list.getChildAt(0).performLongClick();
        TestStorage.waitUntil(() -> activity.findViewById(R.id.delete_pane) != null);
        assertEquals(View.GONE, activity.findViewById(R.id.copy_pane).getVisibility());
        activity.findViewById(R.id.delete_pane).performClick();
        // Idles so that the confirmation dialog from the delete pane is showing before its
        // positive button is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the file deletion and the list refresh.
        TestStorage.waitUntil(() -> !big.exists() && list.getAdapter().getItemCount() == 0);
        assertFalse(big.exists());
        // The file is gone for good: the recycle bin holds no entry named big.bin.
        assertFalse(RecycleBin.getInstance().listRecycledFiles().stream().anyMatch(f -> f.getName().equals("big.bin")));
    }
}
