/*
 * Records which file paths are pinned, and when, in pin_to_top_table. Whenever a pin is added or
 * removed, it posts a REFRESH FileOperation on the EventBus for the parent folder. isPinned
 * answers from an in-memory map that loadPinTimes fills, so it returns false for every path until
 * loadPinTimes has run and sees no later changes until it runs again. getPinTime instead queries
 * the table directly. All access goes through the single instance from getInstance.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import filemanger.manager.iostudio.manager.utils.StreamUtils;

/**
 * 置顶文件DAO
 */
public class PinToTopDao {

    //保存的置顶Path时间记录
    private Map<String, Long> pinTimes;

    /**
     * The holder class is initialized on the first call, so the instance is created lazily and the
     * JVM guarantees it is created only once.
     */
    public static PinToTopDao getInstance() {
        return SingletonHolder.instance;
    }

    private PinToTopDao() {
    }

    public void pin(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("path", path);
            values.put("pin_time", System.currentTimeMillis());
            // insertOrThrow throws on failure, which skips the event and leaves the transaction
            // uncommitted. Nothing stops a second pin of the same path from adding another row.
            db.insertOrThrow("pin_to_top_table", null, values);
            db.setTransactionSuccessful();
            File pathFile = new File(path);
            // A path without a parent, such as "/" or a bare name like "a.txt", posts no event.
            if (pathFile.getParentFile() != null) {
                FileOperation refreshEvent = new FileOperation();
                refreshEvent.operation = FileOperation.OperationType.REFRESH;
                refreshEvent.path = pathFile.getParent();
                EventBus.getDefault().post(refreshEvent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                StreamUtils.closeQuietly(db);
            }
        }
    }

    public Map<String, Long> loadPinTimes() {
        Map<String, Long> map = new HashMap<>();
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.query("pin_to_top_table", new String[]{"path", "pin_time"}, null, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                // Values are read by positions 0 and 1, which match the order of the projection.
                // If a path has several rows, the last row read wins.
                if (cursor.getColumnIndex("pin_time") != -1 && cursor.getColumnIndex("path") != -1) {
                    map.put(cursor.getString(0), cursor.getLong(1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(db);
            StreamUtils.closeQuietly(cursor);
        }
        // Replaces the cache that isPinned uses. The same map object is returned, so a caller that
        // changes it also changes what isPinned sees.
        pinTimes = map;
        return map;
    }

    /**
     * 是否置顶
     */
    public boolean isPinned(String path) {
        // A missing entry or a stored time of zero or less counts as not pinned.
        return pinTimes != null && pinTimes.get(path) != null && pinTimes.get(path) > 0L;
    }

    /**
     * 获取置顶时间，不为0 就是置顶文件
     */
    public long getPinTime(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        long pinTime = 0;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.query("pin_to_top_table", new String[]{"pin_time"}, "path = ?", new String[]{path}, null, null, null);
            // Returns the first positive pin_time among the path's rows. For rows with times 0 and
            // 500, the first is passed over and 500 is returned. The result is 0 when no row
            // qualifies, the path is empty, or the query fails.
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getColumnIndex("pin_time") != -1 && cursor.getLong(0) > 0L) {
                    pinTime = cursor.getLong(0);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(db);
            StreamUtils.closeQuietly(cursor);
        }
        return pinTime;
    }

    public void updatePath(String fromPath, String toPath) {
        if (TextUtils.isEmpty(fromPath) || TextUtils.isEmpty(toPath)) {
            return;
        }
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("path", toPath);
            // Every row with fromPath is renamed and no event is posted. The isPinned cache keeps
            // the old path until loadPinTimes runs again.
            db.update("pin_to_top_table", values, "path = ?", new String[]{fromPath});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                StreamUtils.closeQuietly(db);
            }
        }
    }

    public void unpin(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            // Deletes every row for the path, so a path pinned twice is fully unpinned in one
            // call.
            db.delete("pin_to_top_table", "path = ?", new String[]{path});
            db.setTransactionSuccessful();
            File pathFile = new File(path);
            if (pathFile.getParentFile() != null) {
                FileOperation refreshEvent = new FileOperation();
                refreshEvent.operation = FileOperation.OperationType.REFRESH;
                refreshEvent.path = pathFile.getParent();
                EventBus.getDefault().post(refreshEvent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                StreamUtils.closeQuietly(db);
            }
        }
    }

    static class SingletonHolder {
        private static final PinToTopDao instance = new PinToTopDao();
    }
}
