/*
 * Records hidden files and folders in the SQLite table hide_file_table and keeps a cached list of
 * their paths for lookups. Hiding a folder also drops a .nomedia file into it, and unhiding
 * removes it again. The batch methods hideFiles and unhideAll wrap the per-path writes: each
 * reloads the cache once, passes the affected paths to MediaScanUtils and posts EventBus events.
 * isHidden and isHiddenPath read only the cache, so they return false until some load has run.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import filemanger.manager.iostudio.manager.utils.DocumentUriHelper;
import filemanger.manager.iostudio.manager.utils.MediaScanUtils;
import filemanger.manager.iostudio.manager.utils.StreamUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HideFileDb {
    /**
     * Paths from the last loadHidden, newest first. It is null before the first load and is
     * replaced, not edited, on each reload.
     */
    private ArrayList<String> hiddenPaths;

    static class SingletonHolder {
        private static final HideFileDb instance = new HideFileDb();
    }

    public static HideFileDb getInstance() {
        return SingletonHolder.instance;
    }

    private HideFileDb() {
    }

    /**
     * Inserts the row, then for folders creates <folder>/.nomedia. Both "/sdcard/Pics" and
     * "/sdcard/Pics/" give "/sdcard/Pics/.nomedia". The file step runs even if the insert failed,
     * and this method does not reload the cache.
     */
    public void addHidden(String path, boolean isDir) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        ManagerDbHelper fmDBHelper = ManagerDbHelper.create();
        SQLiteDatabase database = null;
        try {
            database = fmDBHelper.getWritableDatabase();
            database.beginTransaction();
            ContentValues value = new ContentValues();
            value.put("path", path);
            value.put("hide_time", System.currentTimeMillis());
            value.put("is_dir", isDir);
            database.insertOrThrow("hide_file_table", null, value);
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
        if (database != null) {
            if (database.inTransaction()) {
                database.endTransaction();
            }
            StreamUtils.closeQuietly(database);
        }
        if (isDir) {
            // keep media scanners out of the hidden folder
            JavaFileEntry file = new JavaFileEntry(path);
            String dirPath = file.getAbsolutePath();
            if (dirPath != null && !dirPath.endsWith("/")) {
                dirPath = dirPath + "/";
            }
            file = new JavaFileEntry(dirPath + ".nomedia");
            if (!file.exists()) {
                try {
                    // When the plain create returns false, the code falls back to
                    // DocumentUriHelper.getOrCreateDocumentUri for the same file.
                    if (!file.createNewFile((String) null)) {
                        DocumentUriHelper.getOrCreateDocumentUri(file.getFile(), true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Analytics.logEvent("UnknownException", "HideDb: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Records each path as hidden and queues it for a media rescan. For folders it also queues
     * their direct children, but not deeper levels. Afterwards it reloads the cache once and
     * refreshes only the parent of the first path. It then evicts the entries from FileListCache
     * and posts a StringListModel carrying a copy of the paths.
     */
    public void hideFiles(List<String> paths) {
        if (paths != null && paths.size() > 0) {
            List<FileEntry2> fileList = new ArrayList<>();
            List<String> pathList = new ArrayList<>();
            for (String path : paths) {
                JavaFileEntry file = new JavaFileEntry(path);
                fileList.add(file);
                boolean isDir = file.isDirectory2();
                addHidden(path, isDir);
                if (isDir) {
                    FileEntry2[] fileArr = file.listFiles();
                    int length;
                    int i = 0;
                    if (fileArr != null) {
                        for (length = fileArr.length; i < length; ++i) {
                            pathList.add(fileArr[i].getAbsolutePath());
                        }
                    }
                }
                pathList.add(path);
            }
            loadHidden();
            MediaScanUtils.scanFiles(pathList);
            File file2 = new File(paths.get(0));
            if (file2.getParentFile() != null) {
                FileOperation refreshEvent = new FileOperation();
                refreshEvent.operation = FileOperation.OperationType.REFRESH;
                refreshEvent.path = file2.getParent();
                EventBus.getDefault().post(refreshEvent);
            }
            FileListCache.getInstance().evictFiles(fileList);
            StringListModel hideEvent = new StringListModel();
            hideEvent.values = new ArrayList<>();
            hideEvent.values.addAll(paths);
            EventBus.getDefault().post(hideEvent);
        }
    }

    /**
     * Reads every stored path, newest first, into a new list that becomes the cache. A failed
     * query still replaces the cache with whatever was read before the failure.
     */
    public ArrayList<String> loadHidden() {
        ArrayList<String> files = new ArrayList<>();
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            try {
                database = dbHelper.getReadableDatabase();
                cursor = database.query("hide_file_table", new String[]{"path", "is_dir", "hide_time"}, null, null, null, null, "hide_time DESC");
                while (cursor != null && cursor.moveToNext()) {
                    if (cursor.getColumnIndex("path") != -1) {
                        files.add(cursor.getString(0));
                    }
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
            StreamUtils.closeQuietly(database);
            StreamUtils.closeQuietly(cursor);
            this.hiddenPaths = files;
            return files;
        } catch (Throwable th) {
            StreamUtils.closeQuietly(database);
            StreamUtils.closeQuietly(cursor);
            throw th;
        }
    }

    /**
     * Uses prefix mode, so a path counts as hidden if it or any ancestor folder is stored.
     */
    public boolean isHidden(String path) {
        return isHiddenPath(path, false);
    }

    /**
     * With checkWhole false a stored path hides itself and everything below it ("/a/b/c" when
     * "/a/b" is stored, but not "/a/bc"). A null cache or path gives false.
     */
    public boolean isHiddenPath(String path, boolean checkWhole) {
        ArrayList<String> hiddenPaths = this.hiddenPaths;
        if (hiddenPaths != null && path != null) {
            if (checkWhole) {
                // Matches the exact string only, so "/a/b/" does not match a stored "/a/b".
                return hiddenPaths.contains(path);
            }
            for (String hiddenPath : new ArrayList<>(hiddenPaths)) {
                if (path.equals(hiddenPath) || path.startsWith(hiddenPath + "/")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes the row for the exact path and, if the path is a folder, its .nomedia file. When a
     * plain delete returns false, it falls back to DocumentUriHelper.deleteFile. Rows for paths
     * under the folder are kept, and the cache is not reloaded here.
     */
    public void unhide(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            database.delete("hide_file_table", "path = ?", new String[]{path});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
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
        JavaFileEntry file = new JavaFileEntry(path);
        if (file.isDirectory2()) {
            String absolutePath = file.getAbsolutePath();
            if (absolutePath != null && !absolutePath.endsWith("/")) {
                absolutePath = absolutePath + "/";
            }
            String pathname = absolutePath + ".nomedia";
            JavaFileEntry nomediaFile = new JavaFileEntry(pathname);
            if (nomediaFile.exists()) {
                try {
                    if (!nomediaFile.delete()) {
                        DocumentUriHelper.deleteFile(nomediaFile.getFile());
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Unhides each path and calls FileListCache.invalidateMediaType for it, then reloads the cache
     * once and rescans exactly the given paths. The posted StringListModel has no values set, and
     * no REFRESH event is sent.
     */
    public void unhideAll(List<String> paths) {
        if (paths != null) {
            if (paths.size() <= 0) {
                return;
            }
            for (String str : paths) {
                unhide(str);
                FileListCache.getInstance().invalidateMediaType(str);
            }
            loadHidden();
            MediaScanUtils.scanFiles(paths);
            StringListModel hideEvent = new StringListModel();
            EventBus.getDefault().post(hideEvent);
        }
    }
}
