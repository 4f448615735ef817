/*
 * Writes three files into the test's internal storage, two of them with the same content, then
 * checks the cards on the overview screen and the smart selection on the duplicate page. The card
 * sizes are read by laying out the RecyclerView and mapping each card's title text to its size
 * text. The test waits until the all-files and duplicate sizes are filled in before it asserts.
 * The duplicate page is built afterwards over the same files, and its result depends on the two
 * copies having different modification times.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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
import java.util.HashMap;
import java.util.Map;

import filemanger.manager.iostudio.manager.DuplicateActivity;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.utils.StorageFiles;

@RunWith(RobolectricTestRunner.class)
public class CleanerOverviewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;

    @Before
    public void setUp() {
        root = TestStorage.internal(tmp);
        // Granted in setUp so that both permissions are in place before any activity under test is
        // built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static Map<String, String> cardSizes(RecyclerView list) {
        // Lays the list out on a fixed 1080 by 6000 pixel area. Without measure and layout the
        // RecyclerView has no child views, so getChildCount would be 0 and the map would be empty.
        // The tall height lets all four cards be bound at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        // Keyed by card title, so if two cards had the same title only the last one's size would
        // be kept.
        Map<String, String> sizes = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            sizes.put(((TextView) card.findViewById(R.id.item_title)).getText().toString(),
                    ((TextView) card.findViewById(R.id.item_size)).getText().toString());
        }
        return sizes;
    }

    @Test
    public void overviewShowsFourCardsAndTheDuplicatePageKeepsOneCopy() throws Exception {
        File original = TestStorage.write(new File(root, "a/song.mp3"), "same content");
        File copy = TestStorage.write(new File(root, "b/song.mp3"), "same content");
        TestStorage.write(new File(root, "c/other.txt"), "different file content");
        // The original gets the earlier modification time, 1000 ms against 2000 ms. The last
        // assertion relies on this to tell the two copies apart.
        original.setLastModified(1000L);
        copy.setLastModified(2000L);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SortedActivity.class).putExtra("type", 16);
        SortedActivity activity = Robolectric.buildActivity(SortedActivity.class, intent).setup().get();
        RecyclerView cards = activity.findViewById(R.id.recyclerview);
        String allFiles = activity.getString(R.string.all_files);
        String duplicates = activity.getString(R.string.duplicate_file);
        // Cards may appear before their sizes are computed, so the wait also needs non-empty size
        // text on the all-files and duplicate cards, not just four cards.
        TestStorage.waitUntil(() -> {
            Map<String, String> sizes = cardSizes(cards);
            return sizes.size() == 4 && !sizes.get(allFiles).isEmpty() && !sizes.get(duplicates).isEmpty();
        });
        Map<String, String> sizes = cardSizes(cards);
        assertTrue(sizes.containsKey(activity.getString(R.string.junk_file)));
        assertTrue(sizes.containsKey(activity.getString(R.string.large_file)));
        // All files: 12 + 12 + 22 = 46 bytes. Duplicates: both 12-byte copies of "same content",
        // which is 24 bytes.
        assertEquals(StorageFiles.formatSize(46), sizes.get(allFiles));
        assertEquals(StorageFiles.formatSize(24), sizes.get(duplicates));

        DuplicateActivity duplicatePage = Robolectric.buildActivity(DuplicateActivity.class).setup().get();
        RecyclerView rows = duplicatePage.findViewById(R.id.recyclerview);
        TestStorage.waitUntil(() -> rows.getAdapter().getItemCount() == 3);
        // The smart selection is tapped only after three adapter items are present, and clean_btn
        // becoming enabled marks it as finished.
        duplicatePage.findViewById(R.id.smart_zone).performClick();
        View clean = duplicatePage.findViewById(R.id.clean_btn);
        TestStorage.waitUntil(clean::isEnabled);
        // Only the copy with the later time, b/song.mp3, is expected in getItems; the older
        // original is not.
        assertEquals(1, ((DuplicateAdapter) rows.getAdapter()).getItems().size());
        assertEquals(copy.getAbsolutePath(),
                ((DuplicateAdapter) rows.getAdapter()).getItems().get(0).getFile().getAbsolutePath());
    }
}
