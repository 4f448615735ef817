/*
 * Tests the two search paths of SearchActivity. The quick search queries MediaStore, served here
 * by FakeMediaStore over a static list of paths; a search given a rootPath walks the files under
 * that folder. setUp clears the list and TempFileStore, grants storage permissions, registers a
 * primary volume and installs the fake provider; tearDown destroys every activity opened through
 * open. The search helper types text, presses Enter, waits for the progress view to hide and lays
 * out the list so that shownNames can read the visible rows. Further tests cover opening an image,
 * removing a row on a delete event, the home menu and the recycle bin.
 */
package filemanger.manager.iostudio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import filemanger.manager.iostudio.manager.func.video.image.ImageActivity;
import filemanger.manager.iostudio.manager.utils.StorageFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.StorageVolumeBuilder;

import unnamed.TempFileStore;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The MediaStore files table: every path a test puts in, matched by name like the real one. */
    static final List<String> mediaStore = new ArrayList<>();

    public static class FakeMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection, selection and sort order and returns a cursor with a single
         * DATA column. The keyword is args[1] with its '%' signs removed, so "%holiday%" becomes
         * "holiday", and it is matched against each lowercased file name. With fewer than two
         * selection args, reading args[1] throws.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            String keyword = args[1].replace("%", "");
            for (String path : mediaStore)
                if (new File(path).getName().toLowerCase().contains(keyword))
                    cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // The list is static and shared by all tests, so it is emptied before each one.
        mediaStore.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        // Registers a mounted primary volume at the external storage directory through the
        // StorageManager shadow.
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
                "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        // Binds the fake provider to MediaStore's authority, so content queries on MediaStore URIs
        // reach it.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        TempFileStore.clearItems();
    }

    /**
     * Holds every activity opened through open, so tearDown can pause, stop and destroy each one.
     */
    private final List<ActivityController<SearchActivity>> started = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<SearchActivity> controller : started)
            controller.pause().stop().destroy();
    }

    /**
     * A null rootPath leaves the extra out; the tests use null for the quick MediaStore search and
     * a folder path for a search rooted there.
     */
    private SearchActivity open(String rootPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        if (rootPath != null) intent.putExtra("rootPath", rootPath);
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private RecyclerView search(SearchActivity activity, String text) throws InterruptedException {
        EditText edit = activity.findViewById(R.id.edit);
        edit.setText(text);
        // Only a key-up Enter event is sent, and the tests expect the search to start from it.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        View progress = activity.findViewById(R.id.progress);
        // While the progress view is visible, polls up to 500 times, sleeping 10 ms and idling the
        // looper each time. A search still running after that is read as it stands.
        for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Measuring and laying out with fixed sizes makes the RecyclerView create rows for
        // shownNames to read; this id comes from the com.managertask.phoenix resources.
        RecyclerView list = activity.findViewById(com.managertask.phoenix.R.id.recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * Rows with no item_name view, such as the footer, are left out, so only file names are
     * returned.
     */
    private List<String> shownNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.item_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    @Test
    public void enterRunsTheQuickSearchOverMediaStore() throws Exception {
        File song = tmp.newFile("Holiday Song.mp3");
        File other = tmp.newFile("notes.txt");
        // The fake MediaStore sees only the paths in this list; the files also exist on disk.
        mediaStore.add(song.getAbsolutePath());
        mediaStore.add(other.getAbsolutePath());

        SearchActivity activity = open(null);
        // "holiday" is found in the lowercased "holiday song.mp3" but not in "notes.txt".
        RecyclerView list = search(activity, "holiday");

        assertEquals(List.of("Holiday Song.mp3"), shownNames(list));
        // the quick result ends with the "search deeper" footer
        assertTrue(list.getChildAt(list.getChildCount() - 1).findViewById(com.managertask.phoenix.R.id.tv_deep_search_hint) != null);

        // nothing found: below "No files" the hint offers the deep search
        search(activity, "zzzz");
        TextView hint = activity.findViewById(R.id.bottom_hint);
        assertTrue(hint.isShown());
        assertEquals(activity.getString(R.string.deep_search), hint.getText().toString());
    }

    @Test
    public void rootedSearchWalksTheTreeAndSkipsHiddenFolders() throws Exception {
        File root = tmp.newFolder("docs");
        new File(root, "a/b").mkdirs();
        new File(root, ".private").mkdirs();
        assertTrue(new File(root, "a/b/report-2020.pdf").createNewFile());
        assertTrue(new File(root, ".private/report-secret.pdf").createNewFile());
        assertTrue(new File(root, "a/unrelated.pdf").createNewFile());

        // The uppercase query finds the lowercase name, the hidden .private folder is skipped and
        // unrelated.pdf does not match, which leaves one result.
        RecyclerView list = search(open(root.getAbsolutePath()), "REPORT");

        assertEquals(List.of("report-2020.pdf"), shownNames(list));
    }

    @Test
    public void tappingAnImageResultOpensTheViewerAtThatImage() throws Exception {
        File root = tmp.newFolder("pics");
        File photo = new File(root, "beach.jpg");
        assertTrue(photo.createNewFile());
        SearchActivity activity = open(root.getAbsolutePath());
        RecyclerView list = search(activity, "beach");

        // The first row is the only match, so clicking it should open ImageActivity at index 0,
        // with the photo stored first in TempFileStore.
        list.getChildAt(0).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("index", -1));
        assertEquals(photo.getAbsolutePath(), TempFileStore.getItems().get(0).getPath());
    }

    @Test
    public void aDeleteEventRemovesTheRow() throws Exception {
        File root = tmp.newFolder("box");
        File a = new File(root, "cat1.txt");
        File b = new File(root, "cat2.txt");
        assertTrue(a.createNewFile() && b.createNewFile());
        SearchActivity activity = open(root.getAbsolutePath());
        search(activity, "cat");

        // Posts a DELETE operation naming cat1.txt on the default EventBus; the activity should
        // drop that row and keep cat2.txt.
        unnamed.FileOperation op = new unnamed.FileOperation();
        op.operation = unnamed.FileOperation.OperationType.DELETE;
        op.targets = new ArrayList<>(List.of(new unnamed.JavaFileEntry(a)));
        org.greenrobot.eventbus.EventBus.getDefault().post(op);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(com.managertask.phoenix.R.id.recyclerview);
        // Laying out again refreshes the children after the adapter change; the measure from the
        // earlier search call is reused.
        list.layout(0, 0, 1080, 4000);
        assertEquals(List.of("cat2.txt"), shownNames(list));
        assertFalse(shownNames(list).contains("cat1.txt"));
    }

    @Test
    public void homeMenuSearchOpensTheSearchScreen() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // clickMenuItem triggers the options menu item with id search directly.
        shadowOf(home).clickMenuItem(R.id.search);

        assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchRootedAtTheRecycleBinFindsBinnedFiles() throws Exception {
        File bin = StorageFiles.getRecycleBinDirectory();
        // Places a file deep under the recycle bin directory, below a folder named after the
        // current time; a search rooted at the bin must still find it by name.
        File binned = new File(bin, System.currentTimeMillis() + "/storage/emulated/0/Docs/IN_MANAGER_RECYCLE_TAG/old-invoice.txt");
        assertTrue(binned.getParentFile().mkdirs() && binned.createNewFile());

        RecyclerView list = search(open(bin.getAbsolutePath()), "invoice");

        assertEquals(List.of("old-invoice.txt"), shownNames(list));
    }
}
