/*
 * Drives the home screen (MainActivity) under Robolectric and checks what its list shows and where
 * its taps lead. Before each test, startHome grants storage write permission, builds the activity,
 * idles the main looper and keeps the RecyclerView; closeHome tears the activity down afterwards.
 * The helper findText locates rows by view id and exact text, and headerText binds a single
 * adapter position to read its time header. The tests feed recent files through onFilesUpdated,
 * send broadcasts or click views, then idle the main looper before asserting so that posted work
 * has run.
 */
package filemanger.manager.iostudio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import filemanger.manager.iostudio.manager.bean.BaseBean;
import filemanger.manager.iostudio.manager.utils.SpUtils;
import unnamed.FileEntry2;
import unnamed.HomeAdapter;
import unnamed.JavaFileEntry;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class HomeTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void startHome() {
        // The permission is granted before the activity is built. Without it, MainActivity
        // finishes and hands over to the permission gate, as PermissionGateTest shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the work the activity posted during setup, so the list is filled before any test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.recycler_view);
    }

    @org.junit.After
    public void closeHome() {
        controller.pause().stop().destroy();
    }

    /**
     * Searches depth-first and returns the first TextView whose id matches and whose text equals
     * the given string exactly. It returns null when nothing in the subtree matches.
     */
    private View findText(View root, int id, String text) {
        if (root instanceof TextView && root.getId() == id && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void storageCardAndDefaultTiles() {
        assertNotNull(findText(list, R.id.storage_name, activity.getString(R.string.internal_storage)));
        // After startup, the default tile order is stored under this preference key; the expected
        // string is compared exactly as written.
        assertEquals("16:5:1:2:3:6:7", SpUtils.getString2("tab_info_conf", null));
        // The click goes to the label's parent, which is the tile view that handles clicks.
        View download = findText(list, R.id.tab_name, activity.getString(R.string.download));
        ((View) download.getParent()).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileExploreActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                intent.getStringExtra("path"));

        ((View) findText(list, R.id.tab_name, activity.getString(R.string.video)).getParent()).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SortedActivity.class.getName(), intent.getComponent().getClassName());
        // Reading the extra with a default of 0 makes the test fail if the type extra is missing,
        // since the expected value is 1.
        assertEquals(1, intent.getIntExtra("type", 0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void internalStorageCardOpensItsRootInTheExplorer() throws Exception {
        // Builds a temporary internal storage root holding one folder. StatFs queries on that path
        // then return fixed figures: 100 blocks, 50 free and 50 available.
        File root = unnamed.TestStorage.internal(temp);
        new File(root, "Docs").mkdir();
        org.robolectric.shadows.ShadowStatFs.registerStats(root, 100, 50, 50);
        // A fresh MainActivity is built after the storage root exists, instead of reusing the one
        // from startHome.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View card = findText(home.findViewById(R.id.recycler_view), R.id.storage_name, home.getString(R.string.internal_storage));
        while (!(card.getTag() instanceof filemanger.manager.iostudio.manager.bean.SdInfo)) card = (View) card.getParent();
        card.performClick();
        // The started intent is replayed into a real FileExploreActivity to check where the
        // explorer lands.
        FileExploreActivity explorer = Robolectric.buildActivity(FileExploreActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The explorer fills its list asynchronously, so the test polls the adapter of the
        // "explore" fragment until the Docs folder appears, and only then reads the current path.
        unnamed.TestStorage.waitUntil(() -> {
            RecyclerView rows = explorer.getSupportFragmentManager().findFragmentByTag("explore").getView().findViewById(R.id.recyclerview);
            List<FileEntry2> data = ((unnamed.BaseCleanerAdapter<FileEntry2>) rows.getAdapter()).getData();
            return data != null && data.stream().anyMatch(e -> e.getName().equals("Docs"));
        });
        assertEquals(root.getAbsolutePath(), explorer.getCurrentPath());
    }

    private File file(String name, long modified) throws Exception {
        File f = temp.newFile(name);
        f.setLastModified(modified);
        return f;
    }

    /**
     * Creates and binds a view holder for one position directly through the adapter, so a header
     * can be read whether or not its row is laid out.
     */
    private String headerText(int position) {
        HomeAdapter adapter = (HomeAdapter) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.time)).getText().toString();
    }

    @Test
    public void recentFilesAreGroupedByTimeAndFolder() throws Exception {
        // Three files modified five minutes ago and one from yesterday (day minus one, hour set to
        // 12, minutes kept) should produce two time groups.
        long now = System.currentTimeMillis();
        List<FileEntry2> files = new ArrayList<>();
        files.add(new JavaFileEntry(file("photo.jpg", now - 5 * 60_000)));
        files.add(new JavaFileEntry(file("clip.mp4", now - 5 * 60_000)));
        files.add(new JavaFileEntry(file("notes.txt", now - 5 * 60_000)));
        java.util.Calendar yesterday = java.util.Calendar.getInstance();
        yesterday.add(java.util.Calendar.DAY_OF_MONTH, -1);
        yesterday.set(java.util.Calendar.HOUR_OF_DAY, 12);
        long yesterdayNoon = yesterday.getTimeInMillis();
        files.add(new JavaFileEntry(file("old.pdf", yesterdayNoon)));
        activity.onFilesUpdated(new ArrayList<>(files));
        shadowOf(Looper.getMainLooper()).idle();

        List<BaseBean> items = ((HomeAdapter) list.getAdapter()).getItems();
        StringBuilder kinds = new StringBuilder();
        for (BaseBean item : items) kinds.append(item.getClass().getSimpleName()).append(' ');
        // Class names are joined with spaces and matched as a substring, so items before ExtraBean
        // or after SimpleBean do not affect the result. The run contains two RecordBean headers,
        // one for each time group.
        assertTrue(kinds.toString(), kinds.toString().contains(
                "ExtraBean RecordBean NamedIndex ItemList ItemSelection SelectableItem RecordBean NamedIndex SelectableItem SimpleBean"));
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Only RecordBean items are headers; their bound text is collected in list order.
            if (items.get(i) instanceof filemanger.manager.iostudio.manager.bean.RecordBean) headers.add(headerText(i));
        }
        // the header counts from the start of the file's minute, so a slow run may show 6
        assertTrue(headers.toString(), headers.toString().matches("\\[[56] mins ago, Yesterday]"));
    }

    /**
     * Collects events received while this instance is registered on the default EventBus. JUnit
     * creates a new instance for each test method, so the list starts empty.
     */
    private final List<unnamed.LabelModel> removed = new ArrayList<>();

    @org.greenrobot.eventbus.Subscribe
    public void onRemoved(unnamed.LabelModel event) {
        removed.add(event);
    }

    @Test
    public void anUnmountedVolumeIsAnnounced() {
        // The instance is registered only around the broadcast and unregistered before the
        // asserts, so it does not stay subscribed on the shared default bus.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        // An unmount broadcast for a volume should produce exactly one LabelModel, whose label is
        // the URI's path without the file scheme.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, android.net.Uri.parse("file:///storage/ABCD-1234")));
        shadowOf(Looper.getMainLooper()).idle();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        assertEquals(1, removed.size());
        assertEquals("/storage/ABCD-1234", removed.get(0).label);
    }

    @Test
    public void tickingAFileStartsSelectionAndBackEndsIt() throws Exception {
        List<FileEntry2> files = new ArrayList<>();
        files.add(new JavaFileEntry(file("notes.txt", System.currentTimeMillis())));
        activity.onFilesUpdated(new ArrayList<>(files));
        shadowOf(Looper.getMainLooper()).idle();
        // Measuring and laying out with fixed sizes makes the RecyclerView create its child rows,
        // which findViewById needs in order to reach the check zone.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        View zone = list.findViewById(R.id.check_zone);
        // Ticking the row's check zone selects the file: the activity then holds one item and
        // shows the "common" fragment. Pressing back clears both.
        zone.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getItems().size());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("common"));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getItems().size());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("common"));
    }
}
