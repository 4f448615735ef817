/*
 * Sorts lists of file entries, folder groups, FileEntry2 items and local files in place by name,
 * date or size, and saves each category's sort choice through SpUtils. Each public sort method
 * wraps a private three-way comparison in a Comparator and passes it to Collections.sort, wrapped
 * in Collections.reverseOrder when reverse is true. sortFileBeans and sortFolderBeans choose the
 * sort method from a type constant and a direction constant. Each comparator moves null items, and
 * in several of them missing or zero-valued items, to one end before comparing real values. Name
 * comparisons use NaturalOrderComparator, which walks both strings with cursors, compares digit
 * runs by numeric value, and compares letters case-insensitively through a locale Collator.
 */
package filemanger.manager.iostudio.manager.utils;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.bean.FileGroup;
import filemanger.manager.iostudio.manager.bean.LocalFile;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import unnamed.FileEntry2;

/**
 * 文件排序相关工具类
 */

public class SortUtils {

    //排序分类
    public static final int TYPE_NONE = -1;
    /**
     * Primary sort fields, stored as ints under the category keys below and mapped to and from
     * menu ids by sortIdToType and sortTypeToId; TYPE_NONE (-1) marks "no choice".
     */
    public static final int TYPE_NAME = 1;
    public static final int TYPE_DATE = 2;
    public static final int TYPE_SIZE = 3;
    //排序子分类
    public static final int TYPE_SORT_BY_ASC = 4;
    public static final int TYPE_SORT_BY_DESC = 5;


    //排序文件bean
    public static void sortFileBeans(int type, int subType, List<FileEntry> listFile) {
        if (listFile == null) {
            return;
        }
        // A type outside NAME, DATE and SIZE, including TYPE_NONE, matches no case and leaves the
        // list unchanged.
        switch (type) {
            case TYPE_NAME: {
                // Name reverses when the subtype is not ASC, so ASC gives A before B, while DESC,
                // TYPE_NONE or any other value gives B before A.
                sortByName(listFile, subType != TYPE_SORT_BY_ASC);
                break;
            }
            case TYPE_DATE: {
                // Date and size reverse when the subtype is ASC. The natural date order is oldest
                // first, because a newer left entry returns 1, so ASC yields newest first and any
                // other subtype yields oldest first.
                sortByDate(listFile, subType == TYPE_SORT_BY_ASC);
                break;
            }
            case TYPE_SIZE: {
                // The natural size order is smallest first, so ASC yields largest first, and
                // entries without a source then move to the front because the whole comparator is
                // reversed.
                sortBySize(listFile, subType == TYPE_SORT_BY_ASC);
                break;
            }
        }
    }

    //排序文件夹bean
    public static void sortFolderBeans(int type, int subType, List<FileGroup> listPathGroup) {
        if (listPathGroup == null) {
            return;
        }
        // Uses the same direction mapping as sortFileBeans: name reverses for a non-ASC subtype,
        // and date and size reverse for ASC.
        switch (type) {
            case TYPE_NAME: {
                sortFoldersByName(listPathGroup, subType != TYPE_SORT_BY_ASC);
                break;
            }
            case TYPE_DATE: {
                // With ASC the folder date comparator is reversed, so folders whose latest
                // modified time is 0 come first, followed by the newest.
                sortFoldersByDate(listPathGroup, subType == TYPE_SORT_BY_ASC);
                break;
            }
            case TYPE_SIZE: {
                // With ASC, totals 3, 0 and 5 end up ordered 0, 5, 3, because reversing also flips
                // the rule that puts zero totals last.
                sortFoldersBySize(listPathGroup, subType == TYPE_SORT_BY_ASC);
                break;
            }
        }
    }

    /**
     * 根据文件名排序
     */
    private static int compareFileByName(FileEntry lFile, FileEntry rFile) {
        // Comparison between pointers.
        if (lFile == rFile) {
            return 0;
        }

        // Entries without a usable source are treated as invalid.
        boolean lFileInvalid = ((lFile == null) || (lFile.source == null) || !lFile.source.exists());
        boolean rFileInvalid = ((rFile == null) || (rFile.source == null) || !rFile.source.exists());

        // Invalid entries are put last.
        if (lFileInvalid && rFileInvalid) {
            return 0;
        } else if (lFileInvalid) {
            // A left entry that is null, has no source, or whose source reports not existing
            // returns 1, so it sorts after every valid entry in the natural order.
            return 1;
        } else if (rFileInvalid) {
            return -1;
        }
        // A new NaturalOrderComparator is built for each pair because it keeps cursor positions
        // that compare() advances and never resets.
        return new NaturalOrderComparator(lFile.getName(), rFile.getName()).compare();
    }

