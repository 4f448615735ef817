/*
 * Helpers for Robolectric tests that point Android's external storage directory and
 * StorageManager's volume list at a JUnit temporary folder, plus UTF-8 file writing and reading
 * and a polling wait. Call internal before the code under test looks up storage, because it
 * replaces the shadow volume list.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Test set-up: a temporary folder is the device's internal storage (storage volume and external
 * storage directory).
 */
public final class TestStorage {

    private TestStorage() {
    }

    /**
     * Resets the shadow volume list first, so the folder becomes the only volume: mounted,
     * primary, not removable and owned by user 0.
     */
    public static File internal(TemporaryFolder tmp) {
        File root = tmp.getRoot();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        StorageManager sm = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).resetStorageVolumeList();
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("internal", root, "Internal",
                UserHandle.of(0), Environment.MEDIA_MOUNTED).setIsRemovable(false).setIsPrimary(true).build());
        return root;
    }

    public static File write(File f, String text) throws Exception {
        // Creates any missing parent folders so that Files.write can create the file; an existing
        // file is truncated and overwritten.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    public static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Idles the main looper while background work runs, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws Exception {
        // Runs at most 1000 rounds with a 10 ms sleep in each, so it fails after roughly 10
        // seconds plus the time spent idling.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
