/*
 * Robolectric tests of the audio screen in SortedActivity. They cover search and Back, the songs
 * and folders tabs, the sort dialog, opening a folder, and long-press selection with deletion. The
 * songs are small files in a temporary Music folder: the first test seeds the shared FileListCache
 * with them, and the second passes the folder through the "mediaPath" extra. Loading and grouping
 * finish asynchronously, so each step runs the queued main-looper work and waits for adapter
 * counts before asserting. tearDown empties the audio cache so that a seeded list cannot leak into
 * the next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.utils.MediaUtils;
import filemanger.manager.iostudio.manager.utils.SortUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AudioFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // FileListCache is a singleton, so its audio entry outlives the activity and would
        // otherwise carry over to the next test.
        FileListCache.getInstance().removeMedia(FileListCache.MediaType.AUDIO);
    }

    /**
     * measure(0, 0) passes an unspecified spec, and the fixed 1000 by 2000 layout then creates the
     * child views that findViewHolderForAdapterPosition needs. The same list is returned for
     * chaining.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** The list of the page shown in the host; pages under it stay, hidden. */
    private static RecyclerView shownList(SortedActivity activity) {
        // Looks inside the top fragment's view, because activity.findViewById could return the
        // list of a hidden page below it.
        return laidOut(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.recyclerview));
    }

    /** Audio tile → SortedActivity type 2: Back from a search; songs and folders tabs over the loaded songs; sort dialog; a folder's songs. */
    @Test
    public void audioScreenShowsSongsAndFoldersSortsAndOpensAFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = tmp.newFolder("Music");
        // The files are written out of name order, and the later name-descending sort must put
        // c.mp3 first.
        for (String name : new String[]{"b.mp3", "a.mp3", "c.mp3"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(new byte[]{1, 2, 3});
            }
        }
        // What an earlier load (AudioLoader) left in the cache.
        FileListCache.getInstance().putMedia(FileListCache.MediaType.AUDIO, MediaUtils.listAudioInDirectory(dir));

        SortedActivity activity = Robolectric.buildActivity(SortedActivity.class,
                new Intent(app, SortedActivity.class).putExtra("type", 2)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Search "b", then Back: the songs tab lists all three again.
        TestStorage.waitUntil(() -> laidOut(activity.findViewById(R.id.recyclerview)).getAdapter().getItemCount() == 3);
        shadowOf(activity).clickMenuItem(R.id.search);
        shadowOf(Looper.getMainLooper()).idle();
        // the search page shows its sorted copy of the songs first
        TestStorage.waitUntil(() -> shownList(activity).getAdapter().getItemCount() == 3);
        ((EditText) activity.findViewById(R.id.search_edit)).setText("b");
        TestStorage.waitUntil(() -> shownList(activity).getAdapter().getItemCount() == 1);
        // Back leaves the search page and returns to the tabs, whose title and songs are checked
        // next.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.audio), activity.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(app.getString(R.string.songs), tabs.getTabAt(0).getText().toString());
        assertEquals(app.getString(R.string.folders), tabs.getTabAt(1).getText().toString());
        RecyclerView songs = laidOut(activity.findViewById(R.id.recyclerview));
        TestStorage.waitUntil(() -> songs.getAdapter().getItemCount() == 3);

        // Sort by name, descending.
        shadowOf(activity).clickMenuItem(R.id.sort);
        // The sort menu item shows an AlertDialog, taken here as the latest dialog Robolectric
        // recorded.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.sort_by)).check(R.id.sort_by_name);
        ((RadioGroup) dialog.findViewById(R.id.sort_by_order)).check(R.id.sort_by_desc);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stored audio sort must equal the type mapped from the checked name button.
        assertEquals(SortUtils.sortIdToType(R.id.sort_by_name), SortUtils.getAudioSort());
        // Name descending over a, b and c puts c.mp3 at position 0. The list is laid out again on
        // each check because the rows are rebound after sorting.
        TestStorage.waitUntil(() -> "c.mp3".equals(((TextView) laidOut(songs).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString()));

        // Folders tab: one folder holding the three songs; a tap lists them.
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The tab fragment's child fragments are taken by index, and the second one is the folders
        // page.
        Fragment folders = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager().getFragments().get(1);
        assertTrue(folders instanceof AudioFolderFragment);
        RecyclerView folderList = folders.getView().findViewById(R.id.recyclerview);
        // the folders are grouped on a background thread
        TestStorage.waitUntil(() -> folderList.getAdapter().getItemCount() == 1);
        laidOut(folderList);
        // All three songs share the Music folder, so the single row opens it; the title then shows
        // that folder's name as created by newFolder.
        folderList.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment opened = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(opened instanceof AudioListFragment);
        assertEquals("Music", activity.getTitle().toString());
        assertNotNull(opened.getView());
        RecyclerView folderSongs = opened.getView().findViewById(R.id.recyclerview);
        TestStorage.waitUntil(() -> folderSongs.getAdapter().getItemCount() == 3);
    }

    @Test
    public void longPressSelectsSongsThePaneDeletesAndBackClearsTheSelection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = tmp.newFolder("Music");
        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(new byte[]{1});
            }
        }
        // The mediaPath extra makes the container hold an AudioListFragment for that folder
        // directly, with no cache seeded.
        SortedActivity activity = Robolectric.buildActivity(SortedActivity.class, new Intent(app, SortedActivity.class)
                .putExtra("type", 2).putExtra("mediaPath", dir.getAbsolutePath())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AudioListFragment songs = (AudioListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        TestStorage.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // A long press on the first row enters selection mode with that one song selected.
        laidOut(list).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(songs.isSelectionMode());
        assertEquals(1, songs.getItems().size());
        laidOut(list);
        // The unselected row at position 1 also shows its checkbox once selection mode is on.
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkbox).isShown());
        // The bottom pane deletes the selected song.
        activity.findViewById(R.id.delete_pane).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirm button, both the adapter and the folder on disk must drop to a single
        // entry.
        TestStorage.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, dir.list().length);
        // Selects the remaining song so that Back has a selection to clear.
        laidOut(list).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Back must clear selection mode and leave the activity running rather than finishing it.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!songs.isSelectionMode());
        assertTrue(!activity.isFinishing());
    }
}
