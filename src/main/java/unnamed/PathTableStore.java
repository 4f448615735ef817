/*
 * Keeps a whole list of file paths in one table, which the subclass chooses through getTableName.
 * Saving replaces the table's contents wholesale, and loading rebuilds FileEntry objects from the
 * stored paths. Each operation opens its own helper and database and closes it before returning,
 * and errors are printed rather than thrown.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.utils.StreamUtils;

public abstract class PathTableStore {

    /**
     * (每次清除之前保存的path)把文件写入数据库
     */
    public void replaceAll(List<FileEntry> files) {
        if (files == null) {
            return;
        }

        ManagerDbHelper dbHelper = ManagerDbHelper.create();

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            // The table is cleared and refilled inside one transaction. If a step fails part way,
            // endTransaction runs without setTransactionSuccessful and rolls back, so the previous
            // rows stay intact. An empty list just empties the table.
            db.delete(getTableName(), null, null);

            // Duplicate entries in the list become duplicate rows.
            for (FileEntry file : files) {
                ContentValues values = new ContentValues();
                values.put("path", file.source.getAbsolutePath());
                db.insert(getTableName(), null, values);
            }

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

    /**
     * 把数据库中的文件加载出来，返回
     */
    public List<FileEntry> loadAll() {
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        List<FileEntry> files = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            // Cursor 是向客户端返回的数据库查询出来的数据集
            cursor = db.query(getTableName(), new String[]{"path"}, null, null, null, null, null);
            // If the query fails, the list collected so far is returned, and it may be empty. Rows
            // whose path is null are skipped.
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path == null) {
                    continue;
                }
                // Each stored path is wrapped in a JavaFileEntry and then a FileEntry, without
                // checking that the file still exists.
                files.add(new FileEntry(new JavaFileEntry(path)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            StreamUtils.closeQuietly(db);
        }
        return files;
    }

    protected abstract String getTableName();
}
