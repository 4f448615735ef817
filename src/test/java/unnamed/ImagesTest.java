/*
 * Seeds a fake media store with two camera images, one of them three days old, and one image in a
 * Shots folder. The tests then drive the image screen: the day-grouped timeline, the albums page,
 * drag selection, search, refresh, deletion events, a single-folder launch, and the tap into the
 * viewer. Timeline rows mix Long day headers with FileEntry items, so the seeded images give five
 * rows: header, a.jpg, c.png, header, b.jpg. Each test clears the cached image list in setUp and
 * waits on the views through FakeMediaStore.idleUntil rather than asserting at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.managertask.phoenix.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import filemanger.manager.iostudio.manager.FakeMediaStore;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.FileEntry;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File camera;
    private File shots;

    @Before
    public void setUp() throws Exception {
        // Drops the cached image list so each test's screen loads from the store installed below.
        FileListCache.getInstance().removeMedia(FileListCache.MediaType.IMAGE);
        FakeMediaStore.install(tmp.getRoot());
        camera = tmp.newFolder("DCIM", "Camera");
        shots = tmp.newFolder("Pictures", "Shots");
        long now = System.currentTimeMillis();
        // a.jpg (now) and c.png (one minute earlier) share today's group; b.jpg, three days back,
        // gets its own header.
        FakeMediaStore.add(image(camera, "a.jpg", now), image(camera, "b.jpg", now - 3 * DAY),
                image(shots, "c.png", now - 60_000));
    }

    private static File image(File dir, String name, long modified) throws Exception {
        // Writes three bytes and sets the time after the stream is closed, since the write itself
        // would move it.
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
        f.setLastModified(modified);
        return f;
    }

    /**
     * Runs the screen through setup, so its fragments exist before the test looks them up.
     */
    private SortedActivity start(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SortedActivity.class).putExtra("type", type);
        ActivityController<SortedActivity> controller = Robolectric.buildActivity(SortedActivity.class, intent).setup();
        return controller.get();
    }

    private static RecyclerView listOf(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recyclerview);
    }

    @Test
    public void imageTileShowsTimelineGroupedByDayNewestFirst() {
        SortedActivity activity = start(3);
        ImageTabFragment tab = (ImageTabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(activity.getString(R.string.image), activity.getTitle().toString());
        // The tab's first child fragment is the timeline.
        ImageListFragment timeline = (ImageListFragment) tab.getChildFragmentManager().getFragments().get(0);
        RecyclerView list = listOf(timeline);
        FakeMediaStore.idleUntil(() -> list.getAdapter().getItemCount() == 5);
        // Expected rows: a header, then a.jpg and c.png newest first within the day, then a second
        // header and b.jpg.
        List<Object> rows = ((ImageListAdapter) list.getAdapter()).getItems();
        assertTrue(rows.get(0) instanceof Long);
        assertEquals("a.jpg", ((FileEntry) rows.get(1)).source.getName());
        assertEquals("c.png", ((FileEntry) rows.get(2)).source.getName());
        assertTrue(rows.get(3) instanceof Long);
        assertEquals("b.jpg", ((FileEntry) rows.get(4)).source.getName());
    }

    @Test
    public void albumOpensItsImagesUnderTheFolderName() {
        SortedActivity activity = start(3);
        ImageTabFragment tab = (ImageTabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ViewPager pager = tab.getView().findViewById(R.id.viewpager);
        // Moving the pager to its second page brings up the albums fragment, which is the second
        // child fragment.
        pager.setCurrentItem(1);
        ImageFolderFragment albums = (ImageFolderFragment) tab.getChildFragmentManager().getFragments().get(1);
        RecyclerView list = listOf(albums);
        // There are two albums, Camera and Shots. The Camera row is found by its name text,
        // because row order is not asserted.
        FakeMediaStore.idleUntil(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        View camRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Camera".contentEquals(((android.widget.TextView) row.findViewById(R.id.name)).getText())) camRow = row;
        }
        // Camera holds a.jpg and b.jpg, hence 2 photos.
        assertEquals("2 photos", ((android.widget.TextView) camRow.findViewById(R.id.count)).getText().toString());
        camRow.performClick();
        FakeMediaStore.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ImageListFragment);
        ImageListFragment album = (ImageListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("Camera", activity.getTitle().toString());
        // The album list shows 4 rows: a header and an image for each of its two days.
        FakeMediaStore.idleUntil(() -> listOf(album).getAdapter().getItemCount() == 4);

        // Back returns to the tab, and the title goes back to the image string.
        activity.onBackPressed();
        FakeMediaStore.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) == tab);
        assertEquals(activity.getString(R.string.image), activity.getTitle().toString());
    }

    @Test
    public void longPressAndDragSelectImagesForTheActionBarAndBackLeavesSelection() {
        SortedActivity activity = start(3);
        ImageTabFragment tab = (ImageTabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView list = listOf(tab.getChildFragmentManager().getFragments().get(0));
        FakeMediaStore.idleUntil(() -> list.getChildCount() == 5);
        // Child 0 is a day header, so child 1 is a.jpg.
        list.getChildAt(1).performLongClick();
        FakeMediaStore.idleUntil(() -> activity.getSelectedCount() == 1);
        assertEquals("a.jpg", activity.getItems().get(0).getName());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("controller") instanceof CommonControlFragment);
        android.widget.CheckBox box = list.getChildAt(1).findViewById(R.id.checkbox);
        assertTrue(box.isChecked());
        View next = list.getChildAt(2);
        // A move followed by an up over child 2, c.png, extends the selection by dragging to two
        // items.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE,
                next.getX() + 5, next.getY() + 5, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP,
                next.getX() + 5, next.getY() + 5, 0));
        FakeMediaStore.idleUntil(() -> activity.getSelectedCount() == 2);

        // Back first ends the selection: the items empty, the controller fragment is removed, and
        // the tab stays in the container.
        activity.onBackPressed();
        FakeMediaStore.idleUntil(() -> activity.getItems().isEmpty()
                && activity.getSupportFragmentManager().findFragmentByTag("controller") == null);
        assertEquals(tab, activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    public void searchFiltersImagesByNameIgnoringCase() throws Exception {
        SortedActivity activity = start(3);
        ImageTabFragment tab = (ImageTabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView timeline = listOf(tab.getChildFragmentManager().getFragments().get(0));
        FakeMediaStore.idleUntil(() -> timeline.getAdapter().getItemCount() == 5);
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.search);
        FakeMediaStore.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ImageListFragment);
        android.widget.EditText field = activity.findViewById(R.id.search_edit);
        assertEquals(View.VISIBLE, field.getVisibility());
        // The mixed case is deliberate. C.P matches only c.png, giving two rows: a header and
        // c.png.
        field.setText("C.P");
        ImageListFragment search = (ImageListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        FakeMediaStore.idleUntil(() -> listOf(search).getAdapter().getItemCount() == 2);
        assertEquals("c.png", ((FileEntry) ((ImageListAdapter) listOf(search).getAdapter()).getItems().get(1)).source.getName());

        // the lists sort on a pool thread, whose exceptions would only be printed
        java.util.concurrent.atomic.AtomicReference<Throwable> crash = new java.util.concurrent.atomic.AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is replaced so that a crash on a pool thread is recorded and fails
        // the check below. The finally block restores the original handler whatever happens.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            activity.onBackPressed();
            FakeMediaStore.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) == tab);
            // Leaving search hides the field and brings back the full five-row timeline.
            assertEquals(View.GONE, field.getVisibility());
            FakeMediaStore.idleUntil(() -> listOf(tab.getChildFragmentManager().getFragments().get(0)).getAdapter().getItemCount() == 5);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(null, crash.get());

        // the toolbar and the pane act on the shown timeline, not on pages that are never shown
        ImageListFragment shown = (ImageListFragment) tab.getChildFragmentManager().getFragments().get(0);
        RecyclerView list = listOf(shown);
        // After refresh d.jpg joins today's group, so a header, three images, a header and b.jpg
        // make six rows.
        FakeMediaStore.add(image(camera, "d.jpg", System.currentTimeMillis()));
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.refresh);
        FakeMediaStore.idleUntil(() -> list.getAdapter().getItemCount() == 6 && list.getChildCount() == 6);
        list.getChildAt(1).performLongClick();
        FakeMediaStore.idleUntil(() -> activity.getSelectedCount() == 1);
        assertEquals(1, activity.getItems().size());
        // finishSelection clears the selection, so the select menu item then puts the shown
        // timeline into selection mode.
        activity.finishSelection();
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.select);
        assertTrue(shown.isSelectionMode());
    }

    @Test
    public void deletedImagesLeaveTheTimeline() {
        SortedActivity activity = start(3);
        ImageTabFragment tab = (ImageTabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView list = listOf(tab.getChildFragmentManager().getFragments().get(0));
        FakeMediaStore.idleUntil(() -> list.getAdapter().getItemCount() == 5);
        // A DELETE event for a.jpg posted on the default EventBus must remove it from the timeline
        // without a refresh.
        FileOperation deleted = new FileOperation();
        deleted.operation = FileOperation.OperationType.DELETE;
        deleted.targets = java.util.Collections.singletonList(new JavaFileEntry(new File(camera, "a.jpg")));
        org.greenrobot.eventbus.EventBus.getDefault().post(deleted);
        FakeMediaStore.idleUntil(() -> list.getAdapter().getItemCount() == 4);
        // Four rows remain, and c.png moves up to row 1.
        assertEquals("c.png", ((FileEntry) ((ImageListAdapter) list.getAdapter()).getItems().get(1)).source.getName());
    }

    @Test
    public void favouriteFolderListsItsOwnImages() {
        // The mediaPath extra opens the Camera folder's list directly, titled with the folder
        // name. It has 4 rows, as in the album test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SortedActivity.class)
                .putExtra("type", 3).putExtra("mediaPath", camera.getAbsolutePath());
        SortedActivity activity = Robolectric.buildActivity(SortedActivity.class, intent).setup().get();
        ImageListFragment folder = (ImageListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("Camera", activity.getTitle().toString());
        FakeMediaStore.idleUntil(() -> listOf(folder).getAdapter().getItemCount() == 4);
    }

    @Test
    public void tapOpensTheImageInTheViewerAmongTheListedImages() {
        SortedActivity activity = start(3);
        ImageTabFragment tab = (ImageTabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView list = listOf(tab.getChildFragmentManager().getFragments().get(0));
        FakeMediaStore.idleUntil(() -> list.getChildCount() == 5);
        // Child 2 is c.png. The viewer index counts images only and skips headers: a.jpg is 0,
        // c.png is 1, b.jpg is 2.
        list.getChildAt(2).performClick();
        Intent viewer = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(filemanger.manager.iostudio.manager.func.video.image.ImageActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("index", -1));
        // TempFileStore is expected to hold the three listed images in timeline order.
        assertEquals(3, TempFileStore.getItems().size());
        assertEquals("c.png", TempFileStore.getItems().get(1).getName());
    }
}
