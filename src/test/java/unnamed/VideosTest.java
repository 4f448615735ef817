/*
 * Robolectric tests of the video screens that SortedActivity opens with the int extra type 1,
 * backed by FakeMediaStore holding three videos in a temporary Movies folder. Each test builds the
 * activity and finds its fragment inside the fragment container. It then waits with
 * FakeMediaStore.idleUntil for loading to finish before checking RecyclerView contents or started
 * intents.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioButton;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import filemanger.manager.iostudio.manager.FakeMediaStore;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.FileEntry;

@RunWith(RobolectricTestRunner.class)
public class VideosTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Removes any cached video list before each test, so the screens load this test's three
        // files from FakeMediaStore rather than entries left over from another test.
        FileListCache.getInstance().removeMedia(FileListCache.MediaType.VIDEO);
        FakeMediaStore.install(tmp.getRoot());
        File movies = tmp.newFolder("Movies");
        long now = System.currentTimeMillis();
        // Modification times are spaced an hour apart: alps is newest at now, city is 3,600,000 ms
        // older and beach is 7,200,000 ms older. Date order is therefore alps, city, beach, and
        // name order is alps, beach, city.
        FakeMediaStore.add(video(movies, "beach.mp4", now - 7_200_000), video(movies, "alps.mp4", now),
                video(movies, "city.mkv", now - 3_600_000));
    }

    private static File video(File dir, String name, long modified) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{0, 0, 0, 24});
        }
        // Set after the write, because writing would otherwise leave the file with the current
        // time.
        f.setLastModified(modified);
        return f;
    }

    private static String names(List<FileEntry> videos) {
        StringBuilder sb = new StringBuilder();
        // Names are joined with single spaces and the trailing space is trimmed, so an empty list
        // gives an empty string.
        for (FileEntry e : videos) sb.append(e.source.getName()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void sortDialogChoiceReordersTheVideoGrid() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SortedActivity.class).putExtra("type", 1);
        SortedActivity activity = Robolectric.buildActivity(SortedActivity.class, intent).setup().get();
        VideoTabFragment tab = (VideoTabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(activity.getString(R.string.video), activity.getTitle().toString());
        // The first child fragment of the tab is the video grid on the pager's first page.
        VideoListFragment grid = (VideoListFragment) tab.getChildFragmentManager().getFragments().get(0);
        RecyclerView list = grid.getView().findViewById(R.id.recyclerview);
        // Loading is asynchronous; waiting for all three items keeps the sort below from acting on
        // a partial list.
        FakeMediaStore.idleUntil(() -> list.getAdapter().getItemCount() == 3);

        shadowOf(activity).clickMenuItem(R.id.sort);
        // The sort menu item opens an AlertDialog whose radio buttons choose the key and the
        // direction; the positive button applies them.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.sort_by_name)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.sort_by_desc)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // By name, descending: city.mkv, beach.mp4, alps.mp4. The wait passes only once the
        // adapter's list has been reordered.
        FakeMediaStore.idleUntil(() -> names(((VideoAdapter) list.getAdapter()).getVideos()).equals("city.mkv beach.mp4 alps.mp4"));

        shadowOf(activity).clickMenuItem(R.id.sort);
        dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // For dates the "ascending" choice puts the newest first (SortUtils.sortFileBeans).
        ((RadioButton) dialog.findViewById(R.id.sort_by_date)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.sort_by_asc)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the times from setUp, this is alps (now), then city (one hour older), then beach
        // (two hours older).
        FakeMediaStore.idleUntil(() -> names(((VideoAdapter) list.getAdapter()).getVideos()).equals("alps.mp4 city.mkv beach.mp4"));
    }

    @Test
    public void sortDialogStillReordersTheGridOfARecreatedScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SortedActivity.class).putExtra("type", 1);
        // recreate() destroys and rebuilds the activity after setup, so this checks that the
        // dialog's choice reaches the grid of the new fragments and not the destroyed ones.
        SortedActivity activity = Robolectric.buildActivity(SortedActivity.class, intent).setup().recreate().get();
        VideoTabFragment tab = (VideoTabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView list = tab.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.recyclerview);
        FakeMediaStore.idleUntil(() -> list.getAdapter().getItemCount() == 3);

        shadowOf(activity).clickMenuItem(R.id.sort);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.sort_by_name)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.sort_by_desc)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FakeMediaStore.idleUntil(() -> names(((VideoAdapter) list.getAdapter()).getVideos()).equals("city.mkv beach.mp4 alps.mp4"));
    }

    @Test
    public void folderTabOpensTheVideosOfAFolder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SortedActivity.class).putExtra("type", 1);
        SortedActivity activity = Robolectric.buildActivity(SortedActivity.class, intent).setup().get();
        VideoTabFragment tab = (VideoTabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((androidx.viewpager.widget.ViewPager) tab.getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        FolderFragment folders = (FolderFragment) tab.getChildFragmentManager().getFragments().get(1);
        RecyclerView list = folders.getView().findViewById(R.id.recyclerview);
        // All three videos are in Movies, so exactly one folder row is expected, with the count
        // text 3 videos.
        FakeMediaStore.idleUntil(() -> list.getChildCount() == 1);
        assertEquals("3 videos", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.count)).getText().toString());
        // Tapping the folder replaces the tab in the fragment container with a VideoListFragment
        // titled with the folder name, which then loads that folder's three videos.
        list.getChildAt(0).performClick();
        FakeMediaStore.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VideoListFragment);
        assertEquals("Movies", activity.getTitle().toString());
        VideoListFragment videos = (VideoListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        FakeMediaStore.idleUntil(() -> ((RecyclerView) videos.getView().findViewById(R.id.recyclerview)).getAdapter().getItemCount() == 3);
    }

    @Test
    public void tapHandsTheGridToTheVideoPlayer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SortedActivity.class).putExtra("type", 1);
        SortedActivity activity = Robolectric.buildActivity(SortedActivity.class, intent).setup().get();
        VideoTabFragment tab = (VideoTabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView list = tab.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.recyclerview);
        // getChildCount counts laid-out row views, not adapter items, so this also ensures that
        // row 1 exists before it is clicked.
        FakeMediaStore.idleUntil(() -> list.getChildCount() == 3);
        list.getChildAt(1).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.inshot.xplayer.activities.PlayerActivity.class.getName(), player.getComponent().getClassName());
        // PlayerActivity reads this extra as its start index in the play queue, so it must equal
        // the tapped position.
        assertEquals(1, player.getIntExtra("usk31vfX", -1));
    }
}
