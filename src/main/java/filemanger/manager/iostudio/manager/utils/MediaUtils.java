/*
 * Sorts files into media kinds by extension, lists media and document files from the MediaStore
 * index and single directories, and reads duration, resolution and artist metadata from media
 * files. Every MediaStore query follows the same pattern: it gets a collection Uri from
 * getFilesUri (or the Images table), selects the DATA path column with LIKE patterns or a range,
 * and then walks the cursor through one shared chain of filters. That chain drops null paths,
 * paths under recycleBinDir, missing files and directories, paths with a hidden segment unless the
 * show-hidden setting is on, and paths that HideFileDb marks hidden. Each asynchronous loader runs
 * its query off the calling thread and hands the list to the listener on that background thread.
 * The extension sets and the recycle-bin prefix are filled once when the class loads, before any
 * method can run.
 */
package filemanger.manager.iostudio.manager.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.blankj.utilcode.util.FileUtils;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.bean.FileLoadListener;
import filemanger.manager.iostudio.manager.bean.MediaLoadListener;
import filemanger.manager.iostudio.manager.func.video.MediaCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.FileEntry2;
import unnamed.JavaFileEntry;
import unnamed.HideFileDb;

public class MediaUtils {
    /**
     * The four sets hold lowercase extensions without the dot and are filled only by the static
     * block. The is* checks lowercase the extension before the lookup, so "clip.MP4" and
     * "clip.mp4" both count as video.
     */
    private static final Set<String> VIDEO_EXTENSIONS = new HashSet<>();
    private static final Set<String> AUDIO_EXTENSIONS = new HashSet<>();
    private static final Set<String> IMAGE_EXTENSIONS = new HashSet<>();
    private static final Set<String> DOCUMENT_EXTENSIONS = new HashSet<>();
    /**
     * Read once when the class loads and never refreshed. The queries compare it as a plain string
     * prefix with startsWith, so any path whose text begins with this directory path is left out
     * of every result.
     */
    private static String recycleBinDir = StorageFiles.getRecycleBinDirectory().getAbsolutePath();

    /**
     * Takes the extension from FileUtils and looks it up in the image set. For
     * "/sdcard/a/Photo.JPG" the extension "JPG" becomes "jpg", which is in the set, so the result
     * is true. A path whose extension is not listed returns false.
     */
    public static boolean isImage(String path) {
        return IMAGE_EXTENSIONS.contains(FileUtils.getFileExtension(path).toLowerCase());
    }

    public static boolean isAudio(String path) {
        return AUDIO_EXTENSIONS.contains(FileUtils.getFileExtension(path).toLowerCase());
    }

    public static boolean isVideo(String path) {
        return VIDEO_EXTENSIONS.contains(FileUtils.getFileExtension(path).toLowerCase());
    }

    public static boolean isDocument(String path) {
        return DOCUMENT_EXTENSIONS.contains(FileUtils.getFileExtension(path).toLowerCase());
    }


    /**
     * Starts a new thread on each call. The callback then runs on that thread rather than the main
     * thread, so any UI update from it has to be posted back.
     */
    public static void loadDocumentsAsync(MediaLoadListener<FileEntry2> callback) {
        new Thread(() -> notifyDocumentsLoaded(callback)).start();
    }

    /**
     * A null callback is allowed, but the query still runs in full and its result is simply
     * dropped.
     */
    private static void notifyDocumentsLoaded(MediaLoadListener callback) {
        ArrayList<FileEntry2> documents = queryDocuments();
        if (callback != null) {
            callback.onMediaLoaded(documents);
        }
    }

    /**
     * Sorts the caller's list in place, ascending by last-modified time, or descending when desc
     * is true. Because the reversed comparator also reverses the null rule, entries that are null
     * or have a null source end up last in ascending order and first in descending order.
     */
    public static void sortMediaItems(List<FileEntry> files, boolean desc) {
        Comparator<FileEntry> comparator = (FileEntry p1, FileEntry p2) ->
                compareMediaItems(p1, p2);

        Collections.sort(files, desc ? Collections.reverseOrder(comparator) : comparator);
    }

    /**
     * Treats a null entry, or one with no source, as larger than any real entry. With two real
     * entries, lastModified values of 100 and 200 give -1, so p1 sorts before p2, and equal times
     * give 0.
     */
    private static int compareMediaItems(FileEntry p1, FileEntry p2) {
        boolean p1null = p1 == null || p1.source == null;
        boolean p2null = p2 == null || p2.source == null;

        if (p1null && p2null) {
            return 0;
        }
        if (p1null) {
            return 1;
        }
        if (p2null) {
            return -1;
        }

        // The times are compared explicitly rather than subtracted, because a long difference cast
        // to int could overflow and flip the sign.
        if (p1.getLastModified() > p2.getLastModified()) {
            return 1;
        } else if (p1.getLastModified() < p2.getLastModified()) {
            return -1;
        }
        return 0;
    }

