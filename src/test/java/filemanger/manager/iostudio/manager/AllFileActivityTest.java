/*
 * Checks the all-files analyser when it is reached the way a user reaches it. setUp makes a
 * temporary folder the internal storage, with a ten-block disk and four files. openFromCleaner
 * taps the cleaner's all-files card and starts the activity it asks for, and the tests then poll
 * the shown rows until they match. rows() reads the shown texts and row() builds the expected ones
 * from a byte count in the same "name | size | percent | items" format. Every opened controller is
 * listed so tearDown can stop it, and tearDown also empties the shared folder-size cache and
 * duplicate finder.
 */
package filemanger.manager.iostudio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.managertask.phoenix.R;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import filemanger.manager.iostudio.manager.utils.DuplicateFinder;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import unnamed.FolderSizeCache;
import unnamed.ExploreFragment;
import unnamed.TestStorage;

/**
 * The "All files" analyser, opened from the cleaner page's all-files card: the disk list, then a
 * disk's entries by size, on a temporary folder made the internal storage.
 */
@RunWith(RobolectricTestRunner.class)
public class AllFileActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * The disk's total bytes as registered in setUp (10 blocks); row() divides by it, so big at
     * 500 bytes shows 100 × 500 / DISK with two decimals.
     */
    private static final long DISK = 10 * ShadowStatFs.BLOCK_SIZE;

    @Before
    public void setUp() throws Exception {
        root = TestStorage.internal(tmp);
        // Ten total blocks, five free and five available; DISK mirrors the total.
        ShadowStatFs.registerStats(root, 10, 5, 5);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // big holds 300 + 200 = 500 bytes in two entries (a.bin and sub), mid 250 in one, and
        // small.txt 100. The three top-level entries add up to 850, the figure the disk row shows.
        TestStorage.write(new File(root, "big/a.bin"), "x".repeat(300));
        TestStorage.write(new File(root, "big/sub/b.bin"), "x".repeat(200));
        TestStorage.write(new File(root, "mid/c.bin"), "x".repeat(250));
        TestStorage.write(new File(root, "small.txt"), "x".repeat(100));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        // Both come from getInstance, so their state is not tied to one activity; resetting them
        // keeps one test's walk from sizing the next test's folders.
        FolderSizeCache.getInstance().saveCache(new HashMap<>());
        DuplicateFinder.getInstance().clear2();
    }

    private AllFileActivity openFromCleaner() throws Exception {
        Intent cleanerIntent = new Intent(RuntimeEnvironment.getApplication(), SortedActivity.class).putExtra("type", 16);
        ActivityController<SortedActivity> cleaner = Robolectric.buildActivity(SortedActivity.class, cleanerIntent).setup();
        opened.add(cleaner);
        RecyclerView cards = cleaner.get().findViewById(R.id.recyclerview);
        String title = cleaner.get().getString(R.string.all_files);
        // A one-element array because the lambda below cannot assign a local variable; it receives
        // the card's more button once found.
        View[] more = new View[1];
        // The cards fill in asynchronously, so each poll lays the list out again and looks for the
        // card titled with the all-files string whose item_opera button is visible.
        TestStorage.waitUntil(() -> {
            layout(cards);
            for (int i = 0; i < cards.getChildCount(); i++) {
                View card = cards.getChildAt(i);
                View button = card.findViewById(R.id.item_opera);
                if (title.equals(((TextView) card.findViewById(R.id.item_title)).getText().toString())
                        && button.getVisibility() == View.VISIBLE) {
                    more[0] = button;
                    return true;
                }
            }
            return false;
        });
        more[0].performClick();
        // The click only records the intent; the test checks that it names AllFileActivity and
        // builds that activity from the same intent, extras included.
        Intent next = shadowOf(cleaner.get()).getNextStartedActivity();
        assertEquals(AllFileActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<AllFileActivity> allFiles = Robolectric.buildActivity(AllFileActivity.class, next).setup();
        opened.add(allFiles);
        return allFiles.get();
    }

    private static void layout(RecyclerView list) {
        // Measures and lays the list out at a fixed 1080 × 6000 so its rows exist as children; the
        // tall height fits every row of these short listings.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
    }

    /** The shown rows as "name | size | percent | items" of the folder page showing the path. */
    private static List<String> rows(AllFileActivity activity, String path) {
        ExploreFragment page = (ExploreFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        List<String> rows = new ArrayList<>();
        // Returns an empty list, not an exception, while the page is missing, shows another path
        // or has no view yet, so polling callers simply try again.
        if (page == null || !path.equals(page.getCurrentPath()) || page.getView() == null) {
            return rows;
        }
        RecyclerView list = page.getView().findViewById(R.id.recyclerview);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.item_name) + " | " + text(row, R.id.file_size) + " | "
                    + text(row, R.id.percent) + " | " + text(row, R.id.dir_items));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String row(String name, long size, String items) {
        // Formats the size through StorageFiles.formatSize and the percent as size over DISK to
        // two decimals, matching what the screen should show.
        return name + " | " + StorageFiles.formatSize(size) + " | "
                + String.format("%.2f%%", 100f * size / DISK) + " | " + items;
    }

    private static void waitForRows(AllFileActivity activity, String path, String... expected) throws Exception {
        List<String> want = Arrays.asList(expected);
        try {
            // waitUntil reports a timeout as an AssertionError; comparing once more makes the
            // failure show the wanted and the shown rows instead of a bare timeout.
            TestStorage.waitUntil(() -> want.equals(rows(activity, path)));
        } catch (AssertionError timedOut) {
            assertEquals(want, rows(activity, path));
        }
    }

    /** The cleaner's all-files entry opens the disk list; a tap on the internal disk opens it. */
    private AllFileActivity openDiskFromCleaner() throws Exception {
        AllFileActivity activity = openFromCleaner();
        // The root lists disks; the internal disk shows the 850 bytes from setUp and its three
        // top-level entries.
        waitForRows(activity, "/",
                row(activity.getString(R.string.internal_storage), 850, activity.getString(R.string._items, 3)));
        ((RecyclerView) activity.findViewById(R.id.recyclerview)).getChildAt(0).performClick();
        return activity;
    }

    @Test
    public void cleanerEntryListsTheDiskSizedByTheWalkAndOpensItLargestFirst() throws Exception {
        AllFileActivity activity = openDiskFromCleaner();
        // Largest first: big 500, mid 250, small.txt 100. big counts two entries, mid one under
        // the singular string, and a file shows no count.
        waitForRows(activity, root.getAbsolutePath(),
                row("big", 500, activity.getString(R.string._items, 2)),
                row("mid", 250, activity.getString(R.string._item, 1)),
                row("small.txt", 100, ""));

        // A selected file: the bar has no Copy and Delete removes it for good, not to the bin.
        ((RecyclerView) activity.findViewById(R.id.recyclerview)).getChildAt(2).performLongClick();
        TestStorage.waitUntil(() -> activity.findViewById(R.id.delete_pane) != null);
        assertEquals(View.GONE, activity.findViewById(R.id.copy_pane).getVisibility());
        activity.findViewById(R.id.delete_pane).performClick();
        // Runs the posted work so the confirmation dialog exists before its positive button is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestStorage.waitUntil(() -> !new File(root, "small.txt").exists());
        // Both a permanent delete and a move to the bin make the file vanish, so the bin is
        // checked to tell them apart.
        assertFalse(unnamed.RecycleBin.getInstance().listRecycledFiles().stream().anyMatch(f -> f.getName().equals("small.txt")));
    }

    @Test
    public void refreshReadsFileSizesAgainAndANewWalkResizesFolders() throws Exception {
        AllFileActivity activity = openDiskFromCleaner();
        String disk = root.getAbsolutePath();
        TestStorage.waitUntil(() -> rows(activity, disk).size() == 3);

        // small.txt grows from 100 to 600 bytes and mid gains a 400-byte file, which makes mid 650
        // bytes on disk.
        TestStorage.write(new File(root, "small.txt"), "x".repeat(600));
        TestStorage.write(new File(root, "mid/d.bin"), "x".repeat(400));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // files are measured again; folder sizes stay those of the last walk
        waitForRows(activity, disk, row("small.txt", 600, ""),
                row("big", 500, activity.getString(R.string._items, 2)),
                row("mid", 250, activity.getString(R.string._items, 2)));

        // The test expects that saving the cache's own contents back starts a new walk. mid then
        // measures 250 + 400 = 650 and moves above small.txt at 600.
        FolderSizeCache.getInstance().saveCache(FolderSizeCache.getInstance().loadCache());
        waitForRows(activity, disk, row("mid", 650, activity.getString(R.string._items, 2)),
                row("small.txt", 600, ""), row("big", 500, activity.getString(R.string._items, 2)));
    }
}
