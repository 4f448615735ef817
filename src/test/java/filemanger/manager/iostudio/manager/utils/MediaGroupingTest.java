/*
 * Builds real temp files with chosen sizes and modification times, wraps them in FileEntry, and
 * runs the day-key and sort helpers on them. at makes local-time timestamps within one fixed
 * month, so start-of-day checks depend only on day and hour. entry and names turn files into
 * sortable entries and back into a readable order.
 */
package filemanger.manager.iostudio.manager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.bean.FileGroup;
import unnamed.JavaFileEntry;

/**
 * The rules the image timeline, the albums and the video grid rest on: day keys, and the sort
 * codes of the sort dialog (for dates "ascending" puts the newest first).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaGroupingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes length zero bytes so that each file has its own size, and sets the modification time
     * that the date sort reads.
     */
    private FileEntry entry(String name, long modified, int length) throws Exception {
        File f = tmp.newFile(name);
        java.nio.file.Files.write(f.toPath(), new byte[length]);
        f.setLastModified(modified);
        FileEntry e = new FileEntry();
        e.source = new JavaFileEntry(f);
        return e;
    }

    /**
     * Local-time timestamp on the given day of a fixed month, at the given hour and minute, with
     * the seconds zeroed.
     */
    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    private static String names(List<FileEntry> list) {
        StringBuilder sb = new StringBuilder();
        for (FileEntry e : list) sb.append(e.getName()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void imagesOfOneCalendarDayShareTheirTimelineKey() {
        // One minute after midnight and one minute before the next midnight share a key; one
        // minute past that midnight does not.
        assertEquals(CommonUtils.getStartOfDay(at(5, 0, 1)), CommonUtils.getStartOfDay(at(5, 23, 59)));
        assertNotEquals(CommonUtils.getStartOfDay(at(5, 23, 59)), CommonUtils.getStartOfDay(at(6, 0, 1)));
    }

    @Test
    public void sortCodesOrderTheMediaLists() throws Exception {
        List<FileEntry> list = new ArrayList<>(Arrays.asList(
                entry("b.mp4", at(2, 10, 0), 30), entry("a.mp4", at(1, 10, 0), 10), entry("c.mp4", at(3, 10, 0), 20)));
        SortUtils.sortFileBeans(SortUtils.TYPE_NAME, SortUtils.TYPE_SORT_BY_ASC, list);
        assertEquals("a.mp4 b.mp4 c.mp4", names(list));
        SortUtils.sortFileBeans(SortUtils.TYPE_NAME, SortUtils.TYPE_SORT_BY_DESC, list);
        assertEquals("c.mp4 b.mp4 a.mp4", names(list));
        // Date with the ascending code puts the newest first: c (day 3), then b, then a.
        SortUtils.sortFileBeans(SortUtils.TYPE_DATE, SortUtils.TYPE_SORT_BY_ASC, list);
        assertEquals("c.mp4 b.mp4 a.mp4", names(list));
        // Size with the descending code puts the smallest first: a (10), c (20), b (30).
        SortUtils.sortFileBeans(SortUtils.TYPE_SIZE, SortUtils.TYPE_SORT_BY_DESC, list);
        assertEquals("a.mp4 c.mp4 b.mp4", names(list));
    }

    @Test
    public void albumWithTheNewestImageComesFirst() throws Exception {
        FileGroup old = new FileGroup();
        old.path = "/old";
        old.setLatestModified(at(1, 8, 0));
        FileGroup recent = new FileGroup();
        recent.path = "/recent";
        recent.setLatestModified(at(9, 8, 0));
        List<FileGroup> albums = new ArrayList<>(Arrays.asList(old, recent));
        // With true, the albums are ordered by latest modified time, newest first, so day 9 comes
        // before day 1.
        SortUtils.sortFoldersByDate(albums, true);
        assertEquals("/recent", albums.get(0).path);
    }
}
