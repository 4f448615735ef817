/*
 * Exercises FileExploreActivity on a temporary "storage" folder holding two folders, three files
 * and a dot file. Each test opens the activity through open(), which passes the folder as the
 * "path" extra and waits in waitLoaded until the adapter of the fragment tagged "explore" holds
 * the expected count. waitLoaded then lays the list out so rows have view holders. Tests click
 * rows, menu items, panes and dialog buttons, then check the listing read by listed(), the files
 * on disk, and the values kept by the settings helpers and the recycle bin. Loads post back to the
 * main looper, so checks go through waitFor, which idles it between tries.
 */
package filemanger.manager.iostudio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.BaseCleanerAdapter;
import unnamed.FileEntry2;
import unnamed.FileListFragment;

/**
 * Browsing a folder as a storage card or a recent folder opens it: FileExploreActivity started
 * with the "path" extra, on folders and files made under a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class FileExploreActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root = tmp.newFolder("storage");
        // b_dir is made before a_dir, so a listing that starts with a_dir shows sorting by name
        // rather than by creation order.
        new File(root, "b_dir").mkdir();
        new File(root, "a_dir").mkdir();
        // z.txt at 3 bytes is smaller than c.txt at 30 bytes though it sorts after it by name,
        // which the sort test relies on. .hidden stays out of the default listing, which is why
        // open() waits for four entries.
        write(new File(root, "a_dir/inner.txt"), 1);
        write(new File(root, "z.txt"), 3);
        write(new File(root, "c.txt"), 30);
        write(new File(root, ".hidden"), 5);
    }

    @Test
    public void opensFolderWithFoldersFirstAndDotFilesHidden() throws Exception {
        FileExploreActivity activity = open(root);
        // Folders come first, each group is ordered by name, and .hidden is absent.
        assertEquals(names("a_dir", "b_dir", "c.txt", "z.txt"), listed(activity));
        assertEquals(root.getAbsolutePath(), activity.getCurrentPath());
    }

    @Test
    public void tapOnFolderOpensItAndBackReturns() throws Exception {
        FileExploreActivity activity = open(root);
        RecyclerView list = recycler(activity);
        // Position 0 is a_dir, the first folder; a_dir holds only inner.txt.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        String inner = new File(root, "a_dir").getAbsolutePath();
        assertEquals(inner, activity.getCurrentPath());
        waitLoaded(activity, 1);
        assertEquals(names("inner.txt"), listed(activity));

        // Back pops the pushed folder level instead of closing the activity, so the path returns
        // to the root.
        activity.onBackPressed();
        idle();
        assertEquals(root.getAbsolutePath(), activity.getCurrentPath());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sortDialogBySizeSmallestFirstReordersFilesAndIsKept() throws Exception {
        FileExploreActivity activity = open(root);
        shadowOf(activity).clickMenuItem(com.managertask.phoenix.R.id.sort);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(com.managertask.phoenix.R.id.sort_by)).check(com.managertask.phoenix.R.id.sort_by_size);
        ((RadioGroup) dialog.findViewById(com.managertask.phoenix.R.id.sort_by_order)).check(com.managertask.phoenix.R.id.sort_by_desc);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // All four entries stay listed; the folders keep the first two places, so the files are
        // compared at positions 2 and 3.
        waitLoaded(activity, 4);
        // the second order button of the size key means smallest first
        List<String> names = listed(activity);
        // z.txt (3 bytes) now comes before c.txt (30 bytes), the reverse of their name order.
        assertEquals(names("z.txt", "c.txt"), names.subList(2, 4));
        // The chosen key and order are kept through SortUtils; the test pins the stored values as
        // they are read back.
        assertEquals(3, filemanger.manager.iostudio.manager.utils.SortUtils.getFileSort());
        assertEquals(5, filemanger.manager.iostudio.manager.utils.SortUtils.getFileSubSort());
    }

    @Test
    public void newFolderChecksTheNameThenCreatesIt() throws Exception {
        FileExploreActivity activity = open(root);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(com.managertask.phoenix.R.id.mkdir).isVisible());
        shadowOf(activity).clickMenuItem(com.managertask.phoenix.R.id.mkdir);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(com.managertask.phoenix.R.id.rename_edit);
        TextView hint = dialog.findViewById(com.managertask.phoenix.R.id.error_hint);
        View create = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The create button starts disabled while the name field is empty.
        assertFalse(create.isEnabled());

        // A slash is refused as a bad character, and the error_hint text reports it.
        input.setText("x/y");
        create.performClick();
        assertEquals(activity.getString(com.managertask.phoenix.R.string.error_char), hint.getText().toString());

        // The name of an existing folder is refused and the dialog stays open so the name can be
        // corrected.
        input.setText("a_dir");
        create.performClick();
        assertEquals(activity.getString(com.managertask.phoenix.R.string.error_exists), hint.getText().toString());
        assertTrue(dialog.isShowing());

        input.setText("fresh");
        create.performClick();
        // Creation finishes off the main thread; the listing then grows from four entries to five.
        waitFor(() -> new File(root, "fresh").isDirectory());
        waitLoaded(activity, 5);
        assertTrue(listed(activity).contains("fresh"));
    }

    @Test
    public void longPressSelectsAndEnablesTheActionPanes() throws Exception {
        FileExploreActivity activity = open(root);
        RecyclerView list = recycler(activity);
        // Position 2 is c.txt, the first file after the two folders; a long press selects it and
        // starts selection.
        list.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        idle();
        View rename = activity.findViewById(com.managertask.phoenix.R.id.rename_pane);
        View copy = activity.findViewById(com.managertask.phoenix.R.id.copy_pane);
        assertTrue(copy.isEnabled());
        assertTrue(rename.isEnabled());

        // In selection a plain tap on z.txt adds it. With two items chosen copy stays enabled,
        // while rename, which was enabled for one item, turns off.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle();
        assertTrue(copy.isEnabled());
        assertFalse(rename.isEnabled());
    }

    @Test
    public void renameChecksTheNameThenRenamesTheFile() throws Exception {
        FileExploreActivity activity = open(root);
        recycler(activity).findViewHolderForAdapterPosition(2).itemView.performLongClick();
        idle();
        activity.findViewById(com.managertask.phoenix.R.id.rename_pane).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(com.managertask.phoenix.R.id.rename_edit);
        TextView hint = dialog.findViewById(com.managertask.phoenix.R.id.error_hint);
        View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The field is prefilled with the current name, and OK stays disabled until the name
        // changes.
        assertEquals("c.txt", input.getText().toString());
        assertFalse(ok.isEnabled());

        // A sibling's name is refused as existing, and a "*" as a bad character.
        input.setText("z.txt");
        ok.performClick();
        assertEquals(activity.getString(com.managertask.phoenix.R.string.error_exists), hint.getText().toString());
        input.setText("a*b.txt");
        ok.performClick();
        assertEquals(activity.getString(com.managertask.phoenix.R.string.error_char), hint.getText().toString());

        input.setText("d.txt");
        ok.performClick();
        // The rename shows on disk first, then the listing reloads with d.txt in place of c.txt.
        waitFor(() -> new File(root, "d.txt").isFile() && !new File(root, "c.txt").exists());
        waitFor(() -> listed(activity).contains("d.txt"));
        assertFalse(listed(activity).contains("c.txt"));
    }

    @Test
    public void propertiesOfAFolderShowItsContents() throws Exception {
        FileExploreActivity activity = open(root);
        // a_dir at position 0 is selected, so the popup of the more pane offers its properties.
        recycler(activity).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        activity.findViewById(com.managertask.phoenix.R.id.more_pane).performClick();
        idle();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(com.managertask.phoenix.R.id.property).performClick();
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TextView name = dialog.findViewById(com.managertask.phoenix.R.id.value_name);
        TextView contains = dialog.findViewById(com.managertask.phoenix.R.id.value_contains);
        assertEquals("a_dir", name.getText().toString());
        // The contents line fills in after a background count; a_dir holds one file, inner.txt,
        // and no folders, matching the arguments 1 and 0.
        waitFor(() -> contains.getText().length() > 0);
        assertEquals(activity.getString(com.managertask.phoenix.R.string.contains_file_dir, 1, 0), contains.getText().toString());
    }

    @Test
    public void dotFilesAreListedWhenShowHiddenIsOn() throws Exception {
        // Set before opening, so the first listing already includes .hidden and holds five
        // entries.
        filemanger.manager.iostudio.manager.utils.SettingsUtils.setShowHidden(true);
        FileExploreActivity activity = open(root, 5);
        assertTrue(listed(activity).contains(".hidden"));
    }

    @Test
    public void viewTypeIconSwitchesToGridAndIsKept() throws Exception {
        FileExploreActivity activity = open(root);
        // In the normal listing, one tap on opera_zone switches the list to a grid and stores 1
        // under "view_type".
        activity.findViewById(com.managertask.phoenix.R.id.opera_zone).performClick();
        idle();
        assertTrue(recycler(activity).getLayoutManager() instanceof androidx.recyclerview.widget.GridLayoutManager);
        assertEquals(1, filemanger.manager.iostudio.manager.utils.SpUtils.getInt2("view_type", 0));
    }

    @Test
    public void tapOnImageOpensTheImageViewer() throws Exception {
        // p.png holds only zero bytes, so only its name marks it as an image; it also makes the
        // listing five entries.
        write(new File(root, "p.png"), 8);
        FileExploreActivity activity = open(root, 5);
        row(activity, "p.png").performClick();
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(filemanger.manager.iostudio.manager.func.video.image.ImageActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void tapOnTextFileOffersTheAppsThatOpenIt() throws Exception {
        android.content.ComponentName editor = new android.content.ComponentName("com.example.editor", "com.example.editor.EditActivity");
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        android.content.pm.ActivityInfo info = new android.content.pm.ActivityInfo();
        info.packageName = editor.getPackageName();
        info.name = editor.getClassName();
        info.exported = true;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = editor.getPackageName();
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addOrUpdateActivity(info);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/*");
        pm.addIntentFilterForActivity(editor, filter);

        FileExploreActivity activity = open(root);
        row(activity, "c.txt").performClick();
        // The tap shows a chooser dialog; its always button starts the registered editor with a
        // VIEW intent.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(com.managertask.phoenix.R.id.always).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(editor, started.getComponent());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
    }

    @Test
    public void deleteFromTheActionBarMovesTheFileToTheRecycleBin() throws Exception {
        // Called for its effect of making the temporary folder the internal storage; the returned
        // folder is not needed here.
        unnamed.TestStorage.internal(tmp);
        FileExploreActivity activity = open(root);
        row(activity, "c.txt").performLongClick();
        idle();
        activity.findViewById(com.managertask.phoenix.R.id.delete_pane).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With the permanent box unticked, the confirmation says the items go to the bin.
        assertEquals(activity.getString(com.managertask.phoenix.R.string.move_to_bin),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !new File(root, "c.txt").exists());
        waitFor(() -> !listed(activity).contains("c.txt"));
        boolean inBin = false;
        // The binned copy is found by its name and its 30 bytes.
        for (File f : unnamed.RecycleBin.getInstance().listRecycledFiles()) {
            inBin |= f.getName().equals("c.txt") && f.length() == 30;
            // the bin is process-wide: leave it empty for the other tests
            f.delete();
        }
        assertTrue(inBin);
    }

    @Test
    public void deletePermanentlyTickedRemovesTheFolderForGood() throws Exception {
        unnamed.TestStorage.internal(tmp);
        FileExploreActivity activity = open(root);
        row(activity, "a_dir").performLongClick();
        idle();
        activity.findViewById(com.managertask.phoenix.R.id.delete_pane).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) dialog.findViewById(com.obrobex.rate.R.id.checkbox)).setChecked(true);
        assertEquals(activity.getString(com.managertask.phoenix.R.string.delete_from_device),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !new File(root, "a_dir").exists());
        // The folder leaves the listing, a toast confirms the permanent delete, and nothing
        // reaches the bin.
        waitFor(() -> listed(activity).equals(names("b_dir", "c.txt", "z.txt")));
        assertEquals(activity.getString(com.managertask.phoenix.R.string.delete_perm), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(unnamed.RecycleBin.getInstance().listRecycledFiles().isEmpty());
    }

    @Test
    public void recycleBinListsBinnedItemsRestoresOneAndClearAllEmptiesIt() throws Exception {
        unnamed.RecycleBin bin = unnamed.RecycleBin.getInstance();
        // Starts from an empty bin so exactly these three items are listed.
        bin.clearRecycleBin();
        bin.moveToBin(java.util.Arrays.asList(new File(root, "z.txt"), new File(root, "a_dir/inner.txt"), new File(root, "b_dir")));
        // the Recycle bin tile (SortTabAdapter, TabAdapter) opens the explorer on the bin folder
        FileExploreActivity activity = open(filemanger.manager.iostudio.manager.utils.StorageFiles.getRecycleBinDirectory(), 3);
        // The bin lists folders first, then files by name, whatever folder they came from: b_dir,
        // then inner.txt from a_dir, then z.txt.
        assertEquals(names("b_dir", "inner.txt", "z.txt"), listed(activity));

        row(activity, "z.txt").performLongClick();
        idle();
        // A long press in the bin brings up the fragment tagged "bin", whose actions include
        // restore.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("bin") != null);
        activity.findViewById(com.managertask.phoenix.R.id.restore_pane).performClick();
        // Restore returns z.txt with its 3 bytes to the storage folder it came from, and the bin
        // then lists the other two.
        waitFor(() -> new File(root, "z.txt").length() == 3);
        waitFor(() -> listed(activity).equals(names("b_dir", "inner.txt")));

        // In the bin, opera_zone clears everything after a confirmation; once the bin is empty its
        // view-type icon is hidden.
        activity.findViewById(com.managertask.phoenix.R.id.opera_zone).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> listed(activity).isEmpty() && bin.listRecycledFiles().isEmpty());
        waitFor(() -> activity.findViewById(com.managertask.phoenix.R.id.opera_zone).findViewById(com.managertask.phoenix.R.id.view_type).getVisibility() == View.GONE);
    }

    @Test
    public void pathBarShowsAChipPerLevelAndItsChipsGoBackUp() throws Exception {
        File disk = unnamed.TestStorage.internal(tmp);
        // sub adds a second level below a_dir, so a_dir lists inner.txt and sub, hence two
        // entries.
        new File(root, "a_dir/sub").mkdir();
        FileExploreActivity activity = open(root);
        row(activity, "a_dir").performClick();
        waitLoaded(activity, 2);
        row(activity, "sub").performClick();
        // Each folder opened from a listing is pushed on the back stack, so two taps leave two
        // entries.
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 2);
        String diskName = filemanger.manager.iostudio.manager.utils.DiskUtils.getAllDisks().get(0).getName();
        // The chips start at the disk, under the name DiskUtils gives it, then show one chip per
        // folder down to sub.
        assertEquals(names(diskName, "storage", "a_dir", "sub"), chipNames(activity));

        // the chip of the folder opened first pops both pushed levels
        chip(activity, 1).performClick();
        idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(root.getAbsolutePath(), activity.getCurrentPath());
        assertEquals(names(diskName, "storage"), chipNames(activity));

        // the storage chip lies above the stack, so its folder replaces the listing
        chip(activity, 0).performClick();
        idle();
        // The disk folder holds the storage folder, so its listing includes "storage".
        assertEquals(disk.getAbsolutePath(), activity.getCurrentPath());
        waitFor(() -> listed(activity).contains("storage"));
    }

    @Test
    public void refreshAndResumeReReadTheFolderChangedOnDisk() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExploreActivity.class).putExtra("path", root.getAbsolutePath());
        // Built here rather than through open() so the controller is kept for the pause and resume
        // below.
        ActivityController<FileExploreActivity> controller = Robolectric.buildActivity(FileExploreActivity.class, intent).setup();
        FileExploreActivity activity = controller.get();
        waitLoaded(activity, 4);

        write(new File(root, "new.txt"), 1);
        // Refresh reads the folder again, giving five entries including new.txt.
        shadowOf(activity).clickMenuItem(com.managertask.phoenix.R.id.refresh);
        waitLoaded(activity, 5);
        assertTrue(listed(activity).contains("new.txt"));

        assertTrue(new File(root, "z.txt").delete());
        // Moving the folder's modified time five seconds ahead makes it differ from the time seen
        // at the last load, even if the deletion fell within the same timestamp tick. On resume
        // the listing is expected to drop z.txt.
        assertTrue(root.setLastModified(System.currentTimeMillis() + 5000));
        controller.pause().resume();
        waitLoaded(activity, 4);
        assertFalse(listed(activity).contains("z.txt"));
    }

    @Test
    public void menuSearchFromTheTopListingIsRootedInDownloadsAndUnrootedElsewhere() throws Exception {
        unnamed.TestStorage.internal(tmp);
        File downloads = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        // sub gives Downloads the one entry open waits for, and a level to push.
        new File(downloads, "sub").mkdirs();
        // the Downloads tile (SortTabAdapter) opens the explorer on the public Downloads folder
        FileExploreActivity inDownloads = open(downloads, 1);
        row(inDownloads, "sub").performClick();
        waitFor(() -> new File(downloads, "sub").getAbsolutePath().equals(inDownloads.getCurrentPath()));
        // Searching from the pushed sub level roots the search at Downloads and starts it at sub.
        shadowOf(inDownloads).clickMenuItem(com.managertask.phoenix.R.id.search);
        Intent search = shadowOf(inDownloads).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(downloads.getAbsolutePath(), search.getStringExtra("rootPath"));
        assertEquals(new File(downloads, "sub").getAbsolutePath(), search.getStringExtra("currentPath"));
        // the listing under the pushed one leaves the menu alone
        assertNull(shadowOf(inDownloads).getNextStartedActivity());

        // Outside Downloads the search carries only the current folder and no root.
        FileExploreActivity plain = open(root);
        shadowOf(plain).clickMenuItem(com.managertask.phoenix.R.id.search);
        search = shadowOf(plain).getNextStartedActivity();
        assertFalse(search.hasExtra("rootPath"));
        assertEquals(root.getAbsolutePath(), search.getStringExtra("currentPath"));
    }

    @Test
    public void menuSelectThenSelectAllTogglesEveryRowBackEndsItAndLongPressDragSelects() throws Exception {
        FileExploreActivity activity = open(root);
        FileListFragment list = (FileListFragment) activity.getSupportFragmentManager().findFragmentByTag("explore");
        shadowOf(activity).clickMenuItem(com.managertask.phoenix.R.id.select);
        waitLoaded(activity, 4);
        assertTrue(list.isSelectMode());
        // The select menu item turns selection on with nothing chosen: checkboxes show and the
        // title reads zero selected.
        assertEquals(View.VISIBLE, row(activity, "c.txt").findViewById(com.obrobex.rate.R.id.checkbox).getVisibility());
        assertEquals(activity.getString(com.managertask.phoenix.R.string._selected, 0), actionTitle(activity));

        View selectAll = activity.findViewById(com.managertask.phoenix.R.id.select_all);
        // Select all picks all four rows and enables copy; a second tap clears them again.
        selectAll.performClick();
        idle();
        assertEquals(activity.getString(com.managertask.phoenix.R.string._selected, 4), actionTitle(activity));
        assertEquals(4, list.getItems().size());
        assertTrue(activity.findViewById(com.managertask.phoenix.R.id.copy_pane).isEnabled());
        selectAll.performClick();
        idle();
        assertEquals(activity.getString(com.managertask.phoenix.R.string._selected, 0), actionTitle(activity));

        // the back key as the window hands it over: the action mode closes first
        View decor = activity.getWindow().getDecorView();
        // A down event then an up event, as the window delivers them; the action mode closes and
        // checkboxes hide, while the activity stays open.
        decor.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        waitLoaded(activity, 4);
        assertFalse(list.isSelectMode());
        assertFalse(activity.isFinishing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("common"));
        assertEquals(View.GONE, row(activity, "c.txt").findViewById(com.obrobex.rate.R.id.checkbox).getVisibility());

        // a long-press arms drag selection: moving the finger to the third row selects the rows passed over
        row(activity, "a_dir").performLongClick();
        waitLoaded(activity, 4);
        View third = row(activity, "c.txt");
        // The middle of c.txt's row; moving there from a_dir passes over b_dir, so positions 0 to
        // 2 end up selected.
        float y = (third.getTop() + third.getBottom()) / 2f;
        RecyclerView recycler = recycler(activity);
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; a move then
        // an up at x = 10 finish the drag.
        recycler.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 10, y, 0));
        recycler.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, y, 0));
        idle();
        assertEquals(activity.getString(com.managertask.phoenix.R.string._selected, 3), actionTitle(activity));
        List<String> selected = new ArrayList<>();
        for (FileEntry2 e : list.getItems()) selected.add(e.getName());
        // Selected items come back in listing order.
        assertEquals(names("a_dir", "b_dir", "c.txt"), selected);
    }

    /**
     * Reads the path bar's chip labels left to right, from the name view in each child of
     * path_container.
     */
    private static List<String> chipNames(FileExploreActivity activity) {
        android.view.ViewGroup bar = activity.getSupportFragmentManager().findFragmentByTag("explore").getView().findViewById(com.managertask.phoenix.R.id.path_container);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            names.add(((TextView) bar.getChildAt(i).findViewById(com.managertask.phoenix.R.id.name)).getText().toString());
        }
        return names;
    }

    private static View chip(FileExploreActivity activity, int index) {
        android.view.ViewGroup bar = activity.getSupportFragmentManager().findFragmentByTag("explore").getView().findViewById(com.managertask.phoenix.R.id.path_container);
        return bar.getChildAt(index);
    }

    /**
     * The action mode title, such as the _selected string with its count, read from the action
     * bar's title view.
     */
    private static String actionTitle(FileExploreActivity activity) {
        return ((TextView) activity.findViewById(androidx.appcompat.R.id.action_bar_title)).getText().toString();
    }

    /**
     * Four is the default listing from setUp: a_dir, b_dir, c.txt and z.txt.
     */
    private FileExploreActivity open(File dir) throws Exception {
        return open(dir, 4);
    }

    /**
     * setup() runs the activity to resumed. The wait ensures the adapter holds count entries and
     * the list is laid out before any row is looked up.
     */
    private FileExploreActivity open(File dir, int count) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExploreActivity.class);
        intent.putExtra("path", dir.getAbsolutePath());
        ActivityController<FileExploreActivity> controller = Robolectric.buildActivity(FileExploreActivity.class, intent).setup();
        idle();
        FileExploreActivity activity = controller.get();
        waitLoaded(activity, count);
        return activity;
    }

    /**
     * Fills the file with the given number of zero bytes, so its length equals bytes.
     */
    private static void write(File file, int bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    /**
     * Builds a list to compare with listed() through equals.
     */
    private static List<String> names(String... names) {
        List<String> list = new ArrayList<>();
        for (String n : names) list.add(n);
        return list;
    }

    private static RecyclerView recycler(FileExploreActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("explore");
        return f.getView().findViewById(com.managertask.phoenix.R.id.recyclerview);
    }

    /**
     * Maps a name to its row by adapter position. The name must be listed and laid out, since an
     * absent name gives position -1, which matches no view holder.
     */
    private static View row(FileExploreActivity activity, String name) {
        return recycler(activity).findViewHolderForAdapterPosition(listed(activity).indexOf(name)).itemView;
    }

    /**
     * Returns names in adapter order from the "explore" fragment's adapter data; null data before
     * the first load gives an empty list.
     */
    @SuppressWarnings("unchecked")
    private static List<String> listed(FileExploreActivity activity) {
        List<String> names = new ArrayList<>();
        List<FileEntry2> data = ((BaseCleanerAdapter<FileEntry2>) recycler(activity).getAdapter()).getData();
        if (data != null) {
            for (FileEntry2 e : data) names.add(e.getName());
        }
        return names;
    }

    /**
     * Polls until the listing holds exactly count entries, then lays the list out at 480 × 1600 so
     * findViewHolderForAdapterPosition finds rows; a wrong count times out in waitFor.
     */
    private static void waitLoaded(FileExploreActivity activity, int count) throws Exception {
        waitFor(() -> listed(activity).size() == count && ((FileListFragment) activity.getSupportFragmentManager().findFragmentByTag("explore")) != null);
        recycler(activity).measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler(activity).layout(0, 0, 480, 1600);
    }

    /**
     * Like BooleanSupplier, but allowed to throw, so checks may call code that declares checked
     * exceptions.
     */
    private interface Check {
        boolean ok() throws Exception;
    }

    private static void waitFor(Check check) throws Exception {
        // Makes at most 300 tries with a 10 ms sleep after each, about three seconds of waiting,
        // idling the main looper before every check.
        for (int i = 0; i < 300; i++) {
            idle();
            if (check.ok()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Runs the tasks queued on the main looper, such as results posted by background loads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