    public static void sortByName(List<FileEntry> list, boolean reverse) {
        if (list == null) {
            return;
        }
        Comparator<FileEntry> comparator = (o1, o2) -> {
            return compareFileByName(o1, o2);
        };
        // Collections.sort sorts the list in place and is stable, so entries that compare equal
        // keep their input order; the list must support set. Collections.reverseOrder negates
        // every result, including the ones that move invalid entries to the end.
        Collections.sort(list, reverse ? Collections.reverseOrder(comparator) : comparator);
    }

    /**
     * 根据修改时间排序
     */
    private static int compareFileByLastModified(FileEntry lFile, FileEntry rFile) {
        // Check pointers first.
        if (lFile == rFile) {
            return 0;
        }
        boolean lFileIsNull = (lFile == null);
        boolean rFileIsNull = (rFile == null);

        // If one of objects is a null pointer then we put null last.
        if (lFileIsNull) {
            // Both being null is already caught by the identity check above, so only one side can
            // be null here, and the null side goes last.
            return 1;
        }
        if (rFileIsNull) {
            return -1;
        }

        // Compares the modification time.
        if (lFile.getLastModified() > rFile.getLastModified()) {
            // With times 200 and 100, the left side is newer and returns 1, so the natural order
            // runs from oldest to newest.
            return 1;
        }
        if (lFile.getLastModified() < rFile.getLastModified()) {
            return -1;
        }

        return 0;
    }

    public static void sortByDate(List<FileEntry> list, boolean reverse) {
        if (list == null) {
            return;
        }
        Comparator<FileEntry> comparator = (o1, o2) -> {
            return compareFileByLastModified(o1, o2);
        };
        Collections.sort(list, reverse ? Collections.reverseOrder(comparator) : comparator);
    }

    /**
     * 根据文件长度排序
     */
    private static int compareFileByLength(FileEntry lFile, FileEntry rFile) {
        // Check pointers first.
        if (lFile == rFile) {
            return 0;
        }
        // A null source counts as missing here; unlike the name comparator, this does not check
        // whether the source exists.
        boolean lFileIsNull = (lFile == null || lFile.source == null);
        boolean rFileIsNull = (rFile == null || rFile.source == null);

        // If both objects are null they are identical.
        if (lFileIsNull && rFileIsNull) {
            return 0;
        }

        // If one of objects is a null pointer then we put null last.
        if (lFileIsNull) {
            return 1;
        }
        if (rFileIsNull) {
            return -1;
        }

        // Compares the length.
        if (lFile.getLength() > rFile.getLength()) {
            // Lengths compare directly, so an entry of length 0 sorts ahead of larger ones and is
            // not treated as missing.
            return 1;
        }
        if (lFile.getLength() < rFile.getLength()) {
            return -1;
        }

        return 0;
    }

    public static void sortBySize(List<FileEntry> list, boolean reverse) {
        if (list == null) {
            return;
        }
        Comparator<FileEntry> comparator = (o1, o2) -> {
            return compareFileByLength(o1, o2);
        };
        Collections.sort(list, reverse ? Collections.reverseOrder(comparator) : comparator);
    }

    /**
     * 根据文件夹名称排序
     */
    private static int compareFoldersByName(FileGroup lFile, FileGroup rFile) {
        // Check for null pointers.
        boolean lFileIsNull = (lFile == null);
        boolean rFileIsNull = (rFile == null);

        // If one of objects is a null pointer then we put null first.
        if (lFileIsNull) {
            // Nulls go first here, the opposite of the file comparators, so sortFoldersByName with
            // reverse true moves them to the end.
            return -1;
        }
        if (rFileIsNull) {
            return 1;
        }

        // Folders compare by getName2(), not getName(); a null name makes the
        // NaturalOrderComparator constructor throw NullPointerException.
        return new NaturalOrderComparator(lFile.getName2(), rFile.getName2()).compare();
    }

    public static void sortFoldersByName(List<FileGroup> list, boolean reverse) {
        if (list == null) {
            return;
        }
        Comparator<FileGroup> comparator = (o1, o2) -> {
            return compareFoldersByName(o1, o2);
        };
        Collections.sort(list, reverse ? Collections.reverseOrder(comparator) : comparator);
    }

