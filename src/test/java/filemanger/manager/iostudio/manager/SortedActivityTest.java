/*
 * Checks that SortedActivity shows the right category fragment for each type it is started with.
 * Home tiles are found by their visible label and clicked; the intent each tile starts is used to
 * build SortedActivity, and the fragment in its fragment_container is checked. Types that have no
 * home tile here are sent directly as the type extra. An unknown type must make the activity
 * finish.
 */
package filemanger.manager.iostudio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DocumentsFragment;
import unnamed.ImageTabFragment;
import unnamed.VideoTabFragment;

/**
 * The home tiles start SortedActivity with their type, and it shows that category's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SortedActivityTest {

    /**
     * Depth-first search of the view tree for a TextView whose text equals name. From that label
     * it climbs parents until the next parent is the RecyclerView, so the view returned is the
     * whole list item that receives the click. It returns null when no label matches. The label
     * must sit inside a RecyclerView for the climb to stop.
     */
    private static View tileNamed(View view, String name) {
        if (view instanceof TextView && name.contentEquals(((TextView) view).getText())) {
            View tile = view;
            while (!(tile.getParent() instanceof RecyclerView)) tile = (View) tile.getParent();
            return tile;
        }
        // Children are searched in order, so the first matching label found wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tileNamed(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Each call clicks a tile on the same home instance and reads the next started intent, so
     * several tiles can be opened one after another.
     */
    private static Fragment open(MainActivity home, String tile) {
        tileNamed(home.getWindow().getDecorView(), tile).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SortedActivity.class.getName(), intent.getComponent().getClassName());
        SortedActivity sorted = Robolectric.buildActivity(SortedActivity.class, intent).setup().get();
        // The screen shown is whatever fragment SortedActivity placed in fragment_container during
        // setup.
        return sorted.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void homeTilesOpenTheImageVideoAndDocumentScreens() {
        // Both storage permissions are granted so that home stays open and shows its tiles (see
        // StartTest).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper so that tiles posted after setup exist before the search.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(open(home, "Images") instanceof ImageTabFragment);
        assertTrue(open(home, "Videos") instanceof VideoTabFragment);
        assertTrue(open(home, "Documents") instanceof DocumentsFragment);
    }

    /**
     * Builds SortedActivity directly from a type extra, for screens this test does not reach
     * through a tile.
     */
    private static Fragment screenOf(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SortedActivity.class).putExtra("type", type);
        SortedActivity sorted = Robolectric.buildActivity(SortedActivity.class, intent).setup().get();
        return sorted.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void shortcutFavouriteAndHiddenTypesOpenTheirScreens() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(open(home, "More") instanceof unnamed.ShortcutManageFragment);
        // These numeric types are passed as they are; the asserted fragment class is the only
        // meaning the test gives them.
        assertTrue(screenOf(14) instanceof unnamed.FavoriteFragment);
        assertTrue(screenOf(15) instanceof unnamed.HiddenListFragment);
    }

    @Test
    public void unknownTypeClosesTheHost() {
        // 99 matches no type, so the host finishes during setup instead of showing an empty
        // container.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SortedActivity.class).putExtra("type", 99);
        assertTrue(Robolectric.buildActivity(SortedActivity.class, intent).setup().get().isFinishing());
    }
}