    static {
        // Each set holds the same extensions as the LIKE patterns in the matching query method,
        // which keeps listXInDirectory and queryX in agreement on what counts as each kind. Any
        // change here must be mirrored in those selectionArgs.
        VIDEO_EXTENSIONS.add("mp4");
        VIDEO_EXTENSIONS.add("mov");
        VIDEO_EXTENSIONS.add("rmvb");
        VIDEO_EXTENSIONS.add("rm");
        VIDEO_EXTENSIONS.add("asf");
        VIDEO_EXTENSIONS.add("wmv");
        VIDEO_EXTENSIONS.add("avi");
        VIDEO_EXTENSIONS.add("swf");
        VIDEO_EXTENSIONS.add("flv");
        VIDEO_EXTENSIONS.add("mkv");
        VIDEO_EXTENSIONS.add("3gp");
        VIDEO_EXTENSIONS.add("ts");
        VIDEO_EXTENSIONS.add("mpg");
        VIDEO_EXTENSIONS.add("mpeg");
        VIDEO_EXTENSIONS.add("m4v");
        VIDEO_EXTENSIONS.add("m2v");
        VIDEO_EXTENSIONS.add("f4v");
        VIDEO_EXTENSIONS.add("vob");
        VIDEO_EXTENSIONS.add("ogv");
        VIDEO_EXTENSIONS.add("3g2");
        VIDEO_EXTENSIONS.add("h264");
        VIDEO_EXTENSIONS.add("webm");
        VIDEO_EXTENSIONS.add("mp2v");
        VIDEO_EXTENSIONS.add("divx");
        VIDEO_EXTENSIONS.add("m2t");
        VIDEO_EXTENSIONS.add("m2ts");
        VIDEO_EXTENSIONS.add("mts");

        AUDIO_EXTENSIONS.add("mp3");
        AUDIO_EXTENSIONS.add("ogg");
        AUDIO_EXTENSIONS.add("wav");
        AUDIO_EXTENSIONS.add("ape");
        AUDIO_EXTENSIONS.add("flac");
        AUDIO_EXTENSIONS.add("mid");
        AUDIO_EXTENSIONS.add("aac");
        AUDIO_EXTENSIONS.add("m4a");
        AUDIO_EXTENSIONS.add("ac3");
        AUDIO_EXTENSIONS.add("wma");
        AUDIO_EXTENSIONS.add("mp2");
        AUDIO_EXTENSIONS.add("amr");
        AUDIO_EXTENSIONS.add("m3u");



        IMAGE_EXTENSIONS.add("gif");
        IMAGE_EXTENSIONS.add("jpg");
        IMAGE_EXTENSIONS.add("jpeg");
        IMAGE_EXTENSIONS.add("png");
        IMAGE_EXTENSIONS.add("bmp");
        IMAGE_EXTENSIONS.add("webp");

        DOCUMENT_EXTENSIONS.add("doc");
        DOCUMENT_EXTENSIONS.add("docx");
        DOCUMENT_EXTENSIONS.add("xls");
        DOCUMENT_EXTENSIONS.add("xlsx");
        DOCUMENT_EXTENSIONS.add("ppt");
        DOCUMENT_EXTENSIONS.add("pptx");
        DOCUMENT_EXTENSIONS.add("pdf");
        DOCUMENT_EXTENSIONS.add("txt");
        DOCUMENT_EXTENSIONS.add("wps");
        DOCUMENT_EXTENSIONS.add("mobi");
        DOCUMENT_EXTENSIONS.add("umd");
        DOCUMENT_EXTENSIONS.add("ebk");
        DOCUMENT_EXTENSIONS.add("chm");
        DOCUMENT_EXTENSIONS.add("epub");
        DOCUMENT_EXTENSIONS.add("azw3");
        DOCUMENT_EXTENSIONS.add("xml");
        DOCUMENT_EXTENSIONS.add("log");
    }

    /**
     * Picks the MediaStore Files collection that every query except queryImages uses. On Android Q
     * and later, if the primary external volume is present, it returns the combined external
     * collection. Otherwise it returns the collection for whichever volume name the set's iterator
     * yields first, and null when there is no external volume. Every caller returns an empty list
     * when the result is null.
     */
    public static Uri getFilesUri() {
        Uri uriExternal;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Set<String> volumeNames = MediaStore.getExternalVolumeNames(MyApplication.getInstance());
            if (volumeNames.contains(MediaStore.VOLUME_EXTERNAL_PRIMARY)) {
                uriExternal = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
            } else if (volumeNames.size() > 0) {
                uriExternal = MediaStore.Files.getContentUri(volumeNames.iterator().next());
            } else {
                uriExternal = null;
            }
        } else {
            // Before Q there is a single external Files collection, so no volume lookup is needed.
            uriExternal = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }

