/*
 * Fills a fake media store with two documents, an mp3 and a document inside a dot folder. It then
 * opens the documents screen and checks its title, that New folder is hidden, and which rows are
 * listed in what order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.managertask.phoenix.R;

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

import filemanger.manager.iostudio.manager.FakeMediaStore;
import filemanger.manager.iostudio.manager.SortedActivity;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Drops any cached document list first, so the screen reads the entries added to the fake
        // store below.
        FileListCache.getInstance().removeCategory(FileListCache.FileCategory.DOC);
        FakeMediaStore.install(tmp.getRoot());
        File docs = tmp.newFolder("Documents");
        long now = System.currentTimeMillis();
        // report.pdf is one minute older than the other files, and the test expects it in second
        // place.
        FakeMediaStore.add(file(docs, "report.pdf", now - 60_000), file(docs, "notes.txt", now),
                file(docs, "song.mp3", now), file(tmp.newFolder(".secret"), "hidden.doc", now));
    }

    private static File file(File dir, String name, long modified) throws Exception {
        // Writes a single byte and sets the time only after the stream is closed, so the write
        // cannot move the modification time again.
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1});
        }
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void documentsTileListsTheDocumentsOfMediaStore() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SortedActivity.class).putExtra("type", 7);
        SortedActivity activity = Robolectric.buildActivity(SortedActivity.class, intent).setup().get();
        DocumentsFragment documents = (DocumentsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(activity.getString(R.string.documents), activity.getSupportActionBar().getTitle().toString());
        // a category screen offers no New folder
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.mkdir).isVisible());
        RecyclerView list = documents.getView().findViewById(R.id.recyclerview);
        // Waits until both the adapter count and the laid-out children are two, meaning song.mp3
        // and .secret/hidden.doc are left out. notes.txt, modified now, is expected before
        // report.pdf, modified a minute earlier.
        FakeMediaStore.idleUntil(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        assertEquals("notes.txt", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
        assertEquals("report.pdf", ((android.widget.TextView) list.getChildAt(1).findViewById(R.id.item_name)).getText().toString());
    }
}