    /**
     * 根据文件夹总大小排序
     */
    private static int compareFoldersByTotal(FileGroup lFile, FileGroup rFile) {
        // Null or zero values are treated as missing.
        boolean lFileIsNull = (lFile == null || lFile.getTotal() == 0);
        boolean rFileIsNull = (rFile == null || rFile.getTotal() == 0);

        // If both values are missing they are identical.
        if (lFileIsNull && rFileIsNull) {
            return 0;
        }

        // Missing values are put last.
        if (lFileIsNull) {
            return 1;
        }
        if (rFileIsNull) {
            return -1;
        }


        // Compares the values.
        if (lFile.getTotal() > rFile.getTotal()) {
            // Only non-zero totals reach this point, so a larger total returns 1 and the natural
            // order runs from smallest to largest.
            return 1;
        }
        if (lFile.getTotal() < rFile.getTotal()) {
            return -1;
        }
        return 0;
    }

    public static void sortFoldersBySize(List<FileGroup> list, boolean reverse) {
        if (list == null) {
            return;
        }
        Comparator<FileGroup> comparator = (o1, o2) -> {
            return compareFoldersByTotal(o1, o2);
        };
        // With reverse true, totals 3, 0 and 5 end up as 0, 5, 3, because reversal also flips the
        // rule that puts zeros last.
        Collections.sort(list, reverse ? Collections.reverseOrder(comparator) : comparator);
    }

    /**
     * 根据修改时间排序
     */
    private static int compareFoldersByLatestModified(FileGroup lFile, FileGroup rFile) {
        // Null or zero values are treated as missing.
        boolean lFileIsNull = (lFile == null || lFile.getLatestModified() == 0);
        // A latest modified time of 0 counts the same as a null group and goes after all dated
        // groups in the natural order.
        boolean rFileIsNull = (rFile == null || rFile.getLatestModified() == 0);

        // If both values are missing they are identical.
        if (lFileIsNull && rFileIsNull) {
            return 0;
        }

        // Missing values are put last.
        if (lFileIsNull) {
            return 1;
        }
        if (rFileIsNull) {
            return -1;
        }


        // Compares the modification time.
        if (lFile.getLatestModified() > rFile.getLatestModified()) {
            // Only non-zero times get here; a later time returns 1, so the natural order runs from
            // oldest to newest.
            return 1;
        }
        if (lFile.getLatestModified() < rFile.getLatestModified()) {
            return -1;
        }
        return 0;
    }

    public static void sortFoldersByDate(List<FileGroup> list, boolean reverse) {
        if (list == null) {
            return;
        }
        Comparator<FileGroup> comparator = (o1, o2) -> {
            return compareFoldersByLatestModified(o1, o2);
        };
        Collections.sort(list, reverse ? Collections.reverseOrder(comparator) : comparator);
    }


    /**
     * 根据修改时间排序
     */
    private static int compareEntriesByDate(FileEntry2 lFile, FileEntry2 rFile) {
        // Check pointers first.
        if (lFile == rFile) {
            return 0;
        }
        // FileEntry2 items need only be non-null; a zero modified time compares as an ordinary
        // oldest value rather than as missing.
        boolean lFileIsNull = (lFile == null);
        boolean rFileIsNull = (rFile == null);

        // If one of objects is a null pointer then we put null last.
        if (lFileIsNull) {
            return 1;
        }
        if (rFileIsNull) {
            return -1;
        }

        // Compares the modification time.
        if (lFile.getLastModified() > rFile.getLastModified()) {
            return 1;
        }
        if (lFile.getLastModified() < rFile.getLastModified()) {
            return -1;
        }

        return 0;
    }

    public static void sortEntriesByDate(List<FileEntry2> list, boolean reverse) {
        if (list == null) {
            return;
        }
        Comparator<FileEntry2> comparator = (o1, o2) -> {
            return compareEntriesByDate(o1, o2);
        };
        // Natural order is oldest first, with nulls last; reverse true gives newest first with
        // nulls at the front.
        Collections.sort(list, reverse ? Collections.reverseOrder(comparator) : comparator);
    }


    /**
     * 根据修改时间排序
     */
    private static int compareEntriesByLastModified(FileEntry2 lFile, FileEntry2 rFile) {
        // Check pointers first.
        if (lFile == rFile) {
            return 0;
        }
        // Applies the same rules as compareEntriesByDate: nulls last, then ascending by
        // getLastModified().
        boolean lFileIsNull = (lFile == null);
        boolean rFileIsNull = (rFile == null);

        // If one of objects is a null pointer then we put null last.
        if (lFileIsNull) {
            return 1;
        }
        if (rFileIsNull) {
            return -1;
        }

        // Compares the modification time.
        if (lFile.getLastModified() > rFile.getLastModified()) {
            return 1;
        }
        if (lFile.getLastModified() < rFile.getLastModified()) {
            return -1;
        }

        return 0;
    }