        return uriExternal;
    }

    /**
     * These three return the fixed external collections of the MediaStore media tables. Of them,
     * only the images table is queried in this class, and it is read through the constant
     * directly.
     */
    public static Uri getAudioUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }
    
    public static Uri getImagesUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    public static Uri getVideosUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Collects document paths from the Files collection, newest first. Only rows whose DATA path
     * ends in one of the document extensions and that pass the shared filter chain are kept, in
     * the order the provider returns them.
     */
    private static ArrayList<FileEntry2> queryDocuments() {
        ContentResolver resolver = MyApplication.getInstance().getContentResolver();
        ArrayList<FileEntry2> documents = new ArrayList<>();

        Uri uri = getFilesUri();
        if (uri == null) {
            return documents;
        }

        // DATE_MODIFIED descending puts the most recently changed files first. This and
        // queryLargeFiles are the only Files queries here that request an order.
        String sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " desc";
        String[] projection = {
                MediaStore.MediaColumns.DATA
        };
        // The selection has one "like ?" clause for each entry in selectionArgs, 17 in all, joined
        // with "or". The number of placeholders and arguments must stay equal when an extension is
        // added or removed.
        String selection = MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ?";
        // Each "%" pattern matches any path ending in that extension. For example, "%.pdf" matches
        // "/storage/emulated/0/Download/a.pdf".
        String[] selectionArgs = {
                "%.doc",
                "%.docx",
                "%.xls",
                "%.xlsx",
                "%.ppt",
                "%.pptx",
                "%.pdf",
                "%.txt",
                "%.wps",
                "%.mobi",
                "%.umd",
                "%.ebk",
                "%.chm",
                "%.epub",
                "%.azw3",
                "%.xml",
                "%.log"
        };
        // query may return null, for example when the provider is unavailable. The loop condition
        // checks for null, so that case yields an empty list.
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        while (cursor != null && cursor.moveToNext()) {
            // The projection asks only for DATA, but the index is still looked up and checked on
            // each row, and a row without the column is skipped.
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (index < 0) {
                continue;
            }
            String path = cursor.getString(index);
            // The index can hold rows with no path, and it can list files that have since moved to
            // the recycle bin. Both are skipped here.
            if (path == null || path.startsWith(recycleBinDir)) {
                continue;
            }
            // The index can still list files that were deleted from disk. The existence check
            // through StorageFiles drops them before any entry is built.
            if (!StorageFiles.fileExists(path)) {
                continue;
            }
            // This entry is built only to test whether the path is a directory. A fresh
            // JavaFileEntry is built for the list below.
            FileEntry2 itemFile = new JavaFileEntry(path);
            if (itemFile.isDirectory2()) {
                continue;
            }
            // Paths with a hidden segment are skipped only while the show-hidden setting is off.
            // The HideFileDb check that follows applies either way.
            if (!SettingsUtils.getShowHidden() && CommonUtils.hasHiddenSegment(path)) {
                continue;
            }
            if (HideFileDb.getInstance().isHidden(path)) {
                continue;
            }


            documents.add(new JavaFileEntry(path));

        }

        // The cursor is closed only after the loop finishes.
        StreamUtils.closeQuietly(cursor);

        return documents;
    }

    /**
     * Starts one new thread per call and delivers the APK list to the callback on that thread.
     */
    public static void loadApkAsync(FileLoadListener<FileEntry2> callback) {
        new Thread(() -> notifyApkLoaded(callback)).start();
    }

    private static void notifyApkLoaded(FileLoadListener callback) {
        ArrayList<FileEntry2> apks = queryApks();
        if (callback != null) {
            callback.onFileLoaded(apks);
        }
    }

    /**
     * Lists indexed ".apk" files through the same filter chain as queryDocuments. No sort order is
     * given, so the list keeps the provider's row order.
     */
    public static ArrayList<FileEntry2> queryApks() {
        ContentResolver resolver = MyApplication.getInstance().getContentResolver();
        ArrayList<FileEntry2> apks = new ArrayList<>();

        Uri uri = getFilesUri();
        if (uri == null) {
            return apks;
        }

        String[] projection = {
                MediaStore.MediaColumns.DATA
        };
        String selection = MediaStore.MediaColumns.DATA + " like ?";
        String[] selectionArgs = {
                "%.apk"
        };
        // A null sort order leaves the row order up to the provider.
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
        while (cursor != null && cursor.moveToNext()) {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (index < 0) {
                continue;
            }
            String path = cursor.getString(index);
            if (path.startsWith(recycleBinDir)) {
                continue;
            }
            if (!StorageFiles.fileExists(path)) {
                continue;
            }
            FileEntry2 itemFile = new JavaFileEntry(path);
            if (itemFile.isDirectory2()) {
                continue;
            }
            if (!SettingsUtils.getShowHidden() && CommonUtils.hasHiddenSegment(path)) {
                continue;
            }
            if (HideFileDb.getInstance().isHidden(path)) {
                continue;
            }

            apks.add(new JavaFileEntry(path));

        }

        StreamUtils.closeQuietly(cursor);

        return apks;
    }

    /**
     * Starts one new thread per call and delivers the archive list to the callback on that thread.
     */
    public static void loadArchivesAsync(FileLoadListener<FileEntry2> callback) {
        new Thread(() -> notifyArchivesLoaded(callback)).start();
    }

    private static void notifyArchivesLoaded(FileLoadListener callback) {
        ArrayList<FileEntry2> archives = queryArchives();
        if (callback != null) {
            callback.onFileLoaded(archives);
        }
    }

    /**
     * Lists indexed files ending in one of six archive extensions, with the same filter chain and
     * no sort order.
     */
    private static ArrayList<FileEntry2> queryArchives() {
        ContentResolver resolver = MyApplication.getInstance().getContentResolver();
        ArrayList<FileEntry2> archives = new ArrayList<>();

        Uri uri = getFilesUri();
        if (uri == null) {
            return archives;
        }

        String[] projection = {
                MediaStore.MediaColumns.DATA
        };
        // The six "like ?" clauses pair one-to-one with the six patterns below.
        String selection = MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ?";
        String[] selectionArgs = {
                "%.zip",
                "%.rar",
                "%.7z",
                "%.tar",
                "%.iso",
                "%.jar"
        };
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
        while (cursor != null && cursor.moveToNext()) {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (index < 0) {
                continue;
            }
            String path = cursor.getString(index);
            if (path.startsWith(recycleBinDir)) {
                continue;
            }
            if (!StorageFiles.fileExists(path)) {
                continue;
            }
            FileEntry2 itemFile = new JavaFileEntry(path);
            if (itemFile.isDirectory2()) {
                continue;
            }
            if (!SettingsUtils.getShowHidden() && CommonUtils.hasHiddenSegment(path)) {
                continue;
            }
            if (HideFileDb.getInstance().isHidden(path)) {
                continue;
            }
            archives.add(new JavaFileEntry(path));
        }

        StreamUtils.closeQuietly(cursor);

        return archives;
    }

    /**
     * Starts one new thread per call. The callback receives the large-file list after the length
     * check in notifyLargeFilesLoaded.
     */
    public static void loadLargeFilesAsync(FileLoadListener<FileEntry2> callback) {
        new Thread(() -> notifyLargeFilesLoaded(callback)).start();
    }

    /**
     * Filters queryLargeFiles a second time by the length each entry reports, not the SIZE stored
     * in the index. A file indexed at 60 MB but now 10 MB long is dropped here, even though the
     * query returned it.
     */
    private static void notifyLargeFilesLoaded(FileLoadListener callback) {
        ArrayList<FileEntry2> files = queryLargeFiles();
        ArrayList<FileEntry2> largeFiles = new ArrayList<>();
        for (FileEntry2 fileEntry : files) {
            // skip files smaller than 50 MB
            if (fileEntry.getLength() < 52428800L) {
                continue;
            }
            largeFiles.add(fileEntry);
        }
        if (callback != null) {
            callback.onFileLoaded(largeFiles);
        }
    }

    /**
     * Selects Files rows whose indexed SIZE is at least 52428800 bytes (50 × 1024 × 1024), largest
     * first. Called directly, it returns the list without the length recheck that the async loader
     * adds.
     */
    public static ArrayList<FileEntry2> queryLargeFiles() {
        ContentResolver resolver = MyApplication.getInstance().getContentResolver();
        ArrayList<FileEntry2> files = new ArrayList<>();

        Uri uri = getFilesUri();
        if (uri == null) {
            return files;
        }

        String[] projection = {
                MediaStore.MediaColumns.DATA
        };
        // BETWEEN includes both ends, and Long.MAX_VALUE as the upper end leaves the range open
        // above. A file of exactly 52428800 bytes therefore matches.
        String selection = MediaStore.MediaColumns.SIZE + " between ? and ?";
        String[] selectionArgs = {
                "52428800",
                String.valueOf(Long.MAX_VALUE)
        };
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, MediaStore.MediaColumns.SIZE + " desc");
        while (cursor != null && cursor.moveToNext()) {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (index < 0) {
                continue;
            }
            String path = cursor.getString(index);
            if (path == null) {
                continue;
            }
            if (path.startsWith(recycleBinDir)) {
                continue;
            }
            if (!SettingsUtils.getShowHidden() && CommonUtils.hasHiddenSegment(path)) {
                continue;
            }
            if (HideFileDb.getInstance().isHidden(path)) {
                continue;
            }
            // This method checks existence and directory status with java.io.File rather than
            // StorageFiles.fileExists.
            File file = new File(path);
            if (!file.exists() || file.isDirectory()) {
                continue;
            }
            files.add(new JavaFileEntry(file));
        }

        StreamUtils.closeQuietly(cursor);

        return files;
    }

    /**
     * Searches the Files index by DISPLAY_NAME using the keyword as typed, in lowercase and in
     * uppercase. For the keyword "Doc" the patterns are "%Doc%", "%doc%" and "%DOC%". A "%" or "_"
     * inside the keyword also acts as a LIKE wildcard. It returns the matching paths, or null, not
     * an empty list, when none pass the filters.
     */
    public static ArrayList<String> searchFilesByName(String keyword) {
        ArrayList<String> files = new ArrayList<>();

        Uri uri = getFilesUri();
        if (uri == null) {
            return files;
        }

        String selection = MediaStore.MediaColumns.DISPLAY_NAME + " like ? or " +
                MediaStore.MediaColumns.DISPLAY_NAME + " like ? or " +
                MediaStore.MediaColumns.DISPLAY_NAME + " like ?";
        // keyword.toLowerCase() is called before any query, so a null keyword throws here.
        String[] selectionArgs = {
                "%" + keyword + "%",
                "%" + keyword.toLowerCase() + "%",
                "%" + keyword.toUpperCase() + "%"
        };

        ContentResolver resolver = MyApplication.getInstance().getContentResolver();
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
        while (cursor != null && cursor.moveToNext()) {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (index < 0) {
                continue;
            }
            String path;
            // A row whose DATA value cannot be read is logged and skipped, so one bad row does not
            // end the search.
            try {
                path = cursor.getString(index);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            if (path == null) {
                continue;
            }
            if (path.startsWith(recycleBinDir)) {
                continue;
            }
            if (!SettingsUtils.getShowHidden() && CommonUtils.hasHiddenSegment(path)) {
                continue;
            }
            if (HideFileDb.getInstance().isHidden(path)) {
                continue;
            }
            if (!new File(path).exists()) {
                continue;
            }
            files.add(path);
        }

        StreamUtils.closeQuietly(cursor);

        // Callers must check for null: an unavailable collection gives an empty list, but zero
        // matches give null.
        return files.isEmpty() ? null : files;
    }

    /**
     * Returns the started thread so the caller can interrupt it. queryRecentFiles checks for
     * interruption on each row and stops early, and the callback still receives the rows gathered
     * so far.
     */
    public static Thread loadRecentFilesAsync(FileLoadListener<FileEntry2> callback) {
        Thread thread = new Thread(() -> notifyRecentFilesLoaded(callback));
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        return thread;
    }

    private static void notifyRecentFilesLoaded(FileLoadListener callback) {
        // loadHidden is called before the query so that the isHidden checks inside
        // queryRecentFiles run after it.
        HideFileDb.getInstance().loadHidden();
        ArrayList<FileEntry2> recentFiles = queryRecentFiles();
        if (callback != null) {
            callback.onFileLoaded(recentFiles);
        }
    }

    /**
     * Lists files whose DATE_MODIFIED falls in the last 14 days. DATE_MODIFIED is stored in
     * seconds, so both bounds divide the current time in milliseconds by 1000. The lower bound is
     * now − 24 × 3600 × 14 = now − 1,209,600 seconds.
     */
    public static ArrayList<FileEntry2> queryRecentFiles() {
        ContentResolver resolver = MyApplication.getInstance().getContentResolver();

        String selection = MediaStore.MediaColumns.DATE_MODIFIED + " between ? and ?";
        String[] selectionArgs = {
                String.valueOf(System.currentTimeMillis() / 1000 - 24 * 3600 * 14),//最近两周
                String.valueOf(System.currentTimeMillis() / 1000)
        };
        ArrayList<FileEntry2> recentFiles = new ArrayList<>();

        Uri uri = getFilesUri();
        if (uri == null) {
            return recentFiles;
        }

        // query files modified within the last two weeks
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null)) {
            // The try-with-resources closes the cursor on every exit path, including the early
            // break on interruption.
            while (cursor != null && cursor.moveToNext()) {
                // Checked before each row, so interrupting the returned thread ends the scan
                // within one row. The rows collected so far are returned.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                int pathIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (pathIndex < 0) {
                    continue;
                }
                String path = cursor.getString(pathIndex);
                if (path == null) {
                    continue;
                }
                File file = new File(path);
                if (!file.exists() || file.isDirectory()) {
                    continue;
                }
                if (path.startsWith(recycleBinDir)) {
                    continue;
                }
                if (!SettingsUtils.getShowHidden() && CommonUtils.hasHiddenSegment(path)) {
                    continue;
                }
                if (HideFileDb.getInstance().isHidden(path)) {
                    continue;
                }
                // Unlike the other queries, this one also keeps only the paths that
                // StorageFiles.isMediaFile accepts.
                if (!StorageFiles.isMediaFile(path)) {
                    continue;
                }
                recentFiles.add(new JavaFileEntry(file));
            }
        } catch (Exception e) {
            // Any exception thrown by the query or the loop ends the scan here, and the entries
            // already added are still returned.
            e.printStackTrace();
        }

        return recentFiles;
    }

    /**
     * Lists indexed audio files by the 13 audio extension patterns. Each result is wrapped in a
     * FileEntry whose source is set and whose meta is not filled in.
     */
    public static ArrayList<FileEntry> queryAudioFiles() {
        ContentResolver resolver = MyApplication.getInstance().getContentResolver();
        ArrayList<FileEntry> audios = new ArrayList<>();

        Uri uri = getFilesUri();
        if (uri == null) {
            return audios;
        }

        String[] projection = {
                MediaStore.MediaColumns.DATA
        };
        // The 13 "like ?" clauses pair one-to-one with the 13 patterns below and match the entries
        // of the audio extension set.
        String selection = MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +

                MediaStore.MediaColumns.DATA + " like ?";
        String[] selectionArgs = {
                "%.mp3",
                "%.ogg",
                "%.wav",
                "%.aac",
                "%.flac",
                "%.mid",
                "%.m4a",
                "%.ape",
                "%.ac3",
                "%.wma",
                "%.mp2",
                "%.amr",

                "%.m3u"
        };
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
        while (cursor != null && cursor.moveToNext()) {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (index < 0) {
                continue;
            }
            String path = cursor.getString(index);
            if (path == null || path.startsWith(recycleBinDir)) {
                continue;
            }
            File file = new File(path);
            if (!file.exists() || file.isDirectory()) {
                continue;
            }
            if (!SettingsUtils.getShowHidden() && CommonUtils.hasHiddenSegment(path)) {
                continue;
            }
            if (HideFileDb.getInstance().isHidden(path)) {
                continue;
            }

            FileEntry audio = new FileEntry();
            audio.source = (new JavaFileEntry(file));
            audios.add(audio);
        }

        StreamUtils.closeQuietly(cursor);

        return audios;
    }

    /**
     * Lists only the direct children of the directory, without descending into subfolders. It uses
     * the audio extension set instead of MediaStore, so files the media scanner has not indexed
     * are included too. A null, missing or non-directory argument gives an empty list.
     */
    public static ArrayList<FileEntry> listAudioInDirectory(File file) {
        ArrayList<FileEntry> audios = new ArrayList<>();
        if (file == null || (!file.exists()) || (!file.isDirectory())) {
            return audios;
        }
        // listFiles returns null when the directory cannot be read. The order of the children it
        // returns is not guaranteed, and the result keeps that order.
        File[] childFiles = file.listFiles();
        if (childFiles == null || childFiles.length <= 0) {
            return audios;
        }
        for (File childFile : childFiles) {
            if (!childFile.exists()) {
                continue;
            }
            if (!isAudio(childFile.getAbsolutePath())) {
                continue;
            }
            if (!SettingsUtils.getShowHidden() && CommonUtils.hasHiddenSegment(childFile.getAbsolutePath())) {
                continue;
            }
            if (HideFileDb.getInstance().isHidden(childFile.getAbsolutePath())) {
                continue;
            }

            FileEntry audio = new FileEntry();
            audio.source = (new JavaFileEntry(childFile));
            audios.add(audio);
        }
        return audios;
    }

    /**
     * Lists indexed video files by the 27 video extension patterns and wraps each path in a
     * FileEntry with only its source set.
     */
    public static ArrayList<FileEntry> queryVideoFiles() {
        ContentResolver resolver = MyApplication.getInstance().getContentResolver();
        ArrayList<FileEntry> videos = new ArrayList<>();

        Uri uri = getFilesUri();
        if (uri == null) {
            return videos;
        }

        String[] projection = {
                MediaStore.MediaColumns.DATA
        };
        // The 27 "like ?" clauses pair one-to-one with the 27 patterns below and match the video
        // extension set.
        String selection = MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +

                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +

                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ?";
        String[] selectionArgs = {
                "%.mp4",
                "%.mkv",
                "%.flv",
                "%.wmv",
                "%.rm",
                "%.rmvb",
                "%.mov",
                "%.avi",
                "%.swf",
                "%.3gp",

                "%.ts",
                "%.mpg",
                "%.mpeg",
                "%.vob",
                "%.ogv",
                "%.h264",
                "%.webm",
                "%.3g2",
                "%.asf",
                "%.m2v",

                "%.m4v",
                "%.m2t",
                "%.m2ts",
                "%.mts",
                "%.f4v",
                "%.divx",
                "%.mp2v"
        };
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
        while (cursor != null && cursor.moveToNext()) {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (index < 0) {
                continue;
            }
            String path = cursor.getString(index);
            if (path.startsWith(recycleBinDir)) {
                continue;
            }
            File file = new File(path);
            if (!file.exists() || file.isDirectory()) {
                continue;
            }
            if (!SettingsUtils.getShowHidden() && CommonUtils.hasHiddenSegment(path)) {
                continue;
            }
            if (HideFileDb.getInstance().isHidden(path)) {
                continue;
            }

            FileEntry audio = new FileEntry();
            audio.source = (new JavaFileEntry(file));
            videos.add(audio);
        }

        StreamUtils.closeQuietly(cursor);

        return videos;
    }

    /**
     * Lists the direct children of the directory whose extension is in the video set, applying the
     * hidden-segment and HideFileDb filters. No MediaStore query is involved.
     */
    public static ArrayList<FileEntry> listVideosInDirectory(File file) {
        ArrayList<FileEntry> videos = new ArrayList<>();
        if (file == null || (!file.exists()) || (!file.isDirectory())) {
            return videos;
        }
        File[] childFiles = file.listFiles();
        if (childFiles == null || childFiles.length <= 0) {
            return videos;
        }
        for (File childFile : childFiles) {
            if (!childFile.exists()) {
                continue;
            }
            if (!isVideo(childFile.getAbsolutePath())) {
                continue;
            }
            if (!SettingsUtils.getShowHidden() && CommonUtils.hasHiddenSegment(childFile.getAbsolutePath())) {
                continue;
            }
            if (HideFileDb.getInstance().isHidden(childFile.getAbsolutePath())) {
                continue;
            }

            FileEntry video = new FileEntry();
            video.source = (new JavaFileEntry(childFile));
            videos.add(video);
        }
        return videos;
    }

    /**
     * Unlike the other loaders, this one hands the work to MyApplication.runInBackground instead
     * of starting its own thread. The callback runs wherever that background task runs.
     */
    public static void loadImagesAsync(MediaLoadListener<FileEntry> callback) {
        MyApplication.getInstance().runInBackground(() -> notifyImagesLoaded(callback));
    }

    private static void notifyImagesLoaded(MediaLoadListener callback) {
        ArrayList<FileEntry> images = queryImages(MyApplication.getInstance());
        if (callback != null) {
            callback.onMediaLoaded(images);
        }
    }

    /**
     * Reads the MediaStore images table directly, sorted by BUCKET_DISPLAY_NAME so images in the
     * same folder sit next to each other. Each entry's meta.title holds the MIME type and
     * meta.type holds the ORIENTATION value in degrees. When no image is collected, it falls back
     * to queryImagesByExtension on the Files collection.
     */
    public static ArrayList<FileEntry> queryImages(Context context) {
        ContentResolver resolver = context.getContentResolver();
        final String[] PROJECTION = {
                MediaStore.MediaColumns.DATA,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.ORIENTATION
        };
        final String SORT_ORDER = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
        final Uri uriExternal = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ArrayList<FileEntry> images = new ArrayList<>();
        try (Cursor cursor = resolver.query(uriExternal, PROJECTION, null, null, SORT_ORDER)) {
            while (cursor != null && cursor.moveToNext()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index < 0) {
                    continue;
                }
                String path;
                try {
                    // A row whose path cannot be read is logged and skipped instead of ending the
                    // whole scan.
                    path = cursor.getString(index);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                if (path == null) {
                    continue;
                }
                if (path.startsWith(recycleBinDir)) {
                    continue;
                }
                if (!StorageFiles.fileExists(path)) {
                    continue;
                }
                if (!SettingsUtils.getShowHidden() && CommonUtils.hasHiddenSegment(path)) {
                    continue;
                }
                if (HideFileDb.getInstance().isHidden(path)) {
                    continue;
                }

                String mimeType = null;
                // MIME_TYPE and ORIENTATION are both in the projection, so their column indexes
                // are expected to exist. A null MIME type leaves meta.title unset.
                mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE));
                int type = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
                File file = new File(path);
                FileEntry image = new FileEntry();
                image.source = (new JavaFileEntry(file));
                image.meta = new FileEntry.FileMeta();
                if (mimeType != null) {
                    image.meta.title = mimeType;
                }
                image.meta.type = type;
                images.add(image);
            }
        } catch (IllegalArgumentException | SQLException e) {
            // Only IllegalArgumentException and SQLException are caught, and other exceptions
            // propagate to the caller. Rows added before the failure are kept, so the fallback
            // below runs only when none were added.
            e.printStackTrace();
        }

        // An empty result from the images table, whether from no rows or an early failure,
        // triggers a second search of the Files collection by image extension.
        if (images.size() == 0) {
            images.addAll(queryImagesByExtension());
        }

        return images;
    }

    /**
     * Fallback for queryImages. It matches the six image extensions in the Files collection and
     * builds entries with only a source, no meta.
     */
    private static List<FileEntry> queryImagesByExtension() {
        ContentResolver resolver = MyApplication.getInstance().getContentResolver();
        ArrayList<FileEntry> images = new ArrayList<>();

        Uri uri = getFilesUri();
        if (uri == null) {
            return images;
        }

        String[] projection = {
                MediaStore.MediaColumns.DATA
        };
        String selection = MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ? or " +
                MediaStore.MediaColumns.DATA + " like ?";
        String[] selectionArgs = {
                "%.gif",
                "%.jpg",
                "%.jpeg",
                "%.png",
                "%.bmp",
                "%.webp"
        };
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
        while (cursor != null && cursor.moveToNext()) {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (index < 0) {
                continue;
            }
            String path = cursor.getString(index);
            if (path.startsWith(recycleBinDir)) {
                continue;
            }
            File file = new File(path);
            if (!file.exists() || file.isDirectory()) {
                continue;
            }
            if (!SettingsUtils.getShowHidden() && CommonUtils.hasHiddenSegment(path)) {
                continue;
            }
            if (HideFileDb.getInstance().isHidden(path)) {
                continue;
            }

            FileEntry image = new FileEntry();
            image.source = (new JavaFileEntry(file));
            images.add(image);
        }

        StreamUtils.closeQuietly(cursor);

        return images;
    }

    /**
     * Lists the direct children of the directory whose extension is in the image set. The same
     * hidden filters apply, and no MediaStore query or recycle-bin check is made.
     */
    public static ArrayList<FileEntry> listImagesInDirectory(File file) {
        ArrayList<FileEntry> images = new ArrayList<>();
        if (file == null || (!file.exists()) || (!file.isDirectory())) {
            return images;
        }
        File[] childFiles = file.listFiles();
        if (childFiles == null || childFiles.length <= 0) {
            return images;
        }
        for (File childFile : childFiles) {
            if (!childFile.exists()) {
                continue;
            }
            if (!isImage(childFile.getAbsolutePath())) {
                continue;
            }
            if (!SettingsUtils.getShowHidden() && CommonUtils.hasHiddenSegment(childFile.getAbsolutePath())) {
                continue;
            }
            if (HideFileDb.getInstance().isHidden(childFile.getAbsolutePath())) {
                continue;
            }

            FileEntry image = new FileEntry();
            image.source = (new JavaFileEntry(childFile));
            images.add(image);
        }
        return images;
    }

    // video

    public static long getVideoDuration(String filePath) {
        // Same as getMediaDurationWithCallback with no callback, so it returns the duration in
        // milliseconds, or 0 on failure.
        return getMediaDurationWithCallback(filePath, null);
    }

    public static long getMediaDurationWithCallback(String mediaPath, MediaCallback<Long> callback) {
        long duration = -1;
        MediaMetadataRetriever retriever = null;
        ParcelFileDescriptor pfd = null;
        try {
            retriever = new MediaMetadataRetriever();
            if (mediaPath.startsWith("content://")) {
                pfd = MyApplication.getInstance().getContentResolver().openFileDescriptor(Uri.parse(mediaPath), "r");
                retriever.setDataSource(pfd.getFileDescriptor());
            } else {
                retriever.setDataSource(mediaPath);
            }
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (time != null) {
                duration = Long.parseLong(time);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The retriever and the descriptor are released in finally, so they are freed even
            // when reading the metadata fails.
            try {
                if (retriever != null) {
                    retriever.release();
                }
                if (pfd != null) {
                    pfd.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        duration = Math.max(0, duration);
        if (callback != null) {
            callback.onMediaCallback(duration);
        }
        return duration;
    }

    /**
     * Takes a Uri and lets setDataSource(context, uri) resolve it, instead of opening a descriptor
     * itself. Like the path version, it returns milliseconds, or 0 when the duration cannot be
     * read.
     */
    public static long getMediaDurationFromUri(Context context, Uri uri) {
        long duration = -1;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, uri);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (time != null) {
                duration = Long.parseLong(time);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (retriever != null) {
                    retriever.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Math.max(0, duration);
    }

    /**
     * inJustDecodeBounds makes BitmapFactory read only the image header and fill outWidth and
     * outHeight, without allocating pixels. A 4000 by 3000 photo gives "4000 x 3000". When
     * decoding fails, both fields are -1, giving "-1 x -1".
     */
    public static String getImageResolution(String infoPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(infoPath, options);
        return options.outWidth + " x " + options.outHeight;
    }

    /**
     * Returns "width x height" from the retriever's metadata, or null if either value is missing
     * or reading fails. Paths that StorageFiles.isImage accepts use the image height and width
     * keys, and all others use the video keys. Content URIs and file paths are opened the same way
     * as in getMediaDurationWithCallback.
     */
    public static String getVideoResolution(String infoPath) {
        MediaMetadataRetriever retriever = null;
        ParcelFileDescriptor pfd = null;
        String resolution = null;
        try {
            retriever = new MediaMetadataRetriever();
            if (infoPath.startsWith("content://")) {
                pfd = MyApplication.getInstance().getContentResolver().openFileDescriptor(Uri.parse(infoPath), "r");
                retriever.setDataSource(pfd.getFileDescriptor());
            } else {
                retriever.setDataSource(infoPath);
            }
            String heightStr = retriever.extractMetadata(StorageFiles.isImage(infoPath) ? MediaMetadataRetriever.METADATA_KEY_IMAGE_HEIGHT : MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String widthStr = retriever.extractMetadata(StorageFiles.isImage(infoPath) ? MediaMetadataRetriever.METADATA_KEY_IMAGE_WIDTH : MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            // Both values must be present. A file that reports only one of them yields null rather
            // than a partial string.
            if (heightStr != null && widthStr != null) {
                resolution = widthStr + " x " + heightStr;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (retriever != null) {
                    retriever.release();
                }
                if (pfd != null) {
                    pfd.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resolution;
    }

    /**
     * Returns the METADATA_KEY_ARTIST value of the file, or the localized R.string.unknown string
     * when it is absent or cannot be read. The callback, if given, is called with whichever string
     * is chosen before it is returned.
     */
    public static String getAlbumName(String path, MediaCallback<String> callback) {
        MediaMetadataRetriever retriever = null;
        ParcelFileDescriptor pfd = null;
        try {
            retriever = new MediaMetadataRetriever();
            if (path.startsWith("content://")) {
                pfd = MyApplication.getInstance().getContentResolver().openFileDescriptor(Uri.parse(path), "r");
                retriever.setDataSource(pfd.getFileDescriptor());
            } else {
                retriever.setDataSource(path);
            }
            String albumName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (albumName != null) {
                if (callback != null) {
                    callback.onMediaCallback(albumName);
                }
                // Returning here still runs the finally block, so the retriever and descriptor are
                // released before the artist value reaches the caller.
                return albumName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (retriever != null) {
                    retriever.release();
                }
                if (pfd != null) {
                    pfd.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String albumName = MyApplication.getInstance().getString(R.string.unknown);
        if (callback != null) {
            callback.onMediaCallback(albumName);
        }
        return albumName;
    }

    public static void scanMediaFile(Context context, String path) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

    /**
     * Uses the application instance as the Context, so callers that have no Context can request a
     * scan.
     */
    public static void rescanMediaFile(String path) {
        scanMediaFile(MyApplication.getInstance(), path);
    }

}
