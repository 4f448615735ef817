package filemanger.manager.iostudio.manager.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import filemanger.manager.iostudio.manager.utils.SpUtils;

@RunWith(RobolectricTestRunner.class)
public class TabInfoTest {

    private static List<Integer> types(List<TabInfo> tabs) {
        List<Integer> types = new ArrayList<>();
        for (TabInfo tab : tabs) types.add(tab.type);
        return types;
    }

    @Test
    public void savedTilesAreReadBackWithoutTheMoreTile() {
        assertNull(TabInfo.loadTabIds());
        List<TabInfo> tabs = TabInfo.createTabs(java.util.Arrays.asList(16, 5, 1, 8));
        TabInfo.saveTabs(tabs);
        assertEquals("[16, 5, 1]", types(TabInfo.loadTabs()).toString());
    }

    @Test
    public void anOldListGetsTheCleanerOnce() {
        SpUtils.putString2("tab_info_conf", "5:1");
        assertEquals("[16, 5, 1]", types(TabInfo.loadTabs()).toString());
        assertEquals("16:5:1", SpUtils.getString2("tab_info_conf", null));
        // Once added, a user's removal of the cleaner stays.
        SpUtils.putString2("tab_info_conf", "5:1");
        assertEquals("[5, 1]", types(TabInfo.loadTabs()).toString());
    }

    @Test
    public void aFreshInstallAndAnEmptySavedListStillLoad() {
        // Nothing saved yet: every offered tile is available, and no favourite tile is saved
        // alone ahead of the default set.
        assertEquals(12, TabInfo.getAvailableTabs().size());
        TabInfo.addTab(14);
        assertNull(TabInfo.loadTabIds());
        // Only the more tile left saves an empty list, which loads again.
        TabInfo.saveTabs(TabInfo.createTabs(java.util.Arrays.asList(8)));
        assertEquals("[16]", types(TabInfo.loadTabs()).toString());
        assertEquals(11, TabInfo.getAvailableTabs().size());
    }
}