    public static void sortEntriesByLastModified(List<FileEntry2> list, boolean reverse) {
        if (list == null) {
            return;
        }
        Comparator<FileEntry2> comparator = (o1, o2) -> {
            return compareEntriesByLastModified(o1, o2);
        };
        Collections.sort(list, reverse ? Collections.reverseOrder(comparator) : comparator);
    }


    /**
     * 根据修改时间排序
     */
    private static int compareLocalFileByLastModified(LocalFile lFile, LocalFile rFile) {
        // Check pointers first.
        if (lFile == rFile) {
            return 0;
        }
        // A LocalFile counts as missing when it is null, when exists2() returns false, or when its
        // modified time is 0, and missing files go after dated ones.
        boolean lFileIsNull = (lFile == null || !lFile.exists2() || lFile.getLastModified() == 0);
        boolean rFileIsNull = (rFile == null || !rFile.exists2() || rFile.getLastModified() == 0);

        // If both objects are missing they are identical.
        if (lFileIsNull && rFileIsNull) {
            return 0;
        }

        // Missing files are put last.
        if (lFileIsNull) {
            return 1;
        }
        if (rFileIsNull) {
            return -1;
        }

        // Compares the modification time.
        if (lFile.getLastModified() > rFile.getLastModified()) {
            return 1;
        }
        if (lFile.getLastModified() < rFile.getLastModified()) {
            return -1;
        }

        return 0;
    }

    public static void sortLocalFilesByDate(List<LocalFile> list, boolean reverse) {
        if (list == null) {
            return;
        }
        Comparator<LocalFile> comparator = (o1, o2) -> {
            return compareLocalFileByLastModified(o1, o2);
        };
        // With reverse true, missing local files move to the front, ahead of the newest file.
        Collections.sort(list, reverse ? Collections.reverseOrder(comparator) : comparator);
    }


    /**
     * 根据文件名排序
     */
    private static int compareEntriesByFileName(FileEntry2 lFile, FileEntry2 rFile) {
        // Check pointers first.
        if (lFile == rFile) {
            return 0;
        }
        boolean lFileIsNull = (lFile == null);
        boolean rFileIsNull = (rFile == null);

        // If one of objects is a null pointer then we put null last.
        if (lFileIsNull) {
            return 1;
        }
        if (rFileIsNull) {
            // Only nulls are set apart; names compare through the natural-order rules, where
            // "file9" sorts before "file10".
            return -1;
        }

        // Compares the name.
        return new NaturalOrderComparator(lFile.getName(), rFile.getName()).compare();
    }

    public static void sortEntriesByFileName(List<FileEntry2> list, boolean reverse) {
        if (list == null) {
            return;
        }
        Comparator<FileEntry2> comparator = (o1, o2) -> {
            return compareEntriesByFileName(o1, o2);
        };
        Collections.sort(list, reverse ? Collections.reverseOrder(comparator) : comparator);
    }


    /**
     * 根据文件名排序
     */
    private static int compareEntriesByName(FileEntry2 lFile, FileEntry2 rFile) {
        // Check pointers first.
        if (lFile == rFile) {
            return 0;
        }
        boolean lFileIsNull = (lFile == null);
        boolean rFileIsNull = (rFile == null);

        // If one of objects is a null pointer then we put null last.
        if (lFileIsNull) {
            return 1;
        }
        if (rFileIsNull) {
            return -1;
        }

        // Compares the name.
        return new NaturalOrderComparator(lFile.getName(), rFile.getName()).compare();
    }

    public static void sortEntriesByName(List<FileEntry2> list, boolean reverse) {
        if (list == null) {
            return;
        }
        Comparator<FileEntry2> comparator = (o1, o2) -> {
            return compareEntriesByName(o1, o2);
        };
        // Natural order sorts names from A to Z with nulls last; reverse true puts nulls first.
        Collections.sort(list, reverse ? Collections.reverseOrder(comparator) : comparator);
    }

    public static void sortLocalFilesByName(List<LocalFile> list, boolean reverse) {
        if (list == null) {
            return;
        }
        Comparator<LocalFile> comparator = (o1, o2) -> {
            return compareLocalFileByName(o1, o2);
        };
        // Local files are compared only by name; unlike the date and size comparators, a file that
        // does not exist is not moved aside.
        Collections.sort(list, reverse ? Collections.reverseOrder(comparator) : comparator);
    }


