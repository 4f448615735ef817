/*
 * Builds a small storage tree, lets FolderSizeCache walk it, then asks DuplicateFinder for groups
 * of identical files. The finder is cleared before the walk and queried after it; the walk both
 * sums folder sizes and, as the test name states, feeds the finder.
 */
package filemanger.manager.iostudio.manager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import unnamed.FolderSizeCache;
import unnamed.TestStorage;

@RunWith(RobolectricTestRunner.class)
public class DuplicateFinderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storageWalkFeedsTheFinderAndOnlyEqualHeadsFormAGroup() throws Exception {
        File root = TestStorage.internal(tmp);
        File original = TestStorage.write(new File(root, "a/photo.jpg"), "same content");
        File copy = TestStorage.write(new File(root, "b/photo copy.jpg"), "same content");
        // Same size as the two photos (12 bytes) but different bytes, so it must not join their
        // group.
        File sameSize = TestStorage.write(new File(root, "c/other.jpg"), "diff content");
        // The two empty files are equal too, yet no group forms for them.
        TestStorage.write(new File(root, "c/empty1"), "");
        TestStorage.write(new File(root, "c/empty2"), "");
        original.setLastModified(1000L);
        copy.setLastModified(2000L);

        DuplicateFinder.getInstance().clear2();
        HashMap<String, Long> sizes = FolderSizeCache.getInstance().loadCache();
        // 12 + 12 + 12 + 0 + 0 gives 36 bytes for the root; folder c holds 12 of them.
        assertEquals(36L, (long) sizes.get(root.getAbsolutePath()));
        assertEquals(12L, (long) sizes.get(new File(root, "c").getAbsolutePath()));

        List<List<String>> groups = DuplicateFinder.getInstance().findDuplicates();
        assertEquals(1, groups.size());
        // oldest first: the original is the one smart select keeps
        assertEquals(original.getAbsolutePath(), groups.get(0).get(0));
        assertEquals(copy.getAbsolutePath(), groups.get(0).get(1));
        assertEquals(2, groups.get(0).size());
        // getGroups hands back the very list instance that findDuplicates returned.
        assertTrue(DuplicateFinder.getInstance().getGroups() == groups);
    }
}
