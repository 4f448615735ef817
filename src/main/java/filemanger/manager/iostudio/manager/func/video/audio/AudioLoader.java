/*
 * Loads the audio file list on a background thread and hands each result to the LoadCallback
 * together with its source. It tries the saved path table first and falls back to a MediaStore
 * query when the table is empty. A non-empty disk result then replaces the table. The task ends
 * with deliverCount(-1) if the thread was interrupted, else with deliverLoaded(null).
 */
package filemanger.manager.iostudio.manager.func.video.audio;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.utils.MediaUtils;

import java.util.List;

import unnamed.AudioPathTable;
import unnamed.DataLoadTask;
import unnamed.LoadCallback;

public class AudioLoader extends DataLoadTask {

    public AudioLoader(LoadCallback callback) {
        super(callback);
    }

    public void load() {
        MyApplication.getInstance().runInBackground(this);
    }

    public List<FileEntry> loadFromDatabase() {
        List<FileEntry> files = new AudioPathTable().loadAll();
        // An empty table is turned into null so run takes the MediaStore branch.
        if (files.isEmpty()) {
            return null;
        }

        return files;
    }

    public List<FileEntry> loadFromMediaStore() {
        return MediaUtils.queryAudioFiles();
    }

    @Override
    public void run() {
        List<FileEntry> files = loadFromDatabase();
        if (files != null && files.size() > 0) {
            deliverLoadedFrom(files, LoadCallback.DataSource.DATABASE);
        } else {//数据库没有
            List<FileEntry> entries = loadFromMediaStore();
            if (entries != null) {
                deliverLoadedFrom(entries, LoadCallback.DataSource.MEDIASTORE);
            }
        }

        List<FileEntry> diskAudios = loadFromDisk();
        if (diskAudios != null && diskAudios.size() > 0) {
            new AudioPathTable().replaceAll(diskAudios);
            // Skips a second delivery when the disk list has the same size as the database list;
            // with no database result the disk list is always delivered.
            if (files == null || files.size() != diskAudios.size())
                deliverLoadedFrom(diskAudios, LoadCallback.DataSource.DISK);
        }

        if (Thread.currentThread().isInterrupted()) {
            deliverCount(-1);
        } else {
            deliverLoaded(null);
        }
    }


    public List<FileEntry> loadFromDisk() {
        return null;
    }
}