    /**
     * 根据文件名排序
     */
    private static int compareLocalFileByName(LocalFile lFile, LocalFile rFile) {
        // Check pointers first.
        if (lFile == rFile) {
            // Same rules as the FileEntry2 name comparators: identity returns 0, nulls go last,
            // then natural-order names.
            return 0;
        }
        boolean lFileIsNull = (lFile == null);
        boolean rFileIsNull = (rFile == null);

        // If one of objects is a null pointer then we put null last.
        if (lFileIsNull) {
            return 1;
        }
        if (rFileIsNull) {
            return -1;
        }

        // Compares the name.
        return new NaturalOrderComparator(lFile.getName(), rFile.getName()).compare();
    }

    /**
     * Uses the plain length comparator, so zero-length entries sort as the smallest rather than
     * being pushed to the end.
     */
    public static void sortEntriesBySize(List<FileEntry2> list, boolean reverse) {
        if (list == null) {
            return;
        }
        Comparator<FileEntry2> comparator = (o1, o2) -> {
            return compareEntriesByLength(o1, o2);
        };
        Collections.sort(list, reverse ? Collections.reverseOrder(comparator) : comparator);
    }


    /**
     * 根据文件长度排序
     */
    private static int compareEntriesByLength(FileEntry2 lFile, FileEntry2 rFile) {
        // Check pointers first.
        if (lFile == rFile) {
            return 0;
        }
        boolean lFileIsNull = (lFile == null);
        boolean rFileIsNull = (rFile == null);

        // If both objects are null they are identical.
        if (lFileIsNull && rFileIsNull) {
            // This branch cannot be reached, because two nulls are already caught by the identity
            // check.
            return 0;
        }

        // If one of objects is a null pointer then we put null last.
        if (lFileIsNull) {
            return 1;
        }
        if (rFileIsNull) {
            return -1;
        }

        // Compares the length.
        if (lFile.getLength() > rFile.getLength()) {
            return 1;
        }
        if (lFile.getLength() < rFile.getLength()) {
            return -1;
        }

        return 0;
    }

    /**
     * Unlike sortEntriesBySize, zero-length entries are grouped with nulls at the end of the
     * natural order, and at the front when reverse is true.
     */
    public static void sortEntriesByNonEmptyLength(List<FileEntry2> list, boolean reverse) {
        if (list == null) {
            return;
        }
        Comparator<FileEntry2> comparator = (o1, o2) -> {
            return compareEntriesByNonEmptyLength(o1, o2);
        };
        Collections.sort(list, reverse ? Collections.reverseOrder(comparator) : comparator);
    }


    /**
     * 根据文件长度排序，长度为 0 的排在最后
     */
    private static int compareEntriesByNonEmptyLength(FileEntry2 lFile, FileEntry2 rFile) {
        // Check pointers first.
        if (lFile == rFile) {
            return 0;
        }
        // A length of 0 counts as missing; for example, lengths 0, 7 and 2 sort as 2, 7, 0.
        boolean lFileIsNull = (lFile == null || lFile.getLength() == 0);
        boolean rFileIsNull = (rFile == null || rFile.getLength() == 0);

        // If both objects are missing they are identical.
        if (lFileIsNull && rFileIsNull) {
            return 0;
        }

        // Missing or empty entries are put last.
        if (lFileIsNull) {
            return 1;
        }
        if (rFileIsNull) {
            return -1;
        }

        // Compares the length.
        if (lFile.getLength() > rFile.getLength()) {
            return 1;
        }
        if (lFile.getLength() < rFile.getLength()) {
            return -1;
        }

        return 0;
    }

    /**
     * Local files always use the non-empty rule, so files that are missing, do not exist or are
     * empty trail the sized ones.
     */
    public static void sortLocalFilesBySize(List<LocalFile> list, boolean reverse) {
        if (list == null) {
            return;
        }
        Comparator<LocalFile> comparator = (o1, o2) -> {
            return compareLocalFileByNonEmptyLength(o1, o2);
        };
        Collections.sort(list, reverse ? Collections.reverseOrder(comparator) : comparator);
    }

