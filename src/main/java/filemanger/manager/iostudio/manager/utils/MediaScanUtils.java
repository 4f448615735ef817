/*
 * Informs the media store about paths that were created, changed or removed. A path with a hidden
 * segment in an unrestricted location skips the scanner; it gets a direct insert into the
 * MediaStore Files table if it exists, or a delete by path if it does not. All other paths go to
 * MediaScannerConnection in one batch, paired with a MIME type each.
 */
package filemanger.manager.iostudio.manager.utils;

import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.FileEntry2;
import unnamed.JavaFileEntry;

public class MediaScanUtils {

    public static void scanFiles(@NonNull List<String> paths) {
        scanFiles(paths.toArray(new String[0]));
    }

    public static void scanFiles(@NonNull String[] paths) {
        List<String> list = new ArrayList<>();
        for (String path : paths) {
            // Both conditions are required; a hidden path in a restricted location is still passed
            // to the scanner.
            if (CommonUtils.hasHiddenSegment(path) && DiskUtils.isUnrestrictedPath(path)) {
                updateHiddenFileIndex(path);
            } else {
                list.add(path);
            }
        }

        // When every path went to the direct index update, no scanner connection is opened.
        if (list.size() == 0) {
            return;
        }

        String[] scanPaths = new String[list.size()];
        String[] scanMimeTypes = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            scanPaths[i] = list.get(i);
            scanMimeTypes[i] = new File(list.get(i)).isDirectory() ? "*/*" : StorageFiles.getMimeType(list.get(i));
        }

        MediaScannerConnection.scanFile(MyApplication.getInstance(), scanPaths, scanMimeTypes,
                (path, uri) -> logScanResult(path, uri));
    }

    private static void logScanResult(String path, Uri uri) {
        Log.d("MediaScanUtils", "Path: " + path + "\t Uri: " + uri);
    }

    private static void updateHiddenFileIndex(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        FileEntry2 fileEntry = new JavaFileEntry(filePath);
        // An existing file is inserted only if its location is unrestricted. A missing file has
        // every row whose DATA equals its path deleted.
        if (fileEntry.exists()) {
            // insert
            if (DiskUtils.isUnrestrictedLocation(fileEntry)) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Files.FileColumns.DATA, filePath);
                // Media stores that manage _data themselves refuse the insert; the file is simply
                // left out of the index then.
                try {
                    Uri uri = MyApplication.getInstance().getContentResolver().insert(MediaUtils.getFilesUri(), values);
                    Log.d("MediaScanUtils", "Insert hidden file with uri: " + uri);
                } catch (IllegalArgumentException | SecurityException e) {
                    Log.d("MediaScanUtils", "Hidden file not indexed: " + e.getMessage());
                }
            }
        } else {
            // delete
            MyApplication.getInstance().getContentResolver().delete(MediaUtils.getFilesUri(),
                    MediaStore.Files.FileColumns.DATA + "= ?",
                    new String[]{filePath});
        }
    }
}
