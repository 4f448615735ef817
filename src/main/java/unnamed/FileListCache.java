/*
 * Keeps in-memory lists of media files, keyed by video, audio or image, and of other file groups,
 * keyed by doc, zip, large or apk. Each map sits behind a SoftReference, so the garbage collector
 * may drop either map under memory pressure, and readers must treat that like an empty cache.
 * Getters hand out copies, and a put recreates a map that was dropped. Eviction and replacement
 * run on a background thread through MyApplication.runInBackground. They classify a file with
 * MediaUtils to decide which map to search, then change only the first matching entry they find.
 */
package unnamed;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.utils.MediaUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileListCache {

    public static FileListCache getInstance() {
        return FileListCache.SingletonHolder.INSTANCE;
    }

    /**
     * Holds FileEntry lists matched by getPath. categoryCache holds FileEntry2 lists matched by
     * absolute path or path.
     */
    private SoftReference<ConcurrentHashMap<MediaType, List<FileEntry>>> mediaCache;
    private SoftReference<ConcurrentHashMap<FileCategory, List<FileEntry2>>> categoryCache;

    private FileListCache() {
        mediaCache = new SoftReference<>(new ConcurrentHashMap<>());
        categoryCache = new SoftReference<>(new ConcurrentHashMap<>());
    }

    /**
     * Returns null in three cases: the map was collected, the type has no list, or the list is
     * empty. Callers therefore cannot tell an empty result from a miss. A hit returns a new
     * ArrayList, so the caller may change it without touching the cache.
     */
    public List<FileEntry> getMedia(MediaType mediaType) {
        Map<MediaType, List<FileEntry>> locked = mediaCache.get();
        if(locked == null) {
            return null;
        }
        List<FileEntry> list = locked.get(mediaType);
        if(list == null || list.isEmpty()) {
            return null;
        }
        return new ArrayList<>(list);
    }

    /**
     * Stores the caller's list itself, not a copy. Later changes by the caller show up in the
     * cache, and in-place edits by replaceEntry show up for the caller.
     */
    public void putMedia(MediaType mediaType, List<FileEntry> list) {
        Map<MediaType, List<FileEntry>> locked = mediaCache.get();
        if(locked == null) {
            // A collected map is replaced by an empty one, so any other types cached before the
            // collection stay absent until they are put again.
            mediaCache = new SoftReference<>(new ConcurrentHashMap<>());
            locked = mediaCache.get();
        }
        locked.put(mediaType, list);
    }

    public void removeMedia(MediaType mediaType) {
        Map<MediaType, List<FileEntry>> locked = mediaCache.get();
        if(locked != null) {
            locked.remove(mediaType);
        }
    }

    /**
     * Same rules as getMedia: null on a collected map, a missing key or an empty list, and a copy
     * on a hit.
     */
    public List<FileEntry2> getCategory(FileCategory category) {
        Map<FileCategory, List<FileEntry2>> locked = categoryCache.get();
        if(locked == null) {
            return null;
        }
        List<FileEntry2> list = locked.get(category);
        if(list == null || list.isEmpty()) {
            return null;
        }
        return new ArrayList<>(list);
    }

    public void putCategory(FileCategory category, List<FileEntry2> list) {
        Map<FileCategory, List<FileEntry2>> locked = categoryCache.get();
        if(locked == null) {
            categoryCache = new SoftReference<>(new ConcurrentHashMap<>());
            locked = categoryCache.get();
        }
        locked.put(category, list);
    }

    public void removeCategory(FileCategory category) {
        Map<FileCategory, List<FileEntry2>> locked = categoryCache.get();
        if(locked != null) {
            locked.remove(category);
        }
    }

    /**
     * Queues removal of the given files on a background thread and returns at once. A null list is
     * ignored.
     */
    public void evictFiles(List<FileEntry2> fileEntry2List) {
        if(fileEntry2List == null) {
            return;
        }
        MyApplication.getInstance().runInBackground(() -> evictEntries(fileEntry2List));
    }

    private void evictEntries(List<FileEntry2> fileEntries) {
        // Copies the input first, so the caller may go on changing its own list while the
        // background pass runs.
        List<FileEntry2> fileEntry2List = new ArrayList<>(fileEntries);
        for(FileEntry2 file : fileEntry2List) {
            // media files live in the media cache, everything else in the category cache
            if(MediaUtils.isVideo(file.getAbsolutePath()) || MediaUtils.isImage(file.getAbsolutePath()) || MediaUtils.isAudio(file.getAbsolutePath())) {
                // Classification is by absolute path. Media files are searched only in the media
                // map, and all other files only in the category map.
                Map<MediaType, List<FileEntry>> locked = mediaCache.get();
                if(locked != null) {
                    for (Map.Entry<MediaType, List<FileEntry>> entry : locked.entrySet()) {
                        // Works on a copy and stores it back through putMedia, so lists that
                        // getMedia already handed out, and the old stored list, keep their
                        // contents.
                        List<FileEntry> list = new ArrayList<>(entry.getValue());
                        boolean modified = false;
                        for(Iterator<FileEntry> iterator = list.iterator(); iterator.hasNext();) {
                            FileEntry entry2 = iterator.next();
                            if(entry2.getPath() != null && entry2.getPath().equals(file.getAbsolutePath())) {
                                iterator.remove();
                                modified = true;
                                // Removes only the first match in a list and updates only the
                                // first list that contains the path. If the same path is cached
                                // under two keys, the later key keeps it.
                                break;
                            }
                        }
                        if(modified) {
                            putMedia(entry.getKey(), list);
                            break;
                        }
                    }
                }
            } else {
                Map<FileCategory, List<FileEntry2>> locked = categoryCache.get();
                if(locked != null) {
                    for (Map.Entry<FileCategory, List<FileEntry2>> entry : locked.entrySet()) {
                        List<FileEntry2> list = new ArrayList<>(entry.getValue());
                        boolean modified = false;
                        for(Iterator<FileEntry2> iterator = list.iterator(); iterator.hasNext();) {
                            FileEntry2 entry2 = iterator.next();
                            if(entry2.getAbsolutePath() != null && entry2.getAbsolutePath().equals(file.getAbsolutePath())) {
                                iterator.remove();
                                modified = true;
                                break;
                            }
                        }
                        if(modified) {
                            putCategory(entry.getKey(), list);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues an in-place update of a cached entry after a rename or similar change. If either
     * argument is null, nothing happens.
     */
    public void replaceFile(FileEntry2 oldFile, FileEntry2 newFile) {
        if(oldFile == null || newFile == null) {
            return;
        }
        MyApplication.getInstance().runInBackground(() -> replaceEntry(oldFile, newFile));
    }

    private void replaceEntry(FileEntry2 oldFile, FileEntry2 newFile) {
        // Classification here uses the old file's name, while eviction uses its absolute path.
        if(MediaUtils.isVideo(oldFile.getName()) || MediaUtils.isImage(oldFile.getName()) || MediaUtils.isAudio(oldFile.getName())) {
            Map<MediaType, List<FileEntry>> locked = mediaCache.get();
            if(locked != null) {
                for(List<FileEntry> list : locked.values()) {
                    for(FileEntry fileEntry : list) {
                        if(fileEntry.getPath() != null && fileEntry.getPath().equals(oldFile.getAbsolutePath())) {
                           // For media, the FileEntry object is kept and its source is pointed at
                           // the new file. The change is visible through any list that holds that
                           // object.
                           fileEntry.source = newFile;
                           return;
                        }
                    }
                }
            }
        } else {
            Map<FileCategory, List<FileEntry2>> locked = categoryCache.get();
            if(locked != null) {
                for(List<FileEntry2> list : locked.values()) {
                    for(int i= 0; i<list.size(); i++) {
                        FileEntry2 fileEntry = list.get(i);
                        if(fileEntry.getPath() != null && fileEntry.getPath().equals(oldFile.getAbsolutePath())) {
                           // For other categories, the slot in the stored list is overwritten in
                           // place, with no copy, and the search stops at the first match across
                           // all lists.
                           list.set(i, newFile);
                           return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the whole cached list for the file's media kind, so the next read misses. Audio is
     * checked first, then image, then video, and a path of another kind changes nothing.
     */
    public void invalidateMediaType(String filePath) {
        if(MediaUtils.isAudio(filePath)) {
           removeMedia(MediaType.AUDIO);
        }
        else if(MediaUtils.isImage(filePath)) {
            removeMedia(MediaType.IMAGE);
        }
        else if(MediaUtils.isVideo(filePath)) {
            removeMedia(MediaType.VIDEO);
        }
    }

    public enum MediaType {
        VIDEO, AUDIO, IMAGE,
    }

    public enum FileCategory {
        DOC, ZIP, LARGE, APK
    }

    static class SingletonHolder {
        private static final FileListCache INSTANCE = new FileListCache();
    }
}
