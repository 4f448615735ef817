/*
 * Background loader for video file entries that hands its results to a LoadCallback in stages. run
 * first tries the cached list from the path store and, only when that is null or empty, queries
 * the media store instead; each delivery is tagged with the DataSource it came from. It ends by
 * reporting -1 through deliverCount if the thread was interrupted, or by calling deliverLoaded
 * otherwise.
 */
package filemanger.manager.iostudio.manager.func.video;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.utils.MediaUtils;

import java.util.List;

import unnamed.DataLoadTask;
import unnamed.LoadCallback;
import unnamed.VideoPathStore;

public class MediaLoadTask extends DataLoadTask {
    public MediaLoadTask(LoadCallback callback) {
        super(callback);
    }

    /**
     * Starts the load on the background runner.
     */
    public void load() {
        // run executes on the application's background runner, not on the calling thread.
        MyApplication.getInstance().runInBackground(this);
    }

    public List<FileEntry> loadFromDatabase() {
        List<FileEntry> list = new VideoPathStore().loadAll();
        // An empty cache becomes null, so run treats no rows and no store the same way.
        if (list.isEmpty()) return null;
        return list;
    }

    public List<FileEntry> loadFromDisk() { return null; }

    public List<FileEntry> loadFromMediaStore() {
        return MediaUtils.queryVideoFiles();
    }

    @Override
    public void run() {
        List<FileEntry> list = loadFromDatabase();
        if (list != null && list.size() > 0) {
            deliverLoadedFrom(list, LoadCallback.DataSource.DATABASE);
        } else {
            // Fall back to the media store when the database has nothing cached
            List<FileEntry> mediaStoreList = loadFromMediaStore();
            if (mediaStoreList != null) {
                deliverLoadedFrom(mediaStoreList, LoadCallback.DataSource.MEDIASTORE);
            }
        }

        List<FileEntry> diskList = loadFromDisk();
        if (diskList != null && diskList.size() > 0) {
            new VideoPathStore().replaceAll(diskList);
            if (list == null || list.size() != diskList.size()) {
                deliverLoadedFrom(diskList, LoadCallback.DataSource.DISK);
            }
        }

        if (Thread.currentThread().isInterrupted()) {
            deliverCount(-1);
        } else {
            deliverLoaded(null);
        }
    }
}
