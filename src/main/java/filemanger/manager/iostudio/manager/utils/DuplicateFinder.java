/*
 * Finds groups of duplicate files in two passes. Callers first register each path with its byte
 * size through addPath, which fills a lazily created map from size to paths. findDuplicates then
 * keeps only sizes held by more than one path, orders those groups largest size first, hashes the
 * head of each file with MD5, and buckets files of one size by that hash. Each bucket of two or
 * more files becomes a list of absolute paths, oldest modified first, and the whole result is
 * stored in groups. One shared instance is reached through getInstance or the Companion.
 */
package filemanger.manager.iostudio.manager.utils;

import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DuplicateFinder {
    public static final Companion Companion = new Companion(null);
    /**
     * Taken from SingletonHolder when this class is initialised, so every caller of getInstance
     * shares one size map and one groups result.
     */
    private static final DuplicateFinder INSTANCE = SingletonHolder.INSTANCE.getInstance();
    /**
     * Null until findDuplicates first runs; each run replaces it instead of merging into it.
     */
    private ArrayList<List<String>> groups;
    /**
     * Built on first getSizeMap call by SizeMapFactory; keys are the sizes callers pass to
     * addPath, not sizes read from disk.
     */
    private final Lazy sizeToPaths$delegate = LazyKt.lazy((Function0) SizeMapFactory.INSTANCE);

    private DuplicateFinder() {
    }

    /**
     * The marker argument is ignored; this only lets SingletonHolder reach the private
     * constructor.
     */
    public DuplicateFinder(DefaultConstructorMarker constructorMarker) {
        this();
    }

    public final ArrayList<List<String>> getGroups() {
        return this.groups;
    }

    /**
     * Files count as equal when their sizes match and the MD5 of their first headSize bytes
     * matches; content after the head is not compared.
     */
    public final List<List<String>> findDuplicates() {
        Map<Long, ArrayList<String>> sizeMap = getSizeMap();
        Map linkedHashMap = new LinkedHashMap();
        for (Map.Entry<Long, ArrayList<String>> value : sizeMap.entrySet()) {
            // A size held by one path cannot have a duplicate, so it is dropped before any file is
            // opened.
            if (((ArrayList) value.getValue()).size() > 1) {
                linkedHashMap.put(value.getKey(), value.getValue());
            }
        }
        List sizeGroups = MapsKt.toList(linkedHashMap);
        ArrayList arrayList = new ArrayList();
        List sortedGroups = CollectionsKt.sortedWith((Iterable) sizeGroups, (Comparator) new GroupSizeComparator());
        float size = (float) sortedGroups.size();
        // only the head of each file is hashed; a 1 MB budget is split across the size groups
        int headSize = (int) ((1024.0f / size) * 1024.0f);
        // Many groups shrink the share below a few bytes (300000 groups gives about 3.49, cast to
        // 3), so it is raised to 4.
        if (headSize < 4) {
            headSize = 4;
        }
        Iterator groupIterator = sortedGroups.iterator();
        while (groupIterator.hasNext()) {
            Pair sizeGroup = (Pair) groupIterator.next();
            // A new map for each size group, keyed by hex digest, so equal digests from files of
            // different sizes never merge.
            HashMap linkedHashMap2 = new HashMap();
            Iterator it2 = ((Iterable) sizeGroup.getSecond()).iterator();
            while (it2.hasNext()) {
                File file = new File((String) it2.next());
                String headHash = computeHeadHash(file, headSize);
                // An empty digest means the file could not be read or had no bytes, and such files
                // are left out of every group.
                if (!TextUtils.isEmpty(headHash)) {
                    ArrayList arrayList2 = (ArrayList) linkedHashMap2.get(headHash);
                    if (arrayList2 == null) {
                        arrayList2 = new ArrayList();
                    }
                    arrayList2.add(file);
                    linkedHashMap2.put(headHash, arrayList2);
                }
            }
            Collection<ArrayList> values = linkedHashMap2.values();
            Intrinsics.checkNotNullExpressionValue(values, "md5Map.values");
            for (List list : values) {
                if (list.size() > 1) {
                    // Sorted by FileModifiedComparator, so the oldest file of each duplicate set
                    // comes first.
                    CollectionsKt.sortWith(list, (Comparator) new FileModifiedComparator());
                    Collection arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault((Iterable) list, 10));
                    Iterator it3 = list.iterator();
                    while (it3.hasNext()) {
                        arrayList3.add(((File) it3.next()).getAbsolutePath());
                    }
                    arrayList.add(CollectionsKt.toMutableList((Collection) (List) arrayList3));
                }
            }
        }
        this.groups = arrayList;
        return arrayList;
    }

    /**
     * Appends the path to the list for size j; a path added twice appears twice in that list.
     */
    public final void addPath(String str, long j) {
        Intrinsics.checkNotNullParameter(str, "path");
        Map sizeMap = getSizeMap();
        ArrayList arrayList = (ArrayList) getSizeMap().get(Long.valueOf(j));
        if (arrayList == null) {
            arrayList = new ArrayList();
        }
        Collection arrayList2 = arrayList;
        arrayList2.add(str);
        sizeMap.put(Long.valueOf(j), arrayList2);
    }

    /**
     * Empties only the size map; groups keeps the result of the last findDuplicates call.
     */
    public final void clear2() {
        getSizeMap().clear();
    }

    /**
     * Hashes up to i bytes from a single read call and returns "" for an empty file, a missing MD5
     * provider or any IOException, including the file not opening; other throwables propagate
     * unchecked.
     */
    private final String computeHeadHash(File file, int i) {
        try {
            try {
                Closeable closeable = new RandomAccessFile(file, "r");
                Throwable error = null;
                String md5;
                try {
                    RandomAccessFile randomAccessFile = (RandomAccessFile) closeable;
                    MessageDigest instance = MessageDigest.getInstance("MD5");
                    byte[] bArr = new byte[i];
                    int read = randomAccessFile.read(bArr);
                    if (read == -1) {
                        return "";
                    }
                    instance.update(bArr, 0, read);
                    // BigInteger.toString drops leading zero digits, so a digest that starts with
                    // a zero byte comes out shorter than 32 characters.
                    md5 = new BigInteger(1, instance.digest()).toString(16);
                    // left-pad the hex digest to 32 characters
                    while (md5.length() < 32) {
                        md5 = "0" + md5;
                    }
                    Intrinsics.checkNotNullExpressionValue(md5, "md5");
                } catch (Throwable caught) {
                    error = caught;
                    throw error;
                } finally {
                    // Closes the file on every path; if the body threw, a close failure is added
                    // to that error rather than replacing it.
                    CloseableKt.closeFinally(closeable, error);
                }
                return md5;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return "";
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private final HashMap<Long, ArrayList<String>> getSizeMap() {
        return (HashMap) this.sizeToPaths$delegate.getValue();
    }

    public static final DuplicateFinder getInstance() {
        return INSTANCE;
    }

    /**
     * The unchecked generic cast lets a checked throwable escape without a throws clause; the
     * method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw (T) th;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        public final DuplicateFinder getInstance() {
            return DuplicateFinder.getInstance();
        }
    }

    private static final class SingletonHolder {
        private static final DuplicateFinder finder = new DuplicateFinder(null);
        public static final SingletonHolder INSTANCE = new SingletonHolder();

        private SingletonHolder() {
        }

        public final DuplicateFinder getInstance() {
            return finder;
        }
    }
}
