/*
 * Each instance ties an integer category to a label. refresh shows the shared cached total when
 * one exists; otherwise it starts the loader chosen for that category. Loaders hand back file
 * lists, which are summed through runInBackground, except apps, which are summed inside a
 * runOnMainThread task, and downloads, which are measured directly. Every path ends in postSize,
 * which queues showSize to cache the total and write the formatted text. The cache is static, so
 * every instance shares one total per category until clearCache.
 */
package unnamed;

import android.app.Activity;
import android.os.Environment;
import android.util.SparseArray;
import android.widget.TextView;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.bean.MediaLoadListener;
import filemanger.manager.iostudio.manager.bean.LocalFile;
import filemanger.manager.iostudio.manager.bean.FileLoadListener;
import filemanger.manager.iostudio.manager.func.video.MediaLoadTask;
import filemanger.manager.iostudio.manager.func.video.audio.AudioLoader;
import filemanger.manager.iostudio.manager.utils.AppListLoader;
import filemanger.manager.iostudio.manager.utils.MediaUtils;
import filemanger.manager.iostudio.manager.utils.PropertyDialogs;
import filemanger.manager.iostudio.manager.utils.StorageFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Computes the total size of one file category in the background, caches it per category
 * and shows it in a label.
 */
public class CategorySizeView {

    /**
     * Keyed by category number. A missing key means no total was stored yet or the cache was
     * cleared, and refresh then loads again.
     */
    private static SparseArray<Long> sizeCache = new SparseArray<>();


    public static void putCachedSize(int category, long size) {
        sizeCache.put(category, size);
    }

    /**
     * Returns 0 for an uncached category, so a caller cannot tell an empty category from one never
     * measured.
     */
    public static long getCachedSize(int category) {
        Long size = sizeCache.get(category);
        return size == null ? 0 : size;
    }

    public static void clearCache() {
        sizeCache.clear();
    }

    private int category;
    private TextView label;

    public CategorySizeView(int category, TextView label) {
        this.category = category;
        this.label = label;
    }

    /**
     * Any cached total, including 0, is shown at once. Only a missing entry starts loadByType,
     * whose result arrives later through showSize.
     */
    public void refresh() {
        Long cached = sizeCache.get(category);
        if (cached != null) {
            label.setText(StorageFiles.formatSize(cached));
        }else {
            loadByType();
        }
    }

    /**
     * Only onLoadedFrom feeds the sum, and its source argument does not change the result.
     * onLoaded and onCountChanged are ignored.
     */
    private LoadCallback<FileEntry> createCallback() {
        return new LoadCallback<FileEntry>() {
            @Override
            public void onLoadedFrom(List<FileEntry> files, LoadCallback.DataSource source) {
                sumFilesAsync(files);
            }

            @Override
            public void onLoaded(List<FileEntry> files) {}

            @Override
            public void onCountChanged(int count) {}
        };
    }

    /**
     * Each case chooses the loader for one category number. A number with no case starts nothing,
     * so the label keeps its earlier text.
     */
    private void loadByType() {
        switch (category) {
            case 3:
                MediaUtils.loadImagesAsync((MediaLoadListener<FileEntry>) files -> sumFilesAsync((List) files));
                break;
            case 6:
                new AppListLoader()
                        .loadApps(new DataLoader<LocalFile>() {
                            @Override
                            public void load(List<LocalFile> list, LoadCallback2<LocalFile> callback2) {
                                MyApplication.getInstance().runOnMainThread(() -> sumSizes(list));
                            }

                            // Runs in the task given to runOnMainThread, then queues again through
                            // postSize. A null list gives 0.
                            private void sumSizes(List list) {
                                long size = 0;
                                if (list!=null) {
                                    for (LocalFile each : (List<LocalFile>) list) {
                                        // AppListLoader keeps each APK's byte length in
                                        // dateAdded.
                                        size+=each.dateAdded;
                                    }
                                }
                                postSize(size);
                            }
                        });
                break;
            case 2:
                new AudioLoader(createCallback())
                        .load();
                break;
            case 1:
                new MediaLoadTask(createCallback())
                        .load();
                break;
            case 9:
                // Categories 9, 12 and 7 deliver ArrayList<FileEntry2> and all go through
                // sumItemsAsync.
                MediaUtils.loadArchivesAsync((FileLoadListener<FileEntry2>) files -> sumItemsAsync(files));
                break;
            case 12:
                MediaUtils.loadLargeFilesAsync(files-> sumItemsAsync(files));
                break;
            case 7:
                MediaUtils.loadDocumentsAsync((MediaLoadListener<FileEntry2>) files -> sumItemsAsync(files));
                break;
            case 5:
                // Category 5 has no list loader; the directory size is measured in a background
                // task instead.
                MyApplication.getInstance().runInBackground(() -> loadDownloadsSize());
                break;

        }
    }

    /**
     * Measures the whole public Downloads directory in one StorageFiles.getFileSize call, then
     * hands the value back through runOnMainThread.
     */
    private void loadDownloadsSize() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);


        long size = StorageFiles.getFileSize(dir);

        MyApplication.getInstance().runOnMainThread(() -> onDownloadSize(size));
    }

    private void onDownloadSize(long size) {
        postSize(size);
    }

    private void sumItemsAsync(ArrayList<FileEntry2> items) {
        MyApplication.getInstance().runInBackground(() -> sumItems(items));
    }

    /**
     * Worked example: lengths 1024 and 3072 give 4096, which postSize sends on to showSize. Null
     * items give 0.
     */
    private void sumItems(ArrayList<FileEntry2> items) {
        long fileSize = 0;
        if (items!=null) {
            for (FileEntry2 fileEntry2 : items) {
                fileSize += fileEntry2.getLength();
            }
        }

        postSize(fileSize);
    }

    /**
     * Single exit for every loader, so cache writes and label updates always come from the queued
     * showSize task.
     */
    private void postSize(long size) {
        MyApplication.getInstance().runOnMainThread(() -> showSize(size));
    }

    private void showSize(long size) {
        Activity activity = PropertyDialogs.getActivity(label.getContext());
        // A result that arrives after the hosting activity is gone is dropped and not cached, so
        // the next refresh loads again.
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        sizeCache.put(category, size);
        label.setText(StorageFiles.formatSize(size));
    }

    private void sumFilesAsync(List<FileEntry> files) {
        MyApplication.getInstance().runInBackground(() -> sumFiles(files));
    }

    /**
     * Adds up getLength of each entry; a null list yields zero rather than an error.
     */
    private void sumFiles(List<FileEntry> files) {
        long fileSize = 0;
        if (files!=null) {
            for (FileEntry fileEntry2 : files) {
                fileSize+=fileEntry2.getLength();
            }
        }
        postSize(fileSize);
    }
}
