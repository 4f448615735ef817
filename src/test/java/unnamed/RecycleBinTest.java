/*
 * Exercises RecycleBin together with RestoreTask and DeleteTask on a temporary internal-storage
 * folder from TestStorage. Files are moved to the bin, found there again by plain name through
 * listRecycledFiles, mapped back with toOriginalPath and restored in a chosen mode. The tests then
 * read the disk to see which contents ended where and which copies remain. The tasks report
 * through callbacks, and the tests poll those with waitUntil.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestStorage.read;
import static unnamed.TestStorage.write;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import filemanger.manager.iostudio.manager.utils.StorageFiles;

/**
 * Delete to the bin, restore from it and delete for good, on files of internal storage.
 */
@RunWith(RobolectricTestRunner.class)
public class RecycleBinTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set per test, since TemporaryFolder gives each test a new root.
     */
    private File storage;

    @Before
    public void setUp() {
        storage = TestStorage.internal(tmp);
    }

    /**
     * Restores one bin file: the item's value is the bin path, its name is the decoded original
     * path, and mode goes straight to setMode. It returns the failed count from onFinished; -1
     * means no report yet, so the wait also ends on a count of 0. onConflict does nothing, so the
     * mode alone decides what happens on a clash.
     */
    private static int restore(File binFile, int mode) throws Exception {
        RestoreTask task = new RestoreTask();
        task.setMode(mode);
        NamedValue item = new NamedValue();
        item.setValue(binFile.getAbsolutePath());
        item.setName(RecycleBin.getInstance().toOriginalPath(binFile.getAbsolutePath()));
        task.getItems().add(item);
        AtomicInteger failed = new AtomicInteger(-1);
        task.setCallback(new RestoreTask.RestoreCallback() {
            @Override
            public void onFinished(RestoreTask t, int failedCount) {
                failed.set(failedCount);
            }

            @Override
            public void onConflict(RestoreTask t, String name) {
            }
        });
        task.start();
        TestStorage.waitUntil(() -> failed.get() >= 0);
        return failed.get();
    }

    /**
     * Returns the first listed bin entry with this plain name, or null; with two entries of the
     * same name the pick depends on listing order.
     */
    private static File inBin(String name) {
        for (File f : RecycleBin.getInstance().listRecycledFiles()) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void binAndRestoreEachItemAlone() throws Exception {
        File a = write(new File(storage, "docs/a.txt"), "alpha");
        File b = write(new File(storage, "docs/sub/b.txt"), "beta");

        assertTrue(RecycleBin.getInstance().isRecyclable(Arrays.asList(a, b)));
        assertTrue(RecycleBin.getInstance().moveToBin(Arrays.asList(a, b)));
        assertFalse(a.exists());
        assertFalse(b.exists());

        // The bin keeps the file name, so the entry is found by "a.txt", and its path must decode
        // back to the original.
        File binA = inBin("a.txt");
        assertEquals(a.getAbsolutePath(), RecycleBin.getInstance().toOriginalPath(binA.getAbsolutePath()));
        assertEquals(0, restore(binA, 0));
        assertEquals("alpha", read(a));

        // Restoring a.txt removed its own bin folder only.
        File binB = inBin("b.txt");
        assertEquals(0, restore(binB, 0));
        assertEquals("beta", read(b));
        // Each restore removes its bin copy, so after both neither bin path exists.
        assertFalse(binA.exists() || binB.exists());
    }

    @Test
    public void restoreOntoExistingFileTakesFreeName() throws Exception {
        File a = write(new File(storage, "a.txt"), "old");
        RecycleBin.getInstance().moveToBin(new ArrayList<>(Arrays.asList(a)));
        // A new a.txt now sits on the original path, so restoring the old one clashes with it.
        write(a, "new");

        // In mode 2 the restored file takes the next free name, a(1).txt, and the new a.txt keeps
        // "new".
        assertEquals(0, restore(inBin("a.txt"), 2));
        assertEquals("new", read(a));
        assertEquals("old", read(new File(storage, "a(1).txt")));
    }

    @Test
    public void overwriteRestoreOntoFolderKeepsTheBinFile() throws Exception {
        File a = write(new File(storage, "a.txt"), "old");
        RecycleBin.getInstance().moveToBin(new ArrayList<>(Arrays.asList(a)));
        // Writing inner.txt under a turns a into a folder where the binned file used to be.
        write(new File(a, "inner.txt"), "inner");
        File binA = inBin("a.txt");

        // In mode 3, the overwrite case this test names, the restore onto a folder fails once, so
        // the count is 1, the bin copy still holds "old" and the folder is left as it was.
        assertEquals(1, restore(binA, 3));
        assertEquals("old", read(binA));
        assertEquals("inner", read(new File(a, "inner.txt")));
    }

    @Test
    public void binNamesDecodeToTheOriginalPath() {
        String bin = StorageFiles.getRecycleBinDirectory().getAbsolutePath();
        // A bin path is the bin root, one numeric folder, then the original path with
        // IN_MANAGER_RECYCLE_TAG before the file name; decoding drops the root, that folder and
        // the tag, so ".../1702900000000/storage/x/Music/IN_MANAGER_RECYCLE_TAG/song.mp3" gives
        // "/storage/x/Music/song.mp3".
        assertEquals("/storage/x/Music/song.mp3",
                RecycleBin.getInstance().toOriginalPath(bin + "/1702900000000/storage/x/Music/IN_MANAGER_RECYCLE_TAG/song.mp3"));
        // A file already inside the bin is not recyclable.
        assertFalse(RecycleBin.getInstance().isRecyclable(Arrays.asList(new File(bin, "1702900000000/x"))));
    }

    @Test
    public void deleteForGood() throws Exception {
        File dir = new File(storage, "gone");
        write(new File(dir, "in/c.txt"), "c");
        // Only onDeleteComplete is recorded, and the test waits until it has delivered entries.
        List<FileEntry2> done = new ArrayList<>();
        DeleteTask task = new DeleteTask();
        task.setListener(new DeleteListener() {
            @Override
            public void onDeleteStart(List<FileEntry2> fileEntries) {
            }

            @Override
            public void onDeleteError(List<FileEntry2> successItems, List<FileEntry2> failedItems, int error) {
            }

            @Override
            public void onItemDeleted(FileEntry2 fileEntry) {
            }

            @Override
            public void onDeleteComplete(List<FileEntry2> fileEntries) {
                done.addAll(fileEntries);
            }
        });
        // A folder holding a nested file is passed with null as the second argument; deleting for
        // good removes the whole tree rather than binning it.
        task.execute(new ArrayList<>(Arrays.asList(new JavaFileEntry(dir))), null);
        TestStorage.waitUntil(() -> !done.isEmpty());
        assertFalse(dir.exists());
    }
}
