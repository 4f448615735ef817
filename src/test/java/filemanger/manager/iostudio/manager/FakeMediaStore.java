/*
 * Answers MediaStore queries from a static list of files. install clears the list, registers a
 * provider under the "media" authority and mounts the given folder as the primary emulated volume.
 * add appends files, and query filters the list by table and builds a cursor holding only the
 * requested columns. The list is static, so every provider instance sees the same files until the
 * next install. idleUntil lets results posted to the main looper arrive before a check.
 */
package filemanger.manager.iostudio.manager;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The "media" provider for tests: answers the Images, Video, Audio and Files tables from the files
 * added here (the Files table applies the "_data like '%.ext'" selection arguments, when it has any), and mounts a primary
 * storage volume so that MediaStore lists it.
 */
public class FakeMediaStore extends ContentProvider {

    private static final List<File> files = new ArrayList<>();

    public static void install(File storageRoot) {
        files.clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        Robolectric.buildContentProvider(FakeMediaStore.class).create(info);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", storageRoot, "Internal", Process.myUserHandle(),
                        Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
    }

    public static void add(File... added) {
        for (File f : added) files.add(f);
    }

    /** Runs the main looper until the condition holds (background loads post their results). */
    public static void idleUntil(BooleanSupplier condition) {
        // Makes at most 500 rounds of idling plus a 10 ms sleep, roughly five seconds of sleeping
        // before it gives up; an interrupt ends the wait without failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        throw new AssertionError("condition not reached");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // When no projection is asked for, rows carry only the _data path.
        if (projection == null) projection = new String[]{"_data"};
        // The table is told from the URI path alone. A path containing "/file" (which "/files"
        // also does) filters by the selection arguments, and the selection string itself is
        // ignored.
        String table = uri.getPath();
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File f : files) {
            String name = f.getName().toLowerCase();
            if (table.contains("/images/") && !name.matches(".*\\.(jpg|jpeg|png|gif|webp|bmp)")) continue;
            if (table.contains("/video/") && !name.matches(".*\\.(mp4|mkv|3gp|avi|webm)")) continue;
            if (table.contains("/audio/") && !name.matches(".*\\.(mp3|m4a|wav|ogg|flac)")) continue;
            if (table.contains("/file") && selectionArgs != null && !matchesAny(name, selectionArgs)) continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case "_data": row[i] = f.getAbsolutePath(); break;
                    case "_display_name": row[i] = f.getName(); break;
                    case "_size": row[i] = f.length(); break;
                    // MediaStore keeps date_modified in seconds, hence the division of the
                    // millisecond time.
                    case "date_modified": row[i] = f.lastModified() / 1000; break;
                    // Only .png is told apart; every other file reports image/jpeg.
                    case "mime_type": row[i] = name.endsWith(".png") ? "image/png" : "image/jpeg"; break;
                    case "orientation": row[i] = 0; break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /**
     * Only arguments starting with % count as patterns; the rest are skipped, and with no pattern
     * at all the file passes. For example, "%.PDF" becomes ".pdf" and matches "report.pdf",
     * because the name is already lower-cased.
     */
    private static boolean matchesAny(String name, String[] likes) {
        boolean patterns = false;
        for (String like : likes) {
            if (like == null || !like.startsWith("%")) continue;
            patterns = true;
            if (name.endsWith(like.substring(1).toLowerCase())) return true;
        }
        return !patterns;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
