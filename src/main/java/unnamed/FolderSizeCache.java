package unnamed;

import android.os.Handler;
import android.os.Looper;

import filemanger.manager.iostudio.manager.bean.MyDiskInfo;
import filemanger.manager.iostudio.manager.utils.DiskUtils;
import filemanger.manager.iostudio.manager.utils.DuplicateFinder;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Walks the storage disks and keeps the total size of every folder (path to bytes). The walk also
 * hands each file to DuplicateFinder, which groups duplicates by size from it.
 */
public final class FolderSizeCache {

    public interface FolderSizeListener {
        void onPathChanged(String dir);
    }

    private static final FolderSizeCache INSTANCE = new FolderSizeCache();

    private volatile HashMap<String, Long> sizeCache = new HashMap<>();
    private final List<FolderSizeListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FolderSizeCache() {
    }

    public static FolderSizeCache getInstance() {
        return INSTANCE;
    }

    public void addListener(FolderSizeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(FolderSizeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Walks every non-USB disk and returns folder path to total size; null when there is no disk.
     */
    public HashMap<String, Long> loadCache() {
        List<MyDiskInfo> disks = DiskUtils.getAllDisks();
        HashMap<String, Long> result = null;
        for (MyDiskInfo disk : disks) {
            if (disk.isUsb()) {
                continue;
            }
            if (result == null) {
                result = new HashMap<>();
            }
            walk(new File(disk.getPath()), result, true);
        }
        return result;
    }

    private long walk(File dir, HashMap<String, Long> sizes, boolean findDuplicates) {
        long total = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (java.nio.file.Files.isSymbolicLink(file.toPath())) {
                    continue;
                }
                if (file.isDirectory()) {
                    total += walk(file, sizes, findDuplicates);
                } else {
                    long length = file.length();
                    if (findDuplicates) {
                        DuplicateFinder.getInstance().addPath(file.getAbsolutePath(), length);
                    }
                    total += length;
                }
            }
        }
        sizes.put(dir.getAbsolutePath(), total);
        return total;
    }

    /**
     * Keeps the sizes of a finished walk and tells the listeners, on the main thread, that the
     * folder sizes changed.
     */
    public void saveCache(HashMap<String, Long> cache) {
        sizeCache = cache;
        mainHandler.post(() -> {
            for (String dir : cache.keySet()) {
                for (FolderSizeListener listener : listeners) {
                    listener.onPathChanged(dir);
                }
            }
        });
    }

    /**
     * The size of a folder from the last walk; a folder it has not seen is summed now.
     */
    public long getDirSize(String path) {
        Long size = sizeCache.get(path);
        if (size != null) {
            return size;
        }
        return walk(new File(path), new HashMap<>(), false);
    }

    /**
     * The size of a folder from the last walk, 0 when it has not been walked yet.
     */
    public long getSize(String path) {
        Long size = sizeCache.get(path);
        return size == null ? 0L : size;
    }
}
