/*
 * Serves file metadata for its content URIs by mapping each URI straight to a file path. query
 * resolves the file through getFileForUri and answers with a one-row cursor holding only the
 * requested name, size and absolute-path columns. When no projection is given, it uses a default
 * set of all three. The two copy helpers trim the filled arrays to the number of columns actually
 * matched.
 */
package filemanger.manager.iostudio.manager.utils;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class ShareProvider extends FileProvider {

    private static final String[] DEFAULT_PROJECTION = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.DATA};

    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        final File file = this.getFileForUri(uri);
        if (projection == null) {
            projection = DEFAULT_PROJECTION;
        }

        // Both arrays are sized for the whole projection, and index counts only matches, so
        // unknown columns are dropped. For a projection {"_size", "title"}, cols ends as {"_size"}
        // with one value, the file length.
        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int index = 0;

        for (String col : projection) {
            if ("_display_name".equals(col)) {
                cols[index] = OpenableColumns.DISPLAY_NAME;
                values[index++] = file.getName();
            } else if ("_size".equals(col)) {
                cols[index] = OpenableColumns.SIZE;
                values[index++] = file.length();
            } else if (MediaStore.MediaColumns.DATA.equalsIgnoreCase(col)) {
                cols[index] = MediaStore.MediaColumns.DATA;
                values[index++] = file.getAbsolutePath();
            }
        }

        cols = copyStrings(cols, index);
        values = copyObjects(values, index);
        final MatrixCursor cursor = new MatrixCursor(cols, 1);
        cursor.addRow(values);
        return cursor;
    }

    public File getFileForUri(Uri uri) {
        String path = uri.getEncodedPath();
        // The first path segment is skipped. For the encoded path /root/sdcard/a%20b.txt, the
        // search from index 1 finds the slash at 5, the substring keeps /sdcard/a%20b.txt, and
        // decoding gives /sdcard/a b.txt. With no second slash, indexOf returns -1 and substring
        // throws.
        final int splitIndex = path.indexOf('/', 1);

        path = Uri.decode(path.substring(splitIndex));
        File file = new File(path);
        try {
            // Canonicalizing resolves . and .. parts and symbolic links. An IOException from it
            // becomes an IllegalArgumentException.
            file = file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }

        return file;
    }

    private static String[] copyStrings(String[] original, int size) {
        String[] result = new String[size];
        System.arraycopy(original, 0, result, 0, size);
        return result;
    }

    private static Object[] copyObjects(Object[] original, int size) {
        Object[] result = new Object[size];
        System.arraycopy(original, 0, result, 0, size);
        return result;
    }
}
