/*
 * Tests the junk cleaner. JunkFileActivity scans a temporary internal storage for junk, lets the
 * user tick sections, deletes the ticked files and starts JunkResultActivity with the number of
 * bytes cleaned. JunkResultActivity shows its result once a CleanFinishedEvent arrives. setUp
 * builds the storage root and grants read and write permission before any activity starts.
 * Scanning and cleaning run off the main thread, so waitUntil alternates idling the main looper
 * with short real sleeps until a condition holds.
 */
package filemanger.manager.iostudio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import unnamed.CleanFinishedEvent;
import unnamed.TestStorage;

@RunWith(RobolectricTestRunner.class)
public class JunkCleanerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;

    @Before
    public void setUp() {
        root = TestStorage.internal(tmp);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Runs up to 300 rounds; each advances the main looper by 100 ms and sleeps 10 ms of real time
     * so background threads can progress. If the condition is still false after about 30 seconds
     * of looper time, it fails with "timed out".
     */
    private static void waitUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void scanFindsJunkAndCleanDeletesOnlyTheCheckedSection() throws Exception {
        // Creates files for several sections: a log, a tmp file, an empty file and an APK. It also
        // adds an ordinary file and an empty .nomedia file, which the test expects to survive the
        // clean.
        File log = TestStorage.write(new File(root, "logs/a.log"), "hello");
        File temp = TestStorage.write(new File(root, "b.tmp"), "abc");
        File empty = TestStorage.write(new File(root, "docs/empty.txt"), "");
        File apk = TestStorage.write(new File(root, "Download/game.apk"), "x".repeat(3000));
        File keep = TestStorage.write(new File(root, "docs/keep.txt"), "keep me");
        File nomedia = TestStorage.write(new File(root, "Pictures/.nomedia"), "");

        ActivityController<JunkFileActivity> controller = Robolectric.buildActivity(JunkFileActivity.class).setup();
        JunkFileActivity activity = controller.get();
        View cleanBtn = activity.findViewById(R.id.clean_btn);
        // The test treats the clean button becoming visible as the end of the scan.
        waitUntil(() -> cleanBtn.getVisibility() == View.VISIBLE);
        // nothing is preselected (no app caches on this SDK, empty recycle bin)
        assertFalse(cleanBtn.isEnabled());

        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // Fixed measure and layout make the RecyclerView create its rows, because rowTitled
        // searches only laid-out children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // the APK row and its section show the APK's size
        assertEquals("2 KB", size(rowTitled(list, "game.apk")));
        assertEquals("2 KB", size(rowTitled(list, activity.getString(R.string.apks))));
        View redundantRow = rowTitled(list, activity.getString(R.string.redundant_file));
        assertNotNull(redundantRow);
        ((CheckBox) redundantRow.findViewById(R.id.checkbox)).performClick();
        assertTrue(cleanBtn.isEnabled());

        cleanBtn.performClick();
        Intent result = waitForStarted(activity);
        assertEquals(JunkResultActivity.class.getName(), result.getComponent().getClassName());
        // The cleaned size is 8 bytes: "hello" (5) in the log, plus "abc" (3) in the tmp file,
        // plus 0 for the empty file. The default of -1 makes the test fail if the extra is
        // missing.
        assertEquals(8L, result.getLongExtra("cleanSize", -1));
        waitUntil(activity::isFinishing);

        // The files of the ticked section are gone, while the APK, the ordinary file and .nomedia
        // remain.
        assertFalse(log.exists());
        assertFalse(temp.exists());
        assertFalse(empty.exists());
        assertTrue(apk.exists());
        assertTrue(keep.exists());
        assertTrue(nomedia.exists());
    }

    /**
     * Returns the first laid-out row whose title equals the name exactly. It returns null when no
     * row matches or the matching row is not laid out.
     */
    private static View rowTitled(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String size(View row) {
        return ((TextView) row.findViewById(R.id.file_size)).getText().toString();
    }

    private static Intent waitForStarted(JunkFileActivity activity) throws Exception {
        // A one-element array lets the lambda pass the started intent out. The assignment happens
        // inside the condition so that the intent taken from the shadow is kept.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void resultPageShowsTheSizeWhenTheCleanFinishes() {
        // When started directly with a size, the result page keeps its panel hidden until a
        // CleanFinishedEvent is posted and the looper runs the handler.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JunkResultActivity.class)
                .putExtra("cleanSize", 2048L);
        JunkResultActivity activity = Robolectric.buildActivity(JunkResultActivity.class, intent).setup().get();
        View panel = activity.findViewById(R.id.result_content);
        assertEquals(View.GONE, panel.getVisibility());

        EventBus.getDefault().post(new CleanFinishedEvent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(activity.getString(R.string.cleaned), ((TextView) activity.findViewById(R.id.hint)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_group).getVisibility());
    }
}
