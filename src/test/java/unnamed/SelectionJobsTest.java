/*
 * Runs three user flows across real screens under Robolectric, chaining them by capturing the
 * intent each screen starts and launching the next screen from it. Copy goes from a long-pressed
 * row to the SortedActivity picker, from its first disk row to a FileExploreActivity opened as a
 * paste target, and from paste to CopyService, which is run by hand. Pin to top goes through the
 * selection bar's more popup, and the shortcut editor test changes the stored tab order and checks
 * what is saved on ok. The shared helpers open an explore screen, find its list through the
 * "explore" fragment tag, read the listed names and force a layout so view holders exist.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestStorage.read;
import static unnamed.TestStorage.waitUntil;
import static unnamed.TestStorage.write;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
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

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.TabInfo;
import filemanger.manager.iostudio.manager.service.CopyService;
import filemanger.manager.iostudio.manager.utils.SpUtils;

/**
 * The jobs of the selection bar and the shortcut editor as the screens join them: copy through
 * the path picker and paste, pin to top at a storage root, and a tile moved out of the shortcuts.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File storage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted before any screen opens, so the screens list the
        // temporary storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storage = TestStorage.internal(tmp);
    }

    @Test
    public void copyFromTheBarThroughThePickerPastesOnTheDisk() throws Exception {
        File src = new File(storage, "src");
        write(new File(src, "one.txt"), "one");
        // open returns only once exactly one row, one.txt, is listed.
        FileExploreActivity explore = open(src, 1);
        // The long press selects one.txt, which the copy button then acts on.
        recycler(explore).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        explore.findViewById(R.id.copy_pane).performClick();

        Intent pick = shadowOf(explore).getNextStartedActivity();
        assertEquals(SortedActivity.class.getName(), pick.getComponent().getClassName());
        // The picker must be SortedActivity started with type 13.
        assertEquals(13, pick.getIntExtra("type", 0));
        SortedActivity sorted = Robolectric.buildActivity(SortedActivity.class, pick).setup().get();
        idle();
        // The picker's container id comes from the main module's R, not this package's.
        Fragment picker = sorted.getSupportFragmentManager().findFragmentById(filemanger.manager.iostudio.manager.R.id.fragment_container);
        RecyclerView disks = picker.getView().findViewById(R.id.recyclerview);
        // Without a forced measure and layout the list binds no rows, and
        // findViewHolderForAdapterPosition returns null.
        layout(disks);
        // The first disk row is expected to be the TestStorage root, so the paste target is
        // storage itself.
        disks.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent paste = shadowOf(sorted).getNextStartedActivity();
        assertEquals(storage.getAbsolutePath(), paste.getStringExtra("path"));
        assertEquals(1, paste.getIntExtra("code", 0));
        // The intent from the picker carries the chosen disk and code 1, so this screen opens as a
        // paste target.
        FileExploreActivity target = Robolectric.buildActivity(FileExploreActivity.class, paste).setup().get();
        idle();
        target.findViewById(R.id.paste_pane).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(CopyService.class.getName(), started.getComponent().getClassName());
        CopyService service = Robolectric.buildService(CopyService.class, started).create().startCommand(0, 1).get();
        File copied = new File(storage, "one.txt");
        // The copy is polled, not awaited: first for the file to exist, then for its full
        // contents, since the file can appear before its bytes are all written.
        waitUntil(copied::exists);
        waitUntil(() -> {
            try {
                return "one".equals(read(copied));
            } catch (Exception e) {
                return false;
            }
        });
        // A copy, not a move: the source still holds its file.
        assertEquals("one", read(new File(src, "one.txt")));
        // the finished task stops the service; nothing is left to run into the next test
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pinnedFolderSortsFirstAtTheStorageRoot() throws Exception {
        new File(storage, "a").mkdirs();
        new File(storage, "b").mkdirs();
        new File(storage, "zz").mkdirs();
        FileExploreActivity explore = open(storage, 3);
        // Before pinning, "a" sorts first, so zz coming first later shows the pin changed the
        // order.
        assertEquals("a", listed(explore).get(0));
        // Row 2 is zz, the last of the three by name.
        recycler(explore).findViewHolderForAdapterPosition(2).itemView.performLongClick();
        idle();
        explore.findViewById(R.id.more_pane).performClick();
        Fragment bar = explore.getSupportFragmentManager().findFragmentById(R.id.controller_pane);
        // morePopup is a private field of CommonControlFragment, so reflection reads it to reach
        // the top item in the popup's content view.
        Field popup = CommonControlFragment.class.getDeclaredField("morePopup");
        popup.setAccessible(true);
        View menu = ((PopupWindow) popup.get(bar)).getContentView();
        menu.findViewById(com.obrobex.rate.R.id.top).performClick();

        // The pin and the list refresh may land later, so this waits until zz is stored as pinned
        // and listed first.
        waitUntil(() -> PinToTopDao.getInstance().isPinned(new File(storage, "zz").getAbsolutePath())
                && "zz".equals(listed(explore).get(0)));
    }

    @Test
    public void tileTakenOutOfTheShortcutsIsSavedOnOk() throws Exception {
        // Seeds the stored tab order as colon-separated type ids: 16, 5, 1, 2, 3.
        SpUtils.putString2("tab_info_conf", "16:5:1:2:3");
        Intent intent = new Intent(app, SortedActivity.class).putExtra("type", 8);
        SortedActivity sorted = Robolectric.buildActivity(SortedActivity.class, intent).setup().get();
        idle();
        // Opens the editor from the screen's edit menu item.
        shadowOf(sorted).clickMenuItem(R.id.edit);
        idle();
        Fragment editor = sorted.getSupportFragmentManager().findFragmentById(filemanger.manager.iostudio.manager.R.id.fragment_container);
        RecyclerView top = editor.getView().findViewById(R.id.top_rec);
        layout(top);
        // Clicks the tile at position 1, type 5 in the seeded order, to take it out.
        top.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        // The change is held by the editor until ok; the stored string is still the seed.
        assertEquals("16:5:1:2:3", SpUtils.getString2("tab_info_conf", null));
        sorted.getWindow().getDecorView().findViewById(R.id.ok).performClick();
        idle();

        List<Integer> saved = new ArrayList<>();
        for (TabInfo tab : TabInfo.loadTabs()) saved.add(tab.type);
        // After ok, 5 is gone and the rest keep their order, giving [16, 1, 2, 3].
        assertEquals("[16, 1, 2, 3]", saved.toString());
    }

    /**
     * Opens the explore screen on dir, waits until exactly count rows are listed, then lays the
     * list out so its rows have view holders.
     */
    private FileExploreActivity open(File dir, int count) throws Exception {
        Intent intent = new Intent(app, FileExploreActivity.class).putExtra("path", dir.getAbsolutePath());
        FileExploreActivity activity = Robolectric.buildActivity(FileExploreActivity.class, intent).setup().get();
        waitUntil(() -> listed(activity).size() == count);
        layout(recycler(activity));
        return activity;
    }

    private static RecyclerView recycler(FileExploreActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("explore");
        // Yields null until the fragment and its view exist, which lets listed poll while the
        // screen is starting.
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.recyclerview);
    }

    @SuppressWarnings("unchecked")
    private static List<String> listed(FileExploreActivity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = recycler(activity);
        // The adapter is cast to BaseCleanerAdapter of FileEntry2, unchecked since generics are
        // erased; with no list or no data the result is an empty list.
        List<FileEntry2> data = list == null ? null : ((BaseCleanerAdapter<FileEntry2>) list.getAdapter()).getData();
        if (data != null) {
            for (FileEntry2 e : data) names.add(e.getName());
        }
        return names;
    }

    private static void layout(RecyclerView list) {
        // A fixed exact size of 480 by 1600 lets the list bind rows without a real window.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as posted clicks and fragment
        // transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
