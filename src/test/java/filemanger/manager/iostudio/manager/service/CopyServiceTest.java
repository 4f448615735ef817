/*
 * Drives CopyService under Robolectric the way a paste does, then checks the files on disk, the
 * FileOperation event the service posts on the default EventBus, the toast, and the conflict
 * dialogs. Each test writes a tree under TestStorage.internal and calls paste to start one
 * command. It then calls waitFor or answer to turn the main looper until the task ends or a dialog
 * is up. onOperation fills the operations list, so the test must be registered on the bus in setUp
 * before paste and unregistered afterwards. Code 1 copies and code 2 moves, as the COPY and MOVE
 * assertions show.
 */
package filemanger.manager.iostudio.manager.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;

import com.managertask.phoenix.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.FileOperation;
import unnamed.TestStorage;

import static unnamed.TestStorage.read;
import static unnamed.TestStorage.write;

/**
 * Paste as PasteControlFragment starts it: CopyService with action, code, path and list, files
 * under the device's internal storage.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root of the simulated internal storage, created fresh for each test inside the temporary
     * folder.
     */
    private File storage;
    // Dialog answers (minus the button id); negated, with "apply to all" checked.
    private static final int OVERWRITE = -AlertDialog.BUTTON_POSITIVE;
    /**
     * The platform gives the positive, negative and neutral buttons the ids -1, -2 and -3, so
     * OVERWRITE is 1, RENAME 2 and SKIP 3. answer turns -RENAME (-2) back into BUTTON_NEGATIVE
     * with the box checked.
     */
    private static final int RENAME = -AlertDialog.BUTTON_NEGATIVE;
    private static final int SKIP = -AlertDialog.BUTTON_NEUTRAL;
    /**
     * Events received from the service, in order of arrival; the tests read only the first one.
     */
    private final List<FileOperation> operations = new ArrayList<>();

    /**
     * EventBus calls this for each posted FileOperation; it has to stay public and annotated for
     * the default bus to find it.
     */
    @Subscribe
    public void onOperation(FileOperation operation) {
        operations.add(operation);
    }

    @Before
    public void setUp() {
        storage = TestStorage.internal(tmp);
        // Registered before any paste so that the service's completion event is not missed.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default bus is shared across the process, so unregistering keeps this instance from
        // collecting events during later tests.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds the start intent from absolute source paths and the destination folder.
     * startCommand(0, 1) runs onStartCommand once, with no flags and start id 1.
     */
    private void paste(int code, File destination, File... sources) {
        ArrayList<String> list = new ArrayList<>();
        for (File s : sources) {
            list.add(s.getAbsolutePath());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CopyService.class)
                .putExtra("code", code)
                .putExtra("path", destination.getAbsolutePath())
                .setAction("com.filemamager.action_copy_start")
                .putStringArrayListExtra("list", list);
        Robolectric.buildService(CopyService.class, intent).create().startCommand(0, 1);
    }

    /** Idles the main looper until a FileOperation arrived (or a dialog is up when asked for). */
    private void waitFor(boolean dialog) throws Exception {
        // || binds looser than &&, so the wait ends on any event at all. Only when dialog is true
        // can it also end on a dialog that is both present and showing.
        TestStorage.waitUntil(() -> !operations.isEmpty() || dialog && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void copyFolderTree() throws Exception {
        // Two files at different depths plus an empty folder, to check that the copy recreates
        // folders that hold no files.
        File a = new File(storage, "src/A");
        write(new File(a, "one.txt"), "one");
        write(new File(a, "sub/two.txt"), "two");
        new File(a, "empty").mkdirs();
        File dest = new File(storage, "dest");
        dest.mkdirs();

        paste(1, dest, a);
        waitFor(false);

        assertEquals("one", read(new File(dest, "A/one.txt")));
        assertEquals("two", read(new File(dest, "A/sub/two.txt")));
        assertTrue(new File(dest, "A/empty").isDirectory());
        // The source file is still there, because a copy leaves the original in place.
        assertEquals("one", read(new File(a, "one.txt")));
        assertEquals(FileOperation.OperationType.COPY, operations.get(0).operation);
        // The event's path is the destination folder, not one of the sources.
        assertEquals(dest.getAbsolutePath(), operations.get(0).path);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.copy_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moveFolderAndFile() throws Exception {
        File a = new File(storage, "src/A");
        write(new File(a, "one.txt"), "one");
        write(new File(a, "sub/two.txt"), "two");
        File single = write(new File(storage, "src/single.txt"), "single");
        File dest = new File(storage, "dest");
        dest.mkdirs();

        // One folder and one loose file are moved in a single command.
        paste(2, dest, a, single);
        waitFor(false);

        assertEquals("one", read(new File(dest, "A/one.txt")));
        assertEquals("two", read(new File(dest, "A/sub/two.txt")));
        assertEquals("single", read(new File(dest, "single.txt")));
        assertFalse(a.exists());
        assertFalse(single.exists());
        // Only the listed sources leave; their parent folder src is kept.
        assertTrue(new File(storage, "src").isDirectory());
        assertEquals(FileOperation.OperationType.MOVE, operations.get(0).operation);
        assertEquals(dest.getAbsolutePath(), operations.get(0).path);
    }

    @Test
    public void moveIntoOwnSubfolderIsRefused() throws Exception {
        File a = new File(storage, "A");
        write(new File(a, "one.txt"), "one");
        File inner = new File(a, "inner");
        inner.mkdirs();

        // The destination lies inside the source A, which a move cannot do.
        paste(2, inner, a);
        waitFor(false);

        // Nothing was moved: A keeps its file and no nested A appears.
        assertEquals("one", read(new File(a, "one.txt")));
        assertFalse(new File(inner, "A").exists());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.move_to_sub_dir), ShadowToast.getTextOfLatestToast());
    }

    /** Answers the conflict dialogs in turn, then waits for the end of the task. */
    private void answer(int... buttons) throws Exception {
        // For each answer, the loop waits for a showing dialog, sets the "apply to all" box from
        // the sign, and clicks the button whose id is minus the absolute value. For example,
        // OVERWRITE (1) leaves the box unchecked and clicks getButton(-1), BUTTON_POSITIVE, while
        // -RENAME (-2) checks it and clicks BUTTON_NEGATIVE. After the last answer, waitFor(false)
        // waits for the completion event.
        for (int button : buttons) {
            waitFor(true);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((CheckBox) dialog.findViewById(com.obrobex.rate.R.id.checkbox)).setChecked(button < 0);
            dialog.getButton(-Math.abs(button)).performClick();
            // The next dialog can only come up on a later turn of the main looper.
            ShadowDialog.reset();
        }
        waitFor(false);
    }

    /** Copies src/A (with x.txt and y.txt) onto dest/A, which has its own x.txt and y.txt. */
    private File conflict(int... buttons) throws Exception {
        Robolectric.buildActivity(AppCompatActivity.class).setup();
        File a = new File(storage, "src/A");
        write(new File(a, "x.txt"), "new x");
        write(new File(a, "y.txt"), "new y");
        File dest = new File(storage, "dest");
        write(new File(dest, "A/x.txt"), "old x");
        write(new File(dest, "A/y.txt"), "old y");

        paste(1, dest, a);
        answer(buttons);
        return new File(dest, "A");
    }

    @Test
    public void conflictOverwrite() throws Exception {
        // Three dialogs come up: one for the folder A that already exists in dest, then one for
        // each clashing file. OVERWRITE on the folder copies into the existing dest/A.
        File target = conflict(OVERWRITE, OVERWRITE, OVERWRITE);
        assertEquals("new x", read(new File(target, "x.txt")));
        assertEquals("new y", read(new File(target, "y.txt")));
    }

    @Test
    public void conflictRenameForAll() throws Exception {
        // The folder is overwritten first. Then one RENAME with the box checked covers both files,
        // so x.txt arrives as x(1).txt and y.txt as y(1).txt, and only two dialogs are answered.
        File target = conflict(OVERWRITE, -RENAME);
        assertEquals("old x", read(new File(target, "x.txt")));
        assertEquals("new x", read(new File(target, "x(1).txt")));
        assertEquals("new y", read(new File(target, "y(1).txt")));
    }

    @Test
    public void conflictSkip() throws Exception {
        File target = conflict(OVERWRITE, SKIP, SKIP);
        assertEquals("old x", read(new File(target, "x.txt")));
        assertEquals("old y", read(new File(target, "y.txt")));
        // The sorted listing shows that skipped files leave no partial or renamed copies in
        // dest/A.
        String[] names = target.list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"x.txt", "y.txt"}, names);
    }

    @Test
    public void skippedFolderLeavesSiblingWithLongerName() throws Exception {
        Robolectric.buildActivity(AppCompatActivity.class).setup();
        File a = write(new File(storage, "src/A/x.txt"), "new x").getParentFile();
        File ab = write(new File(storage, "src/AB/y.txt"), "y").getParentFile();
        File dest = new File(storage, "dest");
        write(new File(dest, "A/x.txt"), "old x");

        // Only A clashes, so a single SKIP answers the only dialog.
        paste(1, dest, a, ab);
        answer(SKIP);

        assertEquals("old x", read(new File(dest, "A/x.txt")));
        assertEquals("y", read(new File(dest, "AB/y.txt")));
    }

    @Test
    public void renamedSubfolderKeepsItsContents() throws Exception {
        Robolectric.buildActivity(AppCompatActivity.class).setup();
        File a = new File(storage, "src/A");
        write(new File(a, "sub/x.txt"), "new x");
        File dest = new File(storage, "dest");
        write(new File(dest, "A/sub/y.txt"), "old y");

        paste(1, dest, a);
        // while A waits on its conflict, the notification counts A, sub and x.txt
        waitFor(true);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals("0/3", shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // OVERWRITE copies into dest/A. RENAME on the clashing sub then copies it as sub(1) with
        // x.txt inside, and the old sub keeps only y.txt.
        answer(OVERWRITE, RENAME);

        assertEquals("new x", read(new File(dest, "A/sub(1)/x.txt")));
        assertEquals("old y", read(new File(dest, "A/sub/y.txt")));
        assertFalse(new File(dest, "A/sub/x.txt").exists());
    }

    @Test
    public void renameTakesTheNextFreeNumber() throws Exception {
        Robolectric.buildActivity(AppCompatActivity.class).setup();
        // The source name already ends in (1), and the dotted name has nothing before its dot.
        File numbered = write(new File(storage, "src/a(1).txt"), "new a");
        File dotted = write(new File(storage, "src/.bashrc"), "new rc");
        File dest = new File(storage, "dest");
        write(new File(dest, "a(1).txt"), "old a");
        write(new File(dest, ".bashrc"), "old rc");

        paste(1, dest, numbered, dotted);
        // One RENAME with the box checked covers both clashes.
        answer(-RENAME);

        // The next free number is used: a(1).txt becomes a(2).txt, not a(1)(1).txt.
        assertEquals("new a", read(new File(dest, "a(2).txt")));
        // A name whose only dot is its first character gets the number at the end: .bashrc(1).
        assertEquals("new rc", read(new File(dest, ".bashrc(1)")));
        assertEquals("old a", read(new File(dest, "a(1).txt")));
    }
}
