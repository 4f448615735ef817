/*
 * Drives two SortedActivity instances in turn: first the archive list, then the picker built from
 * the intent that the list starts. All files live in a temporary folder set up as internal
 * storage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.FakeMediaStore;
import filemanger.manager.iostudio.manager.SortedActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Archives list → tap → "Extract to" → quick row "<name>" extracts there. */
@RunWith(RobolectricTestRunner.class)
public class ZipFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File storage;

    @Before
    public void setUp() throws Exception {
        // Must run before the archive is created and before any screen queries the storage
        // volumes.
        storage = TestStorage.internal(tmp);
    }

    @Test
    public void archiveFromMediaStoreIsListedAndExtractedToItsNamedFolder() throws Exception {
        File archive = new File(storage, "Download/notes.zip");
        archive.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            out.putNextEntry(new ZipEntry("note.txt"));
            out.write("a note".getBytes(StandardCharsets.UTF_8));
        }
        // Installed after the zip is fully written and closed, so the indexed file already
        // contains its entry.
        FakeMediaStore.install(storage);
        FakeMediaStore.add(archive);

        SortedActivity list = Robolectric.buildActivity(SortedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SortedActivity.class).putExtra("type", 9)).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerview);
        TestStorage.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        // The explicit measure and layout create the row views that getChildAt reads; the 1000 by
        // 2000 size leaves room for the rows.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        View row = rows.getChildAt(0);
        assertEquals("notes.zip", ((TextView) row.findViewById(R.id.item_name)).getText().toString());

        row.performClick();
        Intent pick = shadowOf(list).getNextStartedActivity();
        // The tap does not extract anything; it starts a new SortedActivity whose extras are
        // checked here and then reused to build the picker.
        assertEquals(13, pick.getIntExtra("type", 0));
        assertEquals(4, pick.getIntExtra("code", 0));

        SortedActivity picker = Robolectric.buildActivity(SortedActivity.class, pick).setup().get();
        // A condition that is already true idles the main looper once, letting the picker's posted
        // work run.
        TestStorage.waitUntil(() -> true);
        RecyclerView paths = picker.findViewById(R.id.recyclerview);
        paths.measure(0, 0);
        paths.layout(0, 0, 1000, 2000);
        // Row 1, not row 0, is the quick row named after the archive without its .zip extension.
        View named = paths.getChildAt(1);
        assertEquals("notes", ((TextView) named.findViewById(androidx.media.R.id.title)).getText().toString());
        named.performClick();
        File dest = new File(storage, "Download/notes");
        // Waits for the picker to either start another activity or finish; by then the extraction
        // must have written note.txt.
        TestStorage.waitUntil(() -> shadowOf(picker).getNextStartedActivity() != null || picker.isFinishing());
        assertEquals("a note", TestStorage.read(new File(dest, "note.txt")));
        assertTrue(picker.isFinishing());
    }
}