    /**
     * 根据文件长度排序，不存在或长度为 0 的排在最后
     */
    private static int compareLocalFileByNonEmptyLength(LocalFile lFile, LocalFile rFile) {
        // Check pointers first.
        if (lFile == rFile) {
            return 0;
        }
        // A file counts as missing when it is null, when exists2() is false, or when getLength()
        // is 0; missing files compare equal to each other, and the stable sort keeps their order.
        boolean lFileIsNull = (lFile == null || !lFile.exists2() || lFile.getLength() == 0);
        boolean rFileIsNull = (rFile == null || !rFile.exists2() || rFile.getLength() == 0);

        // If both objects are missing they are identical.
        if (lFileIsNull && rFileIsNull) {
            return 0;
        }

        // Missing or empty files are put last.
        if (lFileIsNull) {
            return 1;
        }
        if (rFileIsNull) {
            return -1;
        }

        // Compares the length.
        if (lFile.getLength() > rFile.getLength()) {
            return 1;
        }
        if (lFile.getLength() < rFile.getLength()) {
            return -1;
        }

        return 0;
    }

    private static void putSortValue(String key, int value) {
        // Sub-sort setters go through this helper, while main-sort setters call SpUtils.putInt2
        // directly with the same kind of key.
        SpUtils.putInt2(key, value);
    }

    private static int getSortValue(String key) {
        // TYPE_NONE is passed as the default, so a key that was never written reads back as -1
        // unless the caller replaces it.
        return SpUtils.getInt2(key, TYPE_NONE);
    }

    public static int sortIdToType(int anInt) {
        // Maps a sort-menu view id to its constant; any other id gives TYPE_NONE.
        switch (anInt) {
            case R.id.sort_by_name:
                return TYPE_NAME;
            case R.id.sort_by_date:
                return TYPE_DATE;
            case R.id.sort_by_size:
                return TYPE_SIZE;
            case R.id.sort_by_asc:
                return TYPE_SORT_BY_ASC;
            case R.id.sort_by_desc:
                return TYPE_SORT_BY_DESC;
        }
        return TYPE_NONE;
    }

    public static int sortTypeToId(int anInt) {
        // This is the inverse of sortIdToType for the five constants, and any other value,
        // including TYPE_NONE, gives 0.
        switch (anInt) {
            case TYPE_NAME:
                return R.id.sort_by_name;
            case TYPE_DATE:
                return R.id.sort_by_date;
            case TYPE_SIZE:
                return R.id.sort_by_size;
            case TYPE_SORT_BY_ASC:
                return R.id.sort_by_asc;
            case TYPE_SORT_BY_DESC:
                return R.id.sort_by_desc;
        }
        return 0;
    }


    public static int getVideoSort() {
        // The video main sort defaults to TYPE_DATE, while the zip, file, download and doc main
        // sorts default to TYPE_NONE.
        return SpUtils.getInt2("sort_video", TYPE_DATE);
    }

    public static int getVideoSubSort() {
        int value = getSortValue("sort_video_sub");
        // An unset or stored TYPE_NONE value reads back as ASC; through sortFileBeans this means
        // newest first for date.
        if (value == TYPE_NONE) {
            value = TYPE_SORT_BY_ASC;
        }
        return value;
    }

    public static void setVideoSort(int value) {
        SpUtils.putInt2("sort_video", value);
    }

    public static void setVideoSubSort(int value) {
        putSortValue("sort_video_sub", value);
    }

    public static void setZipSort(int value) {
        SpUtils.putInt2("sort_zip", value);
    }

    public static void setZipSubSort(int value) {
        putSortValue("sort_zip_sub", value);
    }

    public static int getZipSort() {
        // A stored or default TYPE_NONE passed to sortFileBeans leaves the list unsorted.
        return SpUtils.getInt2("sort_zip", TYPE_NONE);
    }

    public static int getZipSubSort() {
        // No fallback is applied, so this can return TYPE_NONE, which sortFileBeans treats as
        // non-ASC: names from Z to A, dates oldest first.
        return getSortValue("sort_zip_sub");
    }

    public static void setFileSort(int value) {
        SpUtils.putInt2("sort_file", value);
    }

    public static int getFileSort() {
        // Defaults to TYPE_NONE when unset, like the zip and doc main sorts.
        return SpUtils.getInt2("sort_file", TYPE_NONE);
    }

    public static void setFileSubSort(int value) {
        putSortValue("sort_file_sub", value);
    }

    public static int getFileSubSort() {
        // Returns TYPE_NONE when unset, with no fallback to ASC.
        return getSortValue("sort_file_sub");
    }

    public static void setFileDownloadSort(int value) {
        SpUtils.putInt2("sort_file_download", value);
    }

