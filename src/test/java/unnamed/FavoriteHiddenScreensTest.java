/*
 * Puts one folder into either the favourites store or the hidden store and opens the matching
 * screen. Each test checks that the screen lists exactly one entry; for a favourite folder it also
 * checks that a tap opens the explorer on that folder's path. open builds the screen, waits for a
 * non-empty list, and lays it out so its rows can be clicked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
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
import java.util.Arrays;
import java.util.Collections;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.TabInfo;

/**
 * The favourites page (SortedActivity type 14) and the hidden list (type 15) show what the stores
 * hold.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteHiddenScreensTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File storage;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storage = TestStorage.internal(tmp);
        // The tabs are saved before any screen is built, so each test starts from the same saved
        // tab list.
        TabInfo.saveTabs(TabInfo.createTabs(Arrays.asList(1, 2, 3)));
    }

    private RecyclerView open(int type) throws Exception {
        SortedActivity activity = Robolectric.buildActivity(SortedActivity.class,
                new Intent(app, SortedActivity.class).putExtra("type", type)).setup().get();
        // The view is looked up again inside the condition, because the list or its adapter may
        // not exist yet when setup returns.
        TestStorage.waitUntil(() -> {
            RecyclerView rv = activity.findViewById(R.id.recyclerview);
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0;
        });
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // measure(0, 0) passes unspecified specs with size zero. The layout to 480 by 800 then
        // binds the rows so findViewHolderForAdapterPosition can return them.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void favouriteFolderOpensInTheExplorer() throws Exception {
        File dir = new File(storage, "Work");
        TestStorage.write(new File(dir, "a.txt"), "a");
        FavoriteDb.getInstance().addFavorite(dir.getAbsolutePath(), true, 0);

        RecyclerView list = open(14);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FileExploreActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(dir.getAbsolutePath(), started.getStringExtra("path"));
    }

    @Test
    public void hiddenFolderIsListed() throws Exception {
        File dir = new File(storage, "Private");
        dir.mkdirs();
        // mkdirs runs first so that the hidden path names a folder that exists.
        HideFileDb.getInstance().hideFiles(Collections.singletonList(dir.getAbsolutePath()));

        RecyclerView list = open(15);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
