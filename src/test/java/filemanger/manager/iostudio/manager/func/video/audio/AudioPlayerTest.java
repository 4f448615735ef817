/*
 * End-to-end tests of audio playback under Robolectric. setUp writes three tiny .mp3 files into a
 * temporary Music folder and registers media info for each with ShadowMediaPlayer, so the shadow
 * player can prepare and play them. tapSong opens SortedActivity for songs (type 2), taps a row,
 * and builds AudioPlayActivity from the intent it starts. The tests then drive the buttons, the
 * queue sheet, the notification broadcast, the explorer's mini player and delete. AudioPlayer and
 * PlaylistManager are singletons that survive from one test to the next, so tearDown resets them.
 */
package filemanger.manager.iostudio.manager.func.video.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.PermissionActivity;
import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.func.video.PlayModeManager;
import filemanger.manager.iostudio.manager.func.video.RemoteMediaControlReceiver;
import filemanger.manager.iostudio.manager.utils.SpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.RecycleBin;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File dir;
    /**
     * Set by tapSong or by the view-intent test so tearDown can destroy the activity. It stays
     * null in tests that never build one.
     */
    private ActivityController<AudioPlayActivity> player;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dir = tmp.newFolder("Music");
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"}) {
            File f = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[]{1, 2, 3});
            }
            // Without registered info the shadow player cannot prepare the data source. The values
            // are a 60_000 ms duration and a 10 ms preparation delay, so each track ends after 60
            // s of looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(60_000, 10));
        }
    }

    @After
    public void tearDown() {
        // Static singletons outlive each test's Application. Without this reset, the playlist and
        // current path of one test would carry into the next.
        if (player != null) player.destroy();
        AudioPlayer.getInstance().release();
        PlaylistManager.getInstance().clear();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Songs of a folder (SortedActivity type 2 + mediaPath) → tap → the player plays it. */
    private AudioPlayActivity tapSong(int position) {
        Intent intent = new Intent(app, SortedActivity.class).putExtra("type", 2).putExtra("mediaPath", dir.getAbsolutePath());
        SortedActivity sorted = Robolectric.buildActivity(SortedActivity.class, intent).setup().get();
        idle();
        RecyclerView list = sorted.findViewById(R.id.recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(3, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        holder.itemView.performClick();
        Intent started = shadowOf(sorted).getNextStartedActivity();
        assertEquals(AudioPlayActivity.class.getName(), started.getComponent().getClassName());
        player = Robolectric.buildActivity(AudioPlayActivity.class, started).setup();
        // 50 ms of looper time covers the 10 ms preparation delay, so the song is prepared and
        // playing when tapSong returns.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        return player.get();
    }

    @Test
    public void tappingASongPlaysItAndTheServiceShowsItsTitle() {
        AudioPlayActivity activity = tapSong(1);
        String path = PlaylistManager.getInstance().getCurrentItem().getPath();
        assertEquals(path, AudioPlayer.getInstance().getCurrentPath());
        assertTrue(AudioPlayer.getInstance().isPlaying());
        assertEquals(3, PlaylistManager.getInstance().size());
        assertEquals(new File(path).getName(), ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // Robolectric records started services instead of running them. The captured intent is
        // therefore used to build AudioService by hand.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.class.getName(), service.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1. The asserts then expect a foreground
        // notification titled with the file name.
        AudioService audioService = Robolectric.buildService(AudioService.class, service).create().startCommand(0, 1).get();
        Notification notification = shadowOf(audioService).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(new File(path).getName(), notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString());
    }

    private void setMode(AudioPlayActivity activity, PlayModeManager.PlayMode mode) {
        // Clicks the loop button up to four times and stops as soon as the mode matches. If the
        // cycle never reaches the mode, the assert below fails.
        for (int i = 0; i < 4 && AudioPlayer.getInstance().getPlayMode() != mode; i++) {
            activity.findViewById(R.id.loop).performClick();
        }
        assertEquals(mode, AudioPlayer.getInstance().getPlayMode());
    }

    private String current() {
        return new File(AudioPlayer.getInstance().getCurrentPath()).getName();
    }

    private String nameAt(int i) {
        return PlaylistManager.getInstance().getItemAt(i).getName();
    }

    @Test
    public void nextAndPreviousFollowThePlayModeAtTheEnds() {
        // Starts on the last of the three songs, index 2, so next and previous both meet the ends
        // of the list.
        AudioPlayActivity activity = tapSong(2);
        setMode(activity, PlayModeManager.PlayMode.ORDER);
        // In ORDER mode, next on the last song keeps index 2.
        activity.findViewById(R.id.next).performClick();
        assertEquals(nameAt(2), current());

        setMode(activity, PlayModeManager.PlayMode.LOOP_ALL);
        // LOOP_ALL wraps around: next from index 2 goes to 0, and previous from 0 goes back to 2.
        activity.findViewById(R.id.next).performClick();
        assertEquals(nameAt(0), current());
        activity.findViewById(R.id.previous).performClick();
        assertEquals(nameAt(2), current());

        // One click from LOOP_ALL gives LOOP_ONE, which is stored as 1 under loop_pref.
        activity.findViewById(R.id.loop).performClick();
        assertEquals(PlayModeManager.PlayMode.LOOP_ONE, AudioPlayer.getInstance().getPlayMode());
        assertEquals(1, SpUtils.getInt2("loop_pref", 0));
        // Under LOOP_ONE, previous still moves: two taps take index 2 to 0. A third tap at index 0
        // stays there, with no wrap.
        activity.findViewById(R.id.previous).performClick();
        activity.findViewById(R.id.previous).performClick();
        assertEquals(nameAt(0), current());
        activity.findViewById(R.id.previous).performClick();
        assertEquals(nameAt(0), current());

        setMode(activity, PlayModeManager.PlayMode.SHUFFLE);
        activity.findViewById(R.id.next).performClick();
        // From index 0, next in shuffle mode must land on a different song; the assert needs
        // nothing more than that.
        assertTrue(!nameAt(0).equals(current()));
    }

    @Test
    public void endOfTheLastTrackInOrderModeStopsAndReleases() {
        AudioPlayActivity activity = tapSong(1);
        setMode(activity, PlayModeManager.PlayMode.ORDER);
        // Created before the clock moves, so the end-of-track steps run with a service alive.
        Robolectric.buildService(AudioService.class).create();
        // 61 s passes the 60 s duration of the song at index 1, so ORDER mode moves on to index 2.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertEquals(nameAt(2), current());
        // Another 61 s ends the last song. With nothing after it in ORDER mode, playback stops,
        // the playlist empties and the player activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertNull(AudioPlayer.getInstance().getCurrentPath());
        assertEquals(0, PlaylistManager.getInstance().size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void queueSheetRemovesATrack() {
        AudioPlayActivity activity = tapSong(0);
        setMode(activity, PlayModeManager.PlayMode.ORDER);
        String second = nameAt(1);
        // The queue button opens a dialog sheet, picked up as the latest shown dialog.
        activity.findViewById(R.id.queue).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView rows = sheet.findViewById(R.id.recyclerview);
        rows.measure(0, 0);
        // Laid out by hand so the rows exist to be tapped.
        rows.layout(0, 0, 1000, 1000);
        assertEquals("3", ((TextView) sheet.findViewById(R.id.queue_length)).getText().toString());
        // Removes row 0, the song now playing. The song that was at index 1 becomes current, and
        // the count drops from 3 to 2.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove).performClick();
        // Lets posted updates refresh the queue_length label before it is read.
        idle();
        assertEquals(2, PlaylistManager.getInstance().size());
        assertEquals("2", ((TextView) sheet.findViewById(R.id.queue_length)).getText().toString());
        assertEquals(second, current());
        assertEquals(second, PlaylistManager.getInstance().getCurrentItem().getName());

        // a tap on the mode's label cycles the mode like the rest of its row
        sheet.findViewById(R.id.loop_mode_text).performClick();
        assertEquals(PlayModeManager.PlayMode.LOOP_ALL, AudioPlayer.getInstance().getPlayMode());
    }

    @Test
    public void notificationNextButtonMovesOn() {
        setMode(tapSong(0), PlayModeManager.PlayMode.LOOP_ALL);
        Robolectric.buildService(AudioService.class).create();
        // An explicit broadcast with action VBNNBVB goes to RemoteMediaControlReceiver. In
        // LOOP_ALL mode it moves playback from index 0 to index 1.
        app.sendBroadcast(new Intent(app, RemoteMediaControlReceiver.class).setAction("VBNNBVB"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertEquals(nameAt(1), current());
    }

    @Test
    public void outsideViewIntentPlaysTheFileAndWaitsBehindThePermissionGate() {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(dir, "c.mp3")), "audio/mpeg");
        // The resolve check proves that a view of an audio/mpeg file is routed to
        // AudioPlayActivity. setClass then makes the later builds explicit.
        assertEquals(AudioPlayActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        view.setClass(app, AudioPlayActivity.class);

        // With write permission denied, the activity finishes at once. It hands the whole view
        // intent to PermissionActivity as extra_intent.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AudioPlayActivity gated = Robolectric.buildActivity(AudioPlayActivity.class, view).setup().get();
        assertTrue(gated.isFinishing());
        Intent gate = shadowOf(gated).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals(view, gate.getParcelableExtra("extra_intent"));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Rebuilt from the same intent after the grant, the single file becomes a one-song
        // playlist.
        player = Robolectric.buildActivity(AudioPlayActivity.class, view).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertEquals("c.mp3", current());
        assertEquals(1, PlaylistManager.getInstance().size());
        assertTrue(AudioPlayer.getInstance().isPlaying());
    }

    @Test
    public void miniPlayerInTheExplorerShowsTheSongAndControlsIt() {
        tapSong(1);
        String name = current();
        // An explorer opened while a song is loaded should host the mini player fragment tagged
        // "music".
        Intent intent = new Intent(app, FileExploreActivity.class).putExtra("path", dir.getAbsolutePath());
        FileExploreActivity explorer = Robolectric.buildActivity(FileExploreActivity.class, intent).setup().get();
        idle();
        Fragment mini = explorer.getSupportFragmentManager().findFragmentByTag("music");
        assertNotNull(mini);
        View root = mini.getView();
        assertEquals(name, ((TextView) root.findViewById(R.id.name)).getText().toString());

        // play_pause turns playback off. A tap on the fragment's root opens AudioPlayActivity with
        // the current path in the "path" extra.
        root.findViewById(R.id.play_pause).performClick();
        assertTrue(!AudioPlayer.getInstance().isPlaying());
        root.performClick();
        Intent open = shadowOf(explorer).getNextStartedActivity();
        assertEquals(AudioPlayActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(AudioPlayer.getInstance().getCurrentPath(), open.getStringExtra("path"));

        // close_audio clears the current path, and the fragment is gone once the looper runs.
        root.findViewById(R.id.close_audio).performClick();
        idle();
        assertNull(AudioPlayer.getInstance().getCurrentPath());
        assertNull(explorer.getSupportFragmentManager().findFragmentByTag("music"));
    }

    @Test
    public void deletingThePlayingTrackMovesItToTheBinAndPlaysTheNext() throws InterruptedException {
        AudioPlayActivity activity = tapSong(0);
        setMode(activity, PlayModeManager.PlayMode.ORDER);
        File first = new File(AudioPlayer.getInstance().getCurrentPath());
        String second = nameAt(1);
        // The more menu item opens a sheet. Its delete entry asks for confirmation in an
        // AlertDialog.
        shadowOf(activity).clickMenuItem(R.id.more);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion is not done when the click returns. The loop alternates real sleeps with looper
        // time until the playlist shrinks, and gives up after 200 rounds so the asserts can report
        // the failure.
        for (int i = 0; i < 200 && PlaylistManager.getInstance().size() == 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        assertTrue(!first.exists());
        assertEquals(second, current());
        assertEquals(2, PlaylistManager.getInstance().size());
        assertEquals(app.getString(R.string.moved_to_bin), ShadowToast.getTextOfLatestToast());
        // Empties the recycle bin so the moved file doesn't stay behind for other tests.
        RecycleBin.getInstance().clearRecycleBin();
    }
}