    public static int getFileDownloadSort() {
        // The download list has its own keys, separate from the general file sort.
        return SpUtils.getInt2("sort_file_download", TYPE_NONE);
    }

    public static void setFileDownloadSubSort(int value) {
        putSortValue("sort_file_download_sub", value);
    }

    public static int getFileDownloadSubSort() {
        // Returns TYPE_NONE when unset, like the other non-media sub sorts.
        return getSortValue("sort_file_download_sub");
    }

    public static void setDocSort(int value) {
        SpUtils.putInt2("sort_doc", value);
    }

    public static void setDocSubSort(int value) {
        putSortValue("sort_doc_sub", value);
    }

    public static int getDocSort() {
        // Defaults to TYPE_NONE, so callers must handle the case where no sort is chosen.
        return SpUtils.getInt2("sort_doc", TYPE_NONE);
    }

    public static int getDocSubSort() {
        return getSortValue("sort_doc_sub");
    }

    public static void setAudioSort(int value) {
        SpUtils.putInt2("sort_audio", value);
    }

    public static void setAudioSubSort(int value) {
        putSortValue("sort_audio_sub", value);
    }

    public static int getAudioSort() {
        // Audio and app main sorts default to TYPE_DATE, like video.
        return SpUtils.getInt2("sort_audio", TYPE_DATE);
    }

    public static int getAudioSubSort() {
        // Falls back to ASC when unset, the same rule as the video and app sub sorts.
        int value = getSortValue("sort_audio_sub");
        if (value == TYPE_NONE) {
            value = TYPE_SORT_BY_ASC;
        }
        return value;
    }

    public static void setAppSort(int value) {
        SpUtils.putInt2("sort_app", value);
    }


    public static void setAppSubSort(int value) {
        putSortValue("sort_app_sub", value);
    }

    public static int getAppSort() {
        // Defaults to TYPE_DATE when no app sort has been stored.
        return SpUtils.getInt2("sort_app", TYPE_DATE);
    }

    public static int getAppSubSort() {
        // Falls back to ASC when the stored value is TYPE_NONE.
        int value = getSortValue("sort_app_sub");
        if (value == TYPE_NONE) {
            value = TYPE_SORT_BY_ASC;
        }
        return value;
    }

    /**
     * Compares one pair of strings per instance; it does not implement Comparator, and each call
     * to compare() consumes the cursor state set up by the constructor.
     */
    public static class NaturalOrderComparator  {

        /**
         * Locale for the Collator used in compareChars; a null locale falls back to raw char
         * differences.
         */
        private Locale mLocale;
        private String mLeft, mRight;
        /**
         * Both cursors advance one character per loop step, but compareNumericRun can move them by
         * different amounts when digit runs have different lengths or leading zeros.
         */
        private int mLeftLength, mRightLength, mLeftPos, mRightPos;

        /**
         * Both strings must be non-null, because length() is called on them here.
         */
        public NaturalOrderComparator(String left, String right) {
            mLeft = left;
            mRight = right;
            // The locale is read once per instance from the application instance.
            mLocale = MyApplication.getInstance().getLocale();
            mLeftLength = left.length();
            mRightLength = right.length();
            mRightPos = 0;
            mLeftPos = 0;
        }

        /**
         * Character classes rank digits first, then other symbols, then letters. Within a class,
         * digit runs compare by value and letters or symbols through compareChars; the first
         * non-zero result ends the walk.
         */
        public int compare() {
            int result = 0;
            // The walk stops at the first difference or when either string runs out, whichever
            // comes first.
            while (result == 0 && mLeftPos < mLeftLength && mRightPos < mRightLength) {

                final char leftChar = mLeft.charAt(mLeftPos);
                final char rightChar = mRight.charAt(mRightPos);

                // If they are numeric then compare the numeric values.
                if (Character.isDigit(leftChar)) {
                    // A digit sorts before any non-digit
                    if (Character.isDigit(rightChar)) {

                        // Both sides start a digit run, so the whole run is compared at once and
                        // the cursors are left on the last digit of each run.
                        result = compareNumericRun();

                    } else {
                        // Any non-digit on the right ranks after a digit, so for example "1a"
                        // sorts before "a1".
                        result = -1;
                    }
                } else if (Character.isLetter(leftChar)) {

                    // Putting a digit before a letter
                    if (Character.isDigit(rightChar)) {

                        // A letter ranks after a digit.
                        result = 1;

                        // Alphabetic comparison
                    } else if (Character.isLetter(rightChar)) {

                        result = compareChars(true);

                    } else {

                        // A letter also ranks after a symbol, so "_a" sorts before "ba".
                        result = 1;

                    }
                } else {
                    // Sort other symbols after digits and before letters
                    if (Character.isDigit(rightChar)) {

                        result = 1;

                    } else if (Character.isLetter(rightChar)) {

                        result = -1;

                    } else {
                        // Two non-letter, non-digit characters, such as '-' and '_', are ordered
                        // by compareChars without case folding.
                        result = compareChars(false);
                    }
                }

                // Moves both cursors one step. After a numeric run, this step lands just past each
                // run, because compareNumericRun stepped back by one.
                mLeftPos++;
                // If no difference is found, the shorter string comes first: "abc" against "abcd"
                // gives 3 - 4 = -1. Full lengths are used, so "a01" against "a1" is decided inside
                // compareNumericRun before this point.
                mRightPos++;
            }

            // The shortest one is in the end of the sort
            return result == 0 ? mLeftLength - mRightLength : result;
        }

