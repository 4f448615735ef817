/*
 * Turns an incoming Intent into a list of path strings. resolvePaths picks the source by action:
 * SEND and SEND_MULTIPLE read the ClipData items, VIEW reads the data Uri, and anything else, or a
 * null intent, gives null. Each Uri goes through resolveUri. That method prefers a real file path,
 * then the EXTRA_PATH extra, then the DATA column from a content query. When none gives a usable
 * path and the extension or MIME type allows it, it copies the content into the cache directory.
 */
package filemanger.manager.iostudio.manager.utils;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.blankj.utilcode.util.FileUtils;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class IntentUriResolver {
    private Intent intent;

    public IntentUriResolver(Intent intent) {
        this.intent = intent;
    }

    public ArrayList<String> resolvePaths(Context context) {
        if (intent != null) {
            final ContentResolver cr = context.getApplicationContext().getContentResolver();

            if (Intent.ACTION_SEND.equals(intent.getAction())
                    || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                return resolveClipDataPaths(cr);
            } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return resolveDataPaths(cr);
            }
        }

        return null;
    }

    private ArrayList<String> resolveDataPaths(ContentResolver cr) {
        return resolveUri(intent.getData(), cr);
    }

    private ArrayList<String> resolveClipDataPaths(ContentResolver cr) {
        return resolveClipData(intent.getClipData(), cr);
    }

    /**
     * Returns null for a null uri or when the query throws. Otherwise it returns one entry per
     * cursor row, so a null cursor or one with no rows gives an empty list.
     */
    private ArrayList<String> resolveUri(Uri uri, ContentResolver cr) {
        if (uri == null) {
            return null;
        }

        final ArrayList<String> filePaths = new ArrayList<>();

        // A file: scheme Uri already carries the path, so no query is needed.
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            filePaths.add(uri.getPath());
            return filePaths;
        }
        if (intent.hasExtra(FileIntents.EXTRA_PATH)) {
            String path = intent.getStringExtra(FileIntents.EXTRA_PATH);
            if (path != null) {
                filePaths.add(path);
                return filePaths;
            }
        }
        try {
            Cursor cursor = cr.query(uri, new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
            try {
                while (cursor != null && cursor.moveToNext()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // A DATA value is used only when the column exists, is non-null and does not
                    // start with "/mnt"; otherwise the row falls through to copying or to the raw
                    // Uri string.
                    if (columnIndex != -1
                            && cursor.getString(columnIndex) != null &&
                            !cursor.getString(columnIndex).startsWith("/mnt")) {
                        filePaths.add(cursor.getString(columnIndex));
                    } else if (StorageFiles.shouldCopyByExtension(uri.toString())) {
                        // The cache copy is named with the current time in milliseconds plus the
                        // Uri's extension, such as 12345.pdf when the clock reads 12345 ms.
                        File file = new File(MyApplication.getInstance().getCacheDir(),
                                System.currentTimeMillis() + "."
                                        + FileUtils.getFileExtension(uri.toString()));
                        copyUriToFile(uri, file);
                        // writeUriToFile deletes the file when copying fails, so a false exists()
                        // here falls back to the Uri string.
                        filePaths.add(file.exists() ? file.getAbsolutePath() : uri.toString());
                    } else if (StorageFiles.shouldCopyByMimeType(intent.getType())) {
                        File file = new File(MyApplication.getInstance().getCacheDir(),
                                System.currentTimeMillis() + "."
                                        + MimeTypeMap.getSingleton().getExtensionFromMimeType(intent.getType()));
                        copyUriToFile(uri, file);
                        filePaths.add(file.exists() ? file.getAbsolutePath() : uri.toString());
                    } else {
                        filePaths.add(uri.toString());
                    }
                }
            } catch (Throwable error) {
                // Closes the cursor on any failure inside the loop, attaching a close error as
                // suppressed, then rethrows so the outer catch returns null.
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                }

                throw error;
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return filePaths;
    }


    private void copyUriToFile(Uri uri, File file) {
        writeUriToFile(file, uri);
    }

    /**
     * Creates the target file if needed and copies the Uri's stream into it, with both streams
     * closed by try-with-resources. On IOException or IllegalStateException the file is deleted so
     * callers see it as missing.
     */
    private static void writeUriToFile(File file, Uri uri) {
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream fileOutputStream = new FileOutputStream(file);
                 InputStream inputStream = MyApplication.getInstance().getContentResolver().openInputStream(uri)) {
                StreamUtils.copyStream(inputStream, fileOutputStream);
            }
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
            file.delete();
        }
    }

    /**
     * Resolves every ClipData item that has a Uri, skipping items without one and items whose
     * resolution returned null. Only when there is no ClipData does the EXTRA_PATH extra serve as
     * a single-path fallback; with neither, null is returned.
     */
    private ArrayList<String> resolveClipData(ClipData clipData, ContentResolver cr) {
        if (clipData != null) {
            final int size = clipData.getItemCount();
            final ArrayList<String> filePaths = new ArrayList<>();

            for (int i = 0; i < size; ++i) {
                final ClipData.Item item = clipData.getItemAt(i);
                final Uri uri = item.getUri();

                if (uri != null) {
                    ArrayList<String> paths = resolveUri(uri, cr);
                    if (paths != null) {
                        filePaths.addAll(paths);
                    }
                }
            }

            return filePaths;
        }

        if (intent.hasExtra(FileIntents.EXTRA_PATH)) {
            String filePath = intent.getStringExtra(FileIntents.EXTRA_PATH);
            if (filePath != null) {
                ArrayList<String> filePaths = new ArrayList<>();
                filePaths.add(filePath);
                return filePaths;
            }
        }

        return null;
    }
}
