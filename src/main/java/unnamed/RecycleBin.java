/*
 * Moves files into a recycle bin directory, lists what is there, maps bin paths back to original
 * paths, and empties the bin. Each moved item gets its own root folder, named by a unique
 * millisecond stamp followed by the item's original directory path. Below that is an
 * IN_MANAGER_RECYCLE_TAG folder that holds the item. listRecycledFiles, toOriginalPath and
 * findBinRoot all depend on this layout. Moves are renames, and both the old and the new path go
 * to the media scanner afterwards.
 */
package unnamed;

import android.media.MediaScannerConnection;

import com.blankj.utilcode.util.FileUtils;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.utils.DiskUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class RecycleBin {
    private static RecycleBin instance = new RecycleBin();

    private File binDir;

    private RecycleBin() {
        binDir = StorageFiles.getRecycleBinDirectory();
    }

    public static RecycleBin getInstance() {
        return instance;
    }

    /**
     * Returns false for a null list. It also returns false for any file outside internal storage
     * (checked only when that path is known) and for any file already inside the bin. An empty
     * list counts as recyclable.
     */
    public boolean isRecyclable(List<File> files) {
        if(files != null) {
            String internalPath = DiskUtils.getInternalStoragePath();
            for(File f : files) {
                if(internalPath!=null && !f.getAbsolutePath().startsWith(internalPath) || f.getAbsolutePath().startsWith(binDir.getAbsolutePath())) {
                    return false;
                }
            }
        }
        else
            return false;
        return true;
    }

    /**
     * Runs moveToBin on a background thread. The callback, if given, is invoked on that thread.
     */
    public void moveToBinAsync(List<File> files, ResultCallback callback) {
        MyApplication.getInstance().runInBackground(() -> moveAndNotify(files, callback));
    }

    private void moveAndNotify(List<File> files, ResultCallback callback) {
        boolean result = moveToBin(files);
        if(callback != null) {
            callback.onCollectResult(result);
        }
    }

    /**
     * Stops at the first item that is missing or fails to rename, and returns false. Items moved
     * before it stay in the bin. Null or empty input returns true.
     */
    public boolean moveToBin(List<File> files) {
        if(files != null)
            for(File f : files) {
                // The layout is bin/<millis><original dir>IN_MANAGER_RECYCLE_TAG/<name>; the
                // timestamp is unique per item, so each item has its own bin root.
                String dest = binDir.getAbsolutePath()+"/"+nextStamp()+FileUtils.getDirName(f)+"IN_MANAGER_RECYCLE_TAG/"+f.getName();
                File destFile = new File(dest);
                File parent = destFile.getParentFile();
                // renameTo fails when the destination folder does not exist, so the stamp folder
                // and tag folder are created first.
                if(parent != null && !parent.exists()) {
                  parent.mkdirs();
                }
                boolean moveResult = false;
                if(f.exists() && f.renameTo(destFile)) {
                    moveResult = true;
                }
                if(moveResult == false) {
                    return false;
                } else {
                    scanMedia(new String[]{f.getAbsolutePath(), destFile.getAbsolutePath()});
                }

            }

        return true;
    }

    private static long lastStamp;

    /**
     * Stamps strictly increase. Two calls within the same millisecond, say at 5000, yield 5000 and
     * 5001, so two items never share a bin root.
     */
    private static synchronized long nextStamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    /**
     * Strips the bin prefix, then the first stamp folder, then the tag folder. For example,
     * <bin>/1234567890123/storage/a/IN_MANAGER_RECYCLE_TAG/x.txt becomes /storage/a/x.txt. The
     * pattern matches only a stamp of exactly 13 digits that starts with 1 or 2.
     */
    public String toOriginalPath(String path) {
        return path.replace(StorageFiles.getRecycleBinDirectory().getAbsolutePath(), "").replaceFirst("/[1-2]\\d{12}/", "/").replace("/IN_MANAGER_RECYCLE_TAG/", "/");
    }

    /**
     * @return 是否成功
     */
    public boolean clearRecycleBin() {
        return FileUtils.deleteAllInDir(binDir);
    }

    /**
     * Walks up until the parent's parent is the bin directory, and returns the stamp folder that
     * holds the file. Returns null for a file that is not inside the bin.
     */
    public File findBinRoot(File file) {
        File parent = file.getParentFile();
        while (parent != null && !StorageFiles.getRecycleBinDirectory().getAbsolutePath().equals(parent.getParent())) {
            parent = parent.getParentFile();
        }
        return parent;
    }

    /**
     * Walks the bin breadth-first. Anything whose parent is a tag folder is collected and not
     * descended into, other directories are expanded, and plain files elsewhere are skipped. If
     * the bin cannot be listed, the result is an empty list.
     */
    public List<File> listRecycledFiles() {
        List<File> rec = new ArrayList<>();
        File[] files = binDir.listFiles();
        if (files != null) {
            Queue<File> queue = new LinkedList<>();
            for (File file : files) {
                queue.offer(file);
            }

            File f;
            while ((f = queue.poll()) != null) {
                if(f.getParentFile() != null && "IN_MANAGER_RECYCLE_TAG".equals(f.getParentFile().getName())) {
                    rec.add(f);
                } else if(!f.isFile()) {
                    File childs[] = f.listFiles();
                    if (childs != null && childs.length > 0) {
                        for (File file : childs) {
                            queue.offer(file);
                        }
                    }
                }
            }

        }
        return rec;
    }

    private void scanMedia(String[] paths) {
        MediaScannerConnection.scanFile(MyApplication.getInstance(), paths, null, null);
    }

    public interface ResultCallback {

        void onCollectResult(boolean isSuccess);
    }
}