        /**
         * For "file10" against "file9": the left run "10" has 2 significant digits and the right
         * run "9" has 1, so the result is 2 - 1 = 1 and "file9" sorts first.
         */
        private int compareNumericRun() {
            int leftRunEnd = mLeftPos + 1;
            while (leftRunEnd < mLeftLength && Character.isDigit(mLeft.charAt(leftRunEnd))) {
                leftRunEnd++;
            }
            // The run length counts leading zeros; it is kept for the tie-break when the numeric
            // values are equal.
            final int leftRunLength = leftRunEnd - mLeftPos;
            // Skip leading zeros
            while (mLeftPos < leftRunEnd && mLeft.charAt(mLeftPos) == '0') {
                mLeftPos++;
            }

            int rightRunEnd = mRightPos + 1;
            while (rightRunEnd < mRightLength && Character.isDigit(mRight.charAt(rightRunEnd))) {
                rightRunEnd++;
            }
            final int rightRunLength = rightRunEnd - mRightPos;
            // Skip leading zeros
            while (mRightPos < rightRunEnd && mRight.charAt(mRightPos) == '0') {
                mRightPos++;
            }

            // Compares the counts of significant digits; more digits means a larger value. Runs
            // that are all zeros have 0 significant digits. For "01" against "1" both counts are
            // 1, so the digits are compared next.
            final int diff = (leftRunEnd - mLeftPos) - (rightRunEnd - mRightPos);

            if (diff != 0) {
                return diff;
            }

            // Equal counts mean the value is decided by the first differing digit, using the char
            // difference. For example, "25" against "31" gives '2' - '3' = -1.
            while (mLeftPos < leftRunEnd && mRightPos < rightRunEnd) {
                final int diff2 = mLeft.charAt(mLeftPos++) - mRight.charAt(mRightPos++);
                if (diff2 != 0) {
                    return diff2;
                }
            }
            // Step back so the caller's increment lands after the run
            mLeftPos--;
            // For "01" against "1", the values are equal and the result is 1 - 2 = -1, so the run
            // with more leading zeros sorts first.
            mRightPos--;

            // Equal values: the run with more leading zeros sorts first
            return rightRunLength - leftRunLength;
        }

        /**
         * Compares the characters under both cursors without moving the cursors.
         */
        private int compareChars(boolean isLetter) {
            char leftChar = mLeft.charAt(mLeftPos);
            char rightChar = mRight.charAt(mRightPos);

            // Identical chars return 0 at once, without building a Collator.
            if (leftChar == rightChar) {
                return 0;
            }

            if (isLetter) {
                // Uppercasing first makes a case-only difference such as 'a' and 'A' equal, so
                // "abc" and "ABC" compare as 0.
                leftChar = Character.toUpperCase(leftChar);
                rightChar = Character.toUpperCase(rightChar);

                if (leftChar != rightChar) {
                    // Letters that still differ are compared in lowercase, so case does not affect
                    // their order.
                    leftChar = Character.toLowerCase(leftChar);
                    rightChar = Character.toLowerCase(rightChar);
                }
            }

            // Compare your characters with Locale
            if (mLocale != null) {
                // A Collator is created on each call and compares the two chars as one-character
                // strings in the locale's ordering.
                final Collator collator = Collator.getInstance(mLocale);
                if (collator != null) {
                    return collator.compare(String.valueOf(leftChar), String.valueOf(rightChar));
                }
            }

            // Let 'em as they are
            return leftChar - rightChar;
        }

    }
}
