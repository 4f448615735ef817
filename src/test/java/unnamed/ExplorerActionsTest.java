/*
 * Builds a work folder with one subfolder and two text files, opens the explorer on it, and drives
 * taps, long presses and the selection bar's more popup through the real views. Each test starts
 * with open, which waits for the expected number of listed entries. row lays the list out and
 * returns the view for a name, and more opens the popup and taps one entry. The main looper is
 * idled after each step. Results are read from started intents, the latest dialog, the listed
 * names or the shared stores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestStorage.waitUntil;
import static unnamed.TestStorage.write;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.func.video.audio.AudioPlayActivity;
import filemanger.manager.iostudio.manager.func.video.audio.PlaylistManager;
import filemanger.manager.iostudio.manager.utils.SpUtils;

/**
 * Opening files and the "more" popup of the selection bar, from the explorer (FileExploreActivity
 * with "path") on a folder of the test's internal storage.
 */
@RunWith(RobolectricTestRunner.class)
public class ExplorerActionsTest {

    /**
     * Editor activity registered only with the shadow package manager in
     * shareAndOpenWithFromTheMorePopup. This lets it be offered for text files and then matched as
     * the component of the started view intent.
     */
    private static final ComponentName EDITOR =
            new ComponentName("com.example.editor", "com.example.editor.EditActivity");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After setUp three entries are listed: a_dir, c.txt and z.txt. c.txt holds 30 bytes and
        // z.txt holds 3; the properties test adds these figures up.
        dir = new File(TestStorage.internal(tmp), "work");
        write(new File(dir, "a_dir/inner.txt"), "1");
        write(new File(dir, "c.txt"), "thirty bytes of text, in all.\n");
        write(new File(dir, "z.txt"), "zzz");
    }

    @Test
    public void tapOnApkArchiveAndSongStartsInstallExtractPickerAndPlayer() throws Exception {
        // Together with the zip below these make six listed entries, hence open(6).
        write(new File(dir, "game.apk"), "not really an apk");
        write(new File(dir, "song.mp3"), "not really a song");
        File zip = new File(dir, "notes.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("note.txt"));
            out.write("a note".getBytes());
        }
        FileExploreActivity explorer = open(6);

        row(explorer, "game.apk").performClick();
        // getNextStartedActivity consumes the started intents one at a time, so each check reads
        // the intent started by the click just before it.
        Intent install = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        row(explorer, "notes.zip").performClick();
        Intent extract = shadowOf(explorer).getNextStartedActivity();
        assertEquals(SortedActivity.class.getName(), extract.getComponent().getClassName());
        assertEquals(13, extract.getIntExtra("type", 0));
        assertEquals(4, extract.getIntExtra("code", 0));
        assertEquals(Collections.singletonList(zip.getAbsolutePath()), extract.getStringArrayListExtra("list"));
        // Tapping the archive also records its path as the output path of the selection mode view.
        assertEquals(zip.getAbsolutePath(), explore(explorer).getSelectionModeView().getOutputPath());

        row(explorer, "song.mp3").performClick();
        Intent player = shadowOf(explorer).getNextStartedActivity();
        assertEquals(AudioPlayActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(new File(dir, "song.mp3").getAbsolutePath(), PlaylistManager.getInstance().getCurrentItem().getPath());
        // The playlist is a shared instance, so it is cleared to leave no current item for other
        // tests.
        PlaylistManager.getInstance().clear();
    }

    @Test
    public void favouriteAndHideFromTheMorePopup() throws Exception {
        // the home screen saved its shortcut tiles before; the first favourite adds the Favourites tile
        SpUtils.putString2("tab_info_conf", "16:5:1");
        FileExploreActivity explorer = open(3);
        String c = new File(dir, "c.txt").getAbsolutePath();
        // The long press starts selection with this row. Idling lets the selection bar appear
        // before more is tapped.
        row(explorer, "c.txt").performLongClick();
        idle();
        more(explorer, R.id.favorite);
        // Two things are awaited because neither is in place right after the tap: the favourite is
        // stored with a time, and the row's favourite_img becomes visible.
        waitUntil(() -> FavoriteDb.getInstance().getFavoriteTime(c, 0) > 0
                && row(explorer, "c.txt").findViewById(R.id.favorite_img).getVisibility() == View.VISIBLE);

        String folder = new File(dir, "a_dir").getAbsolutePath();
        row(explorer, "a_dir").performLongClick();
        idle();
        more(explorer, R.id.hide);
        waitUntil(() -> !listed(explorer).contains("a_dir"));
        assertTrue(HideFileDb.getInstance().isHidden(folder));
        // loadHidden is expected to hold exactly this one folder, so the hidden store must be
        // empty when the test starts.
        assertEquals(Collections.singletonList(folder), HideFileDb.getInstance().loadHidden());
        // the first hide tells where the hidden list is
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Hidden files are kept in the hidden list. You can find them in Settings > Hidden list.", message.getText().toString());

        // the stores are process-wide singletons: leave them empty
        HideFileDb.getInstance().unhideAll(Collections.singletonList(folder));
        FavoriteDb.getInstance().removeFavorites(Collections.singletonList(c));
    }

    @Test
    public void compressFromTheMorePopupWritesTheArchiveBesideTheItems() throws Exception {
        FileExploreActivity explorer = open(3);
        row(explorer, "c.txt").performLongClick();
        idle();
        // Selection is already active, so a plain tap adds z.txt and both c.txt and z.txt are
        // selected.
        row(explorer, "z.txt").performClick();
        idle();
        more(explorer, R.id.compress);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.rename_edit);
        // The suggested archive name is work, the name of the folder holding the items.
        assertEquals("work", name.getText().toString());
        name.setText("pack");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File pack = new File(dir, "pack.zip");
        waitUntil(() -> listed(explorer).contains("pack.zip"));
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(pack)) {
            zip.stream().forEach(e -> entries.add(e.getName()));
        }
        // The entries are sorted so the assertion does not depend on the order they were written
        // in.
        Collections.sort(entries);
        assertEquals(List.of("c.txt", "z.txt"), entries);
    }

    @Test
    public void shareAndOpenWithFromTheMorePopup() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(EDITOR);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/*");
        pm.addIntentFilterForActivity(EDITOR, filter);
        FileExploreActivity explorer = open(3);
        row(explorer, "c.txt").performLongClick();
        idle();
        more(explorer, R.id.share);
        Intent chooser = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file goes out as a content URI under the app's own provider authority, not as
        // a file path.
        assertEquals("content", stream.getScheme());
        assertEquals(app.getPackageName() + ".provider", stream.getAuthority());

        row(explorer, "c.txt").performLongClick();
        idle();
        more(explorer, R.id.open_with);
        // The test waits until the open-with dialog is showing. Tapping always then starts the
        // editor directly, with the file's type on the intent.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.always).performClick();
        Intent view = shadowOf(explorer).getNextStartedActivity();
        assertEquals(EDITOR, view.getComponent());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void propertiesOfSeveralItemsShowTheirCountAndTotalSize() throws Exception {
        FileExploreActivity explorer = open(3);
        // a_dir, c.txt and z.txt are selected: the first by a long press, the other two by taps.
        row(explorer, "a_dir").performLongClick();
        idle();
        row(explorer, "c.txt").performClick();
        row(explorer, "z.txt").performClick();
        idle();
        more(explorer, R.id.property);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // contains_file is formatted with the count of selected items, 3.
        assertEquals(explorer.getString(R.string.contains_file, 3), ((TextView) dialog.findViewById(R.id.value_name)).getText().toString());
        TextView size = dialog.findViewById(R.id.value_size);
        waitUntil(() -> size.getText().length() > 0);
        // Total size: a_dir's inner.txt is 1 byte, plus c.txt at 30 and z.txt at 3, giving 34
        // bytes. The size text is filled in later, which is why the test waits for it.
        assertTrue(size.getText().toString(), size.getText().toString().endsWith("(34 bytes)"));
        // loc_layout is expected to be gone when several items are selected.
        assertEquals(View.GONE, dialog.findViewById(R.id.loc_layout).getVisibility());
    }

    /**
     * Starts the explorer on dir through the path extra, runs it through setup, and waits until
     * exactly count names are listed. This ensures the test's first row lookup finds its target.
     */
    private FileExploreActivity open(int count) throws Exception {
        Intent intent = new Intent(app, FileExploreActivity.class).putExtra("path", dir.getAbsolutePath());
        FileExploreActivity activity = Robolectric.buildActivity(FileExploreActivity.class, intent).setup().get();
        waitUntil(() -> listed(activity).size() == count);
        return activity;
    }

    /** Taps an entry of the selection bar's "more" popup. */
    private void more(FileExploreActivity explorer, int id) {
        explorer.findViewById(R.id.more_pane).performClick();
        // The popup is created by the click above. Idling lets it show before the latest popup
        // window is read.
        idle();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        // A second idle runs whatever the tapped entry posts.
        idle();
    }

    /**
     * The file list is the fragment added under the explore tag, and this is null until that
     * fragment exists.
     */
    private static FileListFragment explore(FileExploreActivity activity) {
        return (FileListFragment) activity.getSupportFragmentManager().findFragmentByTag("explore");
    }

    private static RecyclerView recycler(FileExploreActivity activity) {
        Fragment f = explore(activity);
        // Returns null while the fragment or its view is missing; listed turns that into an empty
        // list.
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.recyclerview);
    }

    private static View row(FileExploreActivity activity, String name) {
        RecyclerView list = recycler(activity);
        // A fixed 480 by 1600 layout makes the view holders exist. If name is not listed, indexOf
        // gives -1, no holder is found, and reading itemView throws a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(listed(activity).indexOf(name)).itemView;
    }

    @SuppressWarnings("unchecked")
    private static List<String> listed(FileExploreActivity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = recycler(activity);
        // The cast to BaseCleanerAdapter of FileEntry2 is unchecked, hence the suppression.
        // getData may return null before loading has finished.
        List<FileEntry2> data = list == null ? null : ((BaseCleanerAdapter<FileEntry2>) list.getAdapter()).getData();
        if (data != null) {
            for (FileEntry2 e : data) names.add(e.getName());
        }
        return names;
    }

    private static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
