/*
 * Robolectric tests of the installed-apps screen shown in SortedActivity. setUp installs two fake
 * packages into the shadow package manager, marks the app under test as a system app and fixes the
 * sort to name ascending, so each test expects exactly two entries, Alpha then Zeta. openApps and
 * appsGrid reach the list inside the tab fragment, and shownNames forces a layout so it can read
 * the visible labels. The tests cover a long-press selection that ends in an uninstall intent, the
 * select menu item after the activity is recreated, and a search whose results follow
 * package-removed broadcasts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.List;

import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.utils.SortUtils;

@RunWith(RobolectricTestRunner.class)
public class AppsScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Registers a package whose label comes from nonLocalizedLabel, so no resources are needed.
     * Its sourceDir points at a real temporary file named after the package, for example
     * com.example.zeta.apk.
     */
    private void install(String pkg, String label) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = TestStorage.write(tmp.newFile(pkg + ".apk"), pkg).getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Before
    public void setUp() throws Exception {
        install("com.example.zeta", "Zeta");
        install("com.example.alpha", "Alpha");
        // the app under test is listed too unless it is a system app
        PackageInfo self = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
        // Re-installing the app's own package info with the system flag set keeps the app off the
        // list, which leaves the count at exactly two.
        self.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(self);
        // Name ascending puts Alpha before Zeta even though Zeta is installed first, and the
        // ordering assertion depends on that.
        SortUtils.setAppSort(SortUtils.TYPE_NAME);
        SortUtils.setAppSubSort(SortUtils.TYPE_SORT_BY_ASC);
    }

    /**
     * Measures and lays out the list at a fixed 1080 by 2000 pixels so that its children exist,
     * then reads the name label of each attached child in child order. Rows that fall beyond that
     * height would not be counted.
     */
    private static List<String> shownNames(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            names.add(name.getText().toString());
        }
        return names;
    }

    /**
     * Builds the activity through the full create-start-resume sequence with a "type" extra of 6,
     * the same extra the recreate test passes.
     */
    private SortedActivity openApps() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SortedActivity.class).putExtra("type", 6);
        SortedActivity activity = Robolectric.buildActivity(SortedActivity.class, intent).setup().get();
        return activity;
    }

    /**
     * Precondition: the activity is set up and its container holds an AppsTabFragment, otherwise
     * the cast throws ClassCastException. The grid is found in the view of that fragment's first
     * child fragment.
     */
    private static RecyclerView appsGrid(SortedActivity activity) {
        AppsTabFragment tabs = (AppsTabFragment) activity.getSupportFragmentManager().findFragmentById(
                filemanger.manager.iostudio.manager.R.id.fragment_container);
        return (RecyclerView) tabs.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.recyclerview);
    }

    @Test
    public void installedAppsAreListedByNameAndUninstallStartsForTheSelectedOne() throws Exception {
        SortedActivity activity = openApps();
        RecyclerView grid = appsGrid(activity);
        // Waits until the adapter holds both installed apps before any row is read.
        TestStorage.waitUntil(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(List.of("Alpha", "Zeta"), shownNames(grid));

        // Child 1 is Zeta under the ascending order, so the uninstall request must name
        // com.example.zeta.
        grid.getChildAt(1).performLongClick();
        TestStorage.waitUntil(() -> activity.findViewById(R.id.uninstall_pane) != null);
        activity.findViewById(R.id.uninstall_pane).performClick();

        // getNextStartedActivity returns null when nothing was started, hence the non-null check
        // before the action and data are read.
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertNotNull(uninstall);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.zeta", uninstall.getDataString());
    }

    @Test
    public void selectFromTheMenuWorksAfterTheScreenIsRecreated() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SortedActivity.class).putExtra("type", 6);
        // recreate() replaces the activity instance and get() returns the new one, so the menu
        // click reaches the recreated screen.
        SortedActivity activity = Robolectric.buildActivity(SortedActivity.class, intent).setup().recreate().get();
        RecyclerView grid = appsGrid(activity);
        TestStorage.waitUntil(() -> grid.getAdapter().getItemCount() == 2);

        shadowOf(activity).clickMenuItem(R.id.select);
        TestStorage.waitUntil(() -> activity.findViewById(R.id.uninstall_pane) != null);
    }

    @Test
    public void searchFiltersTheAppsByName() throws Exception {
        SortedActivity activity = openApps();
        RecyclerView grid = appsGrid(activity);
        TestStorage.waitUntil(() -> grid.getAdapter().getItemCount() == 2);

        // The search item swaps the container's content for an InstalledAppsFragment, which has
        // its own list and is waited for before use.
        shadowOf(activity).clickMenuItem(R.id.search);
        TestStorage.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(
                filemanger.manager.iostudio.manager.R.id.fragment_container) instanceof InstalledAppsFragment);
        InstalledAppsFragment page = (InstalledAppsFragment) activity.getSupportFragmentManager().findFragmentById(
                filemanger.manager.iostudio.manager.R.id.fragment_container);
        RecyclerView results = page.getView().findViewById(R.id.recyclerview);
        TestStorage.waitUntil(() -> results.getAdapter().getItemCount() == 2);
        ((EditText) activity.findViewById(R.id.search_edit)).setText("zE");
        // The query "zE" matches only Zeta, and the expected single result shows that the filter
        // ignores case.
        TestStorage.waitUntil(() -> results.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Zeta"), shownNames(results));

        // Alpha is updated and Zeta uninstalled while the search shows; clearing it lists Alpha alone
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.alpha"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.zeta")));
        // Running the queued main-looper work delivers both broadcasts before the query is
        // cleared.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.search_edit)).setText("");
        // Neither package is removed from the shadow package manager, so this expectation rests on
        // how the screen handles the broadcasts: the replacing removal keeps Alpha and the plain
        // removal drops Zeta.
        assertEquals(List.of("Alpha"), shownNames(results));
    }
}
