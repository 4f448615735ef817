/*
 * Keeps the user's favorite files in the SQLite table my_favorite_table and mirrors its rows in an
 * in-memory list. Each write gets a helper from ManagerDbHelper.create() and runs one insert,
 * update or delete inside a transaction. It then ends the transaction and closes the database. Any
 * Exception is printed and swallowed, so callers never see a failed write. After most writes,
 * loadFavorites re-reads the whole table into the cached list, and getCachedFavoriteTime answers
 * from that list alone. addFavorite and most removals also post a REFRESH FileOperation on
 * EventBus naming the parent folder of the affected path.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import filemanger.manager.iostudio.manager.bean.PathInfo;
import filemanger.manager.iostudio.manager.bean.TabInfo;
import filemanger.manager.iostudio.manager.utils.SpUtils;
import filemanger.manager.iostudio.manager.utils.StreamUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FavoriteDb {
    /**
     * Snapshot of the table from the last loadFavorites call, newest first. It is null until the
     * first load, and each load swaps in a new list rather than editing the old one.
     */
    private List<PathInfo> favorites;

    /**
     * Holder idiom: the JVM builds the single instance the first time getInstance touches this
     * class, and class-initialization locking makes that thread-safe.
     */
    static class SingletonHolder {
        private static final FavoriteDb instance = new FavoriteDb();
    }

    public static FavoriteDb getInstance() {
        return SingletonHolder.instance;
    }

    private FavoriteDb() {
    }

    /**
     * Records path as a favorite of the given media type, stamped with the current time. If
     * insertOrThrow throws, the transaction is never marked successful, so endTransaction rolls it
     * back. The method still goes on to the first-favorite step, the cache reload and the refresh
     * event.
     */
    public void addFavorite(String path, boolean isDirectory, int type) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        ManagerDbHelper fmDBHelper = ManagerDbHelper.create();
        SQLiteDatabase database = null;
        try {
            try {
                database = fmDBHelper.getWritableDatabase();
                database.beginTransaction();
                ContentValues value = new ContentValues();
                value.put("path", path);
                value.put("favor_time", System.currentTimeMillis());
                value.put("is_dir", isDirectory);
                value.put("media_type", type);
                database.insertOrThrow("my_favorite_table", null, value);
                database.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Throwable th) {
            if (database != null) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                StreamUtils.closeQuietly(database);
            }
            throw th;
        }
        // On the normal path, ending the transaction commits only if setTransactionSuccessful ran;
        // otherwise it rolls back.
        if (database != null) {
            if (database.inTransaction()) {
                database.endTransaction();
            }
            StreamUtils.closeQuietly(database);
        }
        // Runs only for the first favorite ever added, since the flag defaults to true when unset.
        // It turns the flag off, marks the favorite tab as new and adds tab 14; later adds skip
        // this.
        if (SpUtils.getBoolean2("is_first_favorite", true)) {
            SpUtils.putBoolean2("is_first_favorite", false);
            SpUtils.putBoolean2("tab_info_favorite_new", true);
            TabInfo.addTab(14);
        }
        // The cache is reloaded before the event is posted. A path with no parent, such as "/" or
        // a bare name like "a.txt", posts no event.
        loadFavorites();
        File file = new File(path);
        if (file.getParentFile() != null) {
            FileOperation refreshEvent = new FileOperation();
            refreshEvent.operation = FileOperation.OperationType.REFRESH;
            refreshEvent.path = file.getParent();
            EventBus.getDefault().post(refreshEvent);
        }
    }

    /**
     * Reads every row, newest first, into a new list, stores it as the cache and returns that same
     * list. If the query fails, the rows read so far (possibly none) still replace the cache.
     */
    public List<PathInfo> loadFavorites() {
        List<PathInfo> files = new ArrayList<>();
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            try {
                database = dbHelper.getReadableDatabase();
                cursor = database.query("my_favorite_table", new String[]{"path", "favor_time", "is_dir", "media_type"}, null, null, null, null, "favor_time DESC");
                while (cursor != null && cursor.moveToNext()) {
                    // The name checks only confirm that each column exists. The getters then use
                    // positions 0 to 3, which match the order of the projection above.
                    if (cursor.getColumnIndex("favor_time") != -1 && cursor.getColumnIndex("path") != -1 && cursor.getColumnIndex("is_dir") != -1 && cursor.getColumnIndex("media_type") != -1) {
                        // SQLite stores the boolean as an integer, so only 1 counts as a
                        // directory.
                        PathInfo pathInfo = new PathInfo(cursor.getString(0), cursor.getLong(1), 1 == cursor.getInt(2), cursor.getInt(3));
                        files.add(pathInfo);
                    }
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
            StreamUtils.closeQuietly(database);
            StreamUtils.closeQuietly(cursor);
            this.favorites = files;
            return files;
        } catch (Throwable th) {
            StreamUtils.closeQuietly(database);
            StreamUtils.closeQuietly(cursor);
            throw th;
        }
    }

    /**
     * Reads favor_time straight from the database for the row matching both path and media type.
     * It returns 0 for an empty path, no match, a non-positive stored time or a query error, and
     * never touches the cache.
     */
    public long getFavoriteTime(String path, int type) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        long time = 0;
        try {
            try {
                database = dbHelper.getReadableDatabase();
                cursor = database.query("my_favorite_table", new String[]{"favor_time"}, "path = ? and media_type = ?", new String[]{path, String.valueOf(type)}, null, null, null);
                // first positive time wins
                while (cursor != null && cursor.moveToNext()) {
                    if (cursor.getColumnIndex("favor_time") != -1 && cursor.getLong(0) > 0) {
                        time = cursor.getLong(0);
                        break;
                    }
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
            StreamUtils.closeQuietly(database);
            StreamUtils.closeQuietly(cursor);
            return time;
        } catch (Throwable th) {
            StreamUtils.closeQuietly(database);
            StreamUtils.closeQuietly(cursor);
            throw th;
        }
    }

    /**
     * Does the same lookup as getFavoriteTime against the cached list, with no database access. It
     * returns 0 when the cache is null or empty (for example before any load) or when no entry
     * matches both path and type exactly.
     */
    public long getCachedFavoriteTime(String path, int type) {
        List<PathInfo> favorites = this.favorites;
        if (favorites != null && favorites.size() > 0) {
            // Iterates over a copy of the list, so changes to that list during the loop cannot
            // disturb the iteration.
            for (PathInfo pathInfo : new ArrayList<>(favorites)) {
                if (TextUtils.equals(pathInfo.getPath(), path) && type == pathInfo.getType()) {
                    return pathInfo.getFavoriteTime();
                }
            }
        }
        return 0;
    }

    /**
     * Points every row whose path equals oldPath at newPath, whatever its media type. Rows for
     * files under a renamed folder keep their old paths, because only exact matches are updated.
     * The cache is reloaded, but no refresh event is posted.
     */
    public void renameFavorite(String oldPath, String newPath) {
        if (!TextUtils.isEmpty(oldPath) && !TextUtils.isEmpty(newPath)) {
            ManagerDbHelper dbHelper = ManagerDbHelper.create();
            SQLiteDatabase database = null;
            try {
                try {
                    database = dbHelper.getWritableDatabase();
                    database.beginTransaction();
                    ContentValues values = new ContentValues();
                    values.put("path", newPath);
                    database.update("my_favorite_table", values, "path = ?", new String[]{oldPath});
                    database.setTransactionSuccessful();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Throwable th) {
                if (database != null) {
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }
                    StreamUtils.closeQuietly(database);
                }
                throw th;
            }
            if (database != null) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                StreamUtils.closeQuietly(database);
            }
            loadFavorites();
        }
    }

    /**
     * Deletes the rows matching both the item's path and its media type. It neither reloads the
     * cache nor posts an event, so the batch callers do both once at the end.
     */
    public void removeFavorite(PathInfo mediaFile) {
        if (mediaFile == null) {
            return;
        }
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            database.delete("my_favorite_table", "path = ? AND media_type = ?", new String[]{mediaFile.getPath(), String.valueOf(mediaFile.getType())});
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable th) {
            if (database != null) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                StreamUtils.closeQuietly(database);
            }
            throw th;
        }
        if (database == null) {
            return;
        }
        if (database.inTransaction()) {
            database.endTransaction();
        }
        StreamUtils.closeQuietly(database);
    }

    /**
     * Single-item removal by path and type, followed by a cache reload and a REFRESH of the parent
     * folder. For example, "/sdcard/Music/a.mp3" refreshes "/sdcard/Music".
     */
    public void removeFavoriteEntry(String filePath, int type) {
        PathInfo mediaFile = new PathInfo(filePath, type);
        removeFavorite(mediaFile);
        loadFavorites();
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            FileOperation refreshEvent = new FileOperation();
            refreshEvent.operation = FileOperation.OperationType.REFRESH;
            refreshEvent.path = file.getParent();
            EventBus.getDefault().post(refreshEvent);
        }
    }

    /**
     * Deletes every row for the path, regardless of media type. Passing false for rsPropChanged
     * skips the reload and the event, which lets removeFavorites do both once for the whole batch.
     */
    public void removeFavoriteByPath(String path, boolean rsPropChanged) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase database = null;
        try {
            try {
                database = dbHelper.getWritableDatabase();
                database.beginTransaction();
                database.delete("my_favorite_table", "path = ?", new String[]{path});
                database.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Throwable th) {
            if (database != null) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                StreamUtils.closeQuietly(database);
            }
            throw th;
        }
        if (database != null) {
            if (database.inTransaction()) {
                database.endTransaction();
            }
            StreamUtils.closeQuietly(database);
        }
        if (rsPropChanged) {
            loadFavorites();
            File file = new File(path);
            if (file.getParentFile() != null) {
                FileOperation refreshEvent = new FileOperation();
                refreshEvent.operation = FileOperation.OperationType.REFRESH;
                refreshEvent.path = file.getParent();
                EventBus.getDefault().post(refreshEvent);
            }
        }
    }

    /**
     * Removes each path, then reloads once and refreshes only the parent of the first path. For
     * ["/a/x", "/b/y"], only "/a" is refreshed.
     */
    public void removeFavorites(List<String> paths) {
        if (paths == null) {
            return;
        }
        if (paths.size() == 0) {
            return;
        }
        for (String favoritePath : paths) {
            removeFavoriteByPath(favoritePath, false);
        }
        loadFavorites();
        File file = new File(paths.get(0));
        if (file.getParentFile() != null) {
            FileOperation refreshEvent = new FileOperation();
            refreshEvent.operation = FileOperation.OperationType.REFRESH;
            refreshEvent.path = file.getParent();
            EventBus.getDefault().post(refreshEvent);
        }
    }

    /**
     * Batch form of removeFavorite, with the same single reload and a single refresh of the first
     * item's parent.
     */
    public void removeFavoriteItems(List<PathInfo> items) {
        if (items == null) {
            return;
        }
        if (items.size() == 0) {
            return;
        }
        for (PathInfo favoriteItem : items) {
            removeFavorite(favoriteItem);
        }
        loadFavorites();
        File file = new File(items.get(0).getPath());
        if (file.getParentFile() != null) {
            FileOperation refreshEvent = new FileOperation();
            refreshEvent.operation = FileOperation.OperationType.REFRESH;
            refreshEvent.path = file.getParent();
            EventBus.getDefault().post(refreshEvent);
        }
    }

    /**
     * Queries the database on every call, and as a side effect replaces the cached list.
     */
    public boolean hasFavorites() {
        return !loadFavorites().isEmpty();
    }
}
