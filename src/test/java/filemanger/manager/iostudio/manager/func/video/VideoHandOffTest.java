/*
 * Follows a video from a folder listing to the player. The test writes three tiny .mp4 files into
 * a temporary Movies folder, opens SortedActivity on that folder with type 1, and taps the third
 * row. It then checks the PlayerActivity intent that SortedActivity starts, the contents of the
 * shared PlayQueue singleton, and the title of a player built from that intent. The list has to be
 * idled, measured and laid out before the tap, because no view holders exist until then.
 */
package filemanger.manager.iostudio.manager.func.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.inshot.xplayer.activities.PlayerActivity;

import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.SortedActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoHandOffTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A video of a folder (SortedActivity type 1 + mediaPath) → tap → the stand-in player plays the queue from that index. */
    @Test
    public void tappingAVideoStartsThePlayerAtTheTappedIndex() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before SortedActivity is built, so its setup already sees both storage
        // permissions held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = tmp.newFolder("Movies");
        for (String name : new String[]{"one.mp4", "two.mp4", "three.mp4"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                // Three bytes are enough here: the listing only needs files with video names to
                // exist, not decodable video.
                out.write(new byte[]{1, 2, 3});
            }
        }
        Intent intent = new Intent(app, SortedActivity.class).putExtra("type", 1).putExtra("mediaPath", dir.getAbsolutePath());
        SortedActivity sorted = Robolectric.buildActivity(SortedActivity.class, intent).setup().get();
        // Runs the work that setup posted to the main looper before the list is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = sorted.findViewById(R.id.recyclerview);
        // Robolectric does no layout pass on its own. Measuring and laying out the RecyclerView by
        // hand creates the view holders; without them findViewHolderForAdapterPosition returns
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(3, list.getAdapter().getItemCount());
        // Position 2 is the third row, so playback should start at index 2 of the queue.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();

        Intent started = shadowOf(sorted).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        // The index travels in the usk31vfX extra. The -1 default makes a missing extra fail the
        // assert instead of passing as 0.
        assertEquals(2, started.getIntExtra("usk31vfX", -1));
        // The tap fills the whole folder into the queue, not just the tapped video, before the
        // player starts.
        assertEquals(3, PlayQueue.getInstance().getQueue().size());
        // Building the player from the captured intent shows it can start from that intent plus
        // the queue alone.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        assertFalse(player.isFinishing());
        // Both asserts read the queue's third entry, so they hold whatever order the listing
        // sorted the files into.
        String third = PlayQueue.getInstance().getQueue().get(2).c;
        assertEquals(third, player.getTitle().toString());
        assertEquals(third, new File(PlayQueue.getInstance().getQueue().get(2).a).getName());
    }
}
