/*
 * Checks the stores behind the hidden list, favourites and pins, both through their own APIs and
 * by reading manager_db.db tables directly. Hiding is checked in three places: its hide_file_table
 * row, a .nomedia file in the folder, and a StringListModel event on EventBus that the test
 * collects while registered. One test starts from a database left at version 2 to check that the
 * path tables still get created, and another renames a folder through FileMoveTask and checks that
 * its favourite and pin follow the new path.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestStorage.write;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.bean.PathInfo;
import filemanger.manager.iostudio.manager.bean.TabInfo;

/**
 * The hidden list, favourites and pins as manager_db.db stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredListsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File storage;
    /**
     * Collects the events hideFiles posts, which arrive because setUp registers this instance.
     */
    private final List<StringListModel> hideEvents = new ArrayList<>();

    @Subscribe
    public void onHidden(StringListModel event) {
        hideEvents.add(event);
    }

    @Before
    public void setUp() {
        storage = TestStorage.internal(tmp);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads the path column of every row in a table through a new helper's readable database, in
     * whatever order the query gives, since no ORDER BY is set. The cursor is closed by
     * try-with-resources before the database is closed.
     */
    private static List<String> rows(String table) {
        List<String> paths = new ArrayList<>();
        SQLiteDatabase db = ManagerDbHelper.create().getReadableDatabase();
        try (Cursor c = db.query(table, new String[]{"path"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }
        db.close();
        return paths;
    }

    @Test
    public void hideAndUnhideFolder() throws Exception {
        File dir = new File(storage, "Private");
        write(new File(dir, "note.txt"), "n");

        HideFileDb.getInstance().hideFiles(Collections.singletonList(dir.getAbsolutePath()));

        // Exactly one row, holding the folder path.
        assertEquals(Collections.singletonList(dir.getAbsolutePath()), rows("hide_file_table"));
        assertTrue(new File(dir, ".nomedia").exists());
        // A file inside counts as hidden though only its folder was stored.
        assertTrue(HideFileDb.getInstance().isHidden(new File(dir, "note.txt").getAbsolutePath()));
        // The first event carries the list of hidden paths.
        assertEquals(Collections.singletonList(dir.getAbsolutePath()), hideEvents.get(0).values);

        HideFileDb.getInstance().unhideAll(Collections.singletonList(dir.getAbsolutePath()));

        assertTrue(rows("hide_file_table").isEmpty());
        assertFalse(new File(dir, ".nomedia").exists());
        assertFalse(HideFileDb.getInstance().isHidden(dir.getAbsolutePath()));
        // Unhiding removes only the row and the marker; the folder's content stays.
        assertTrue(new File(dir, "note.txt").exists());
    }

    @Test
    public void hiddenPathCoversItsTreeOnly() throws Exception {
        File dir = new File(storage, "Down");
        dir.mkdirs();
        HideFileDb.getInstance().hideFiles(Collections.singletonList(dir.getAbsolutePath()));

        assertTrue(HideFileDb.getInstance().isHiddenPath(dir.getAbsolutePath(), false));
        assertTrue(HideFileDb.getInstance().isHiddenPath(dir.getAbsolutePath() + "/a/b.txt", false));
        // ".../Down" plus "load" gives ".../Download", which starts with the hidden path but is
        // not inside it, so the match has to stop at a path separator.
        assertFalse(HideFileDb.getInstance().isHiddenPath(dir.getAbsolutePath() + "load", false));
        // With true as the second argument, a path below the hidden folder reports false.
        assertFalse(HideFileDb.getInstance().isHiddenPath(dir.getAbsolutePath() + "/a", true));
    }

    @Test
    public void databaseOfAnOlderVersionGetsThePathTables() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Deletes any database first, then creates an empty file marked version 2, so the helper
        // opens a database older than its own.
        app.deleteDatabase("manager_db.db");
        File path = app.getDatabasePath("manager_db.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.setVersion(2);
        old.close();
        File video = write(new File(storage, "Movies/v.mp4"), "v");

        // This write can only land if opening the version-2 file created video_path_table.
        new VideoPathStore().replaceAll(Collections.singletonList(new FileEntry(new JavaFileEntry(video))));

        assertEquals(Collections.singletonList(video.getAbsolutePath()), rows("video_path_table"));
    }

    @Test
    public void renameKeepsFavouriteAndPin() throws Exception {
        // Tabs 1, 2 and 3 are saved first, so id 14 among the loaded ids shows that adding a
        // favourite put it there.
        TabInfo.saveTabs(TabInfo.createTabs(new ArrayList<>(java.util.Arrays.asList(1, 2, 3))));
        File dir = new File(storage, "Work");
        dir.mkdirs();
        FavoriteDb.getInstance().addFavorite(dir.getAbsolutePath(), true, 0);
        PinToTopDao.getInstance().pin(dir.getAbsolutePath());
        PinToTopDao.getInstance().loadPinTimes();
        assertTrue(FavoriteDb.getInstance().hasFavorites());
        assertTrue(TabInfo.loadTabIds().contains(14));

        File renamed = new File(storage, "Job");
        List<FileEntry2> moved = new ArrayList<>();
        // onMoved gives the new entry, and the wait ends on the first move reported.
        FileMoveTask task = new FileMoveTask();
        task.setListener(new MoveListener() {
            @Override
            public void onMoved(FileEntry2 oldPath, FileEntry2 newPath) {
                moved.add(newPath);
            }

            @Override
            public void onMoveResult(FileEntry2 oldPath, FileEntry2 newPath, int fail) {
            }
        });
        // Moving Work to Job in the same folder is a rename.
        task.execute(new JavaFileEntry(dir), new JavaFileEntry(renamed));
        TestStorage.waitUntil(() -> !moved.isEmpty());

        assertTrue(renamed.isDirectory());
        assertFalse(dir.exists());
        List<PathInfo> favourites = FavoriteDb.getInstance().loadFavorites();
        assertEquals(1, favourites.size());
        assertEquals(renamed.getAbsolutePath(), favourites.get(0).getPath());
        // The new path has a pin time above 0, and the old path's 0 shows it is no longer pinned.
        assertTrue(PinToTopDao.getInstance().getPinTime(renamed.getAbsolutePath()) > 0);
        assertEquals(0, PinToTopDao.getInstance().getPinTime(dir.getAbsolutePath()));
    }
}
