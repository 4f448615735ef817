/*
 * Classifies files by extension, maps names to MIME types, formats byte counts, walks directory
 * trees and manages folders under a "FileManager" root on external storage. A static block fills
 * the media folder list, the MIME maps and the extension sets when the class loads. Video, audio,
 * image and document checks are passed to MediaUtils; the other type checks go through
 * getExtension and compare the extension case-insensitively. getMimeType chains the type checks in
 * a fixed order, then falls back to extraMimeTypes and then the platform MimeTypeMap.
 */
package filemanger.manager.iostudio.manager.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.blankj.utilcode.util.FileUtils;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

public class StorageFiles {

    /**
     * This must stay above the folder fields: static initialisers run in source order, and
     * buildPath reads it, so declaring it later would yield paths like "null/Video".
     */
    public static final String rootDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "FileManager";

    private static final String videoDirectory = buildPath("Video");
    private static final String audioDirectory = buildPath("Audio");
    private static final String imageDirectory = buildPath("Image");
    private static final String appCacheDirectory = buildPath(".AppCache");

    /**
     * createMediaDirectories iterates this list; the static block adds the Video, Audio, Image and
     * .AppCache folders.
     */
    private static final ArrayList<String> mediaDirectories = new ArrayList<>();
    //create predefined extension-mimetype mapping
    private static final HashMap<String, String> videoMimeTypes = new HashMap<>();
    private static final HashMap<String, String> audioMimeTypes = new HashMap<>();
    private static final HashMap<String, String> imageMimeTypes = new HashMap<>();
    /**
     * getExtraMimeType consults this map, keyed by the exact extension. It is the step before the
     * platform lookup in getMimeType.
     */
    private static final HashMap<String, String> extraMimeTypes = new HashMap<>();

    //create a HashSet of all supported archive formats
    private static final Set<String> archiveExtensions = new HashSet<>(), compressedExtensions = new HashSet<>();
    /**
     * hasVideoExtension checks this set, which is separate from the MediaUtils logic behind
     * isVideo.
     */
    private static final Set<String> videoExtensions = new HashSet<>();

    static {
        mediaDirectories.add(videoDirectory);
        mediaDirectories.add(audioDirectory);
        mediaDirectories.add(imageDirectory);
        mediaDirectories.add(appCacheDirectory);


        videoMimeTypes.put("mp4", "video/mp4");
        videoMimeTypes.put("mkv", "video/x-matroska");
        videoMimeTypes.put("flv", "video/x-flv");
        videoMimeTypes.put("wmv", "video/x-ms-wmv");
        videoMimeTypes.put("rm", "video/realmedia");
        videoMimeTypes.put("rmvb", "video/realmedia");
        videoMimeTypes.put("mov", "video/quicktime");
        videoMimeTypes.put("avi", "video/x-msvideo");
        videoMimeTypes.put("swf", "application/x-shockwave-flash");
        videoMimeTypes.put("3gp", "video/3gpp");
        videoMimeTypes.put("ts", "video/MP2T");
        videoMimeTypes.put("mpg", "video/mpeg");
        videoMimeTypes.put("mpeg", "video/mpeg");
        videoMimeTypes.put("vob", "video/vob*");
        videoMimeTypes.put("ogv", "video/ogv*");
        videoMimeTypes.put("h264", "*");
        videoMimeTypes.put("webm", "video/webm");
        videoMimeTypes.put("3g2", "video/*");
        videoMimeTypes.put("asf", "video/*");
        videoMimeTypes.put("m2v", "video/*");
        videoMimeTypes.put("m4v", "video/*");
        videoMimeTypes.put("mp2v", "video/*");
        videoMimeTypes.put("f4v", "video/*");


        audioMimeTypes.put("mp3", "audio/x-mpeg");
        audioMimeTypes.put("ogg", "audio/ogg");
        audioMimeTypes.put("wav", "audio/x-wav");
        audioMimeTypes.put("aac", "audio/aac");
        audioMimeTypes.put("flac", "audio/flac");
        audioMimeTypes.put("mid", "audio/mid");
        audioMimeTypes.put("m4a", "audio/m4a");
        audioMimeTypes.put("ape", "audio/x-ape");
        audioMimeTypes.put("ac3", "audio/x-ape");
        audioMimeTypes.put("wma", "audio/x-ape");

        imageMimeTypes.put("jpg", "image/jpeg");
        imageMimeTypes.put("jpeg", "image/jpeg");
        imageMimeTypes.put("gif", "image/gip");
        imageMimeTypes.put("png", "image/png");
        imageMimeTypes.put("bmp", "image/bmp");

        extraMimeTypes.put("jar", "application/zip");
        extraMimeTypes.put("iso", "application/octet-stream");


        //add wanted extensions
        archiveExtensions.add("rar");
        archiveExtensions.add("zip");
        archiveExtensions.add("tar");
        archiveExtensions.add("7z");
        archiveExtensions.add("iso");
        archiveExtensions.add("jar");

        compressedExtensions.add("rar");
        compressedExtensions.add("7z");
        compressedExtensions.add("zip");


        videoExtensions.add("mp4");
        videoExtensions.add("webm");
        videoExtensions.add("vob");
        videoExtensions.add("ts");
        videoExtensions.add("mov");
        videoExtensions.add("m4v");
        videoExtensions.add("avi");
        videoExtensions.add("mkv");
        videoExtensions.add("3gp");
        videoExtensions.add("flv");
        videoExtensions.add("3g2");
    }

    private static String buildPath(String property) {
        return (rootDirectory + File.separator + property);
    }

    public static void createMediaDirectories() {
        for (String mediaDirectory : mediaDirectories) {
            File aux = new File(mediaDirectory);
            // mkdirs also creates the FileManager root when it is missing; a failure is not
            // reported.
            if (!aux.exists())
                aux.mkdirs();
        }
    }


    public static String getAudioMimeType(String extension) {
        // Accepts either a bare extension ("mp3") or a file name ("song.mp3"); only the latter is
        // reduced to its extension.
        if (extension.contains(".")) {
            extension = FileUtils.getFileExtension(extension);
        }
        String mimeTye = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeTye == null || "*/*".equals(mimeTye)) {
            mimeTye = "audio/*";
        }
        return mimeTye;
    }


    public static boolean isGif(String name) {
        String ex = getExtension(name);
        if (ex != null) {
            ex = ex.toLowerCase();
            return ex.equalsIgnoreCase("gif");
        }
        return false;
    }


    public static String removeExtension(String fileName) {
        String extension = getExtension(fileName);
        if (extension == null)
            return fileName;
        // Cuts off the dot and the extension: "a.tar.gz" has extension "gz", so 8 - 2 - 1 = 5
        // characters remain, giving "a.tar". Names with no dot, or only a leading dot, are
        // returned whole.
        return fileName.substring(0, fileName.length() - extension.length() - 1);
    }

    public static String getMimeType(String name) {
        // Order matters: the first category that matches decides the type, and each of the three
        // helpers returns a non-null wildcard fallback. Only names outside those categories reach
        // the extra map and the platform lookup, which may return null.
        if (isVideo(name))
            return getVideoMimeType(name);
        if (isAudio(name))
            return getAudioMimeType(name);
        if (isImage(name))
            return getImageMimeType(name);
        String mimeType = getExtraMimeType(name);
        if (mimeType != null)
            return mimeType;
        String extension = getExtension(name);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    private static String getExtraMimeType(String name) {
        String extension = name;
        // A name without a dot is treated as the extension itself. The lookup is case-sensitive,
        // so "A.JAR" finds no entry.
        if (name.contains(".")) {
            extension = FileUtils.getFileExtension(name);
        }
        return extraMimeTypes.get(extension);
    }


    public static String getVideoMimeType(String extension) {
        if (extension.contains(".")) {
            extension = FileUtils.getFileExtension(extension);
        }
        String mimeTye;
        if ("rm".equals(extension.toLowerCase())) {
            mimeTye = "video/*";
        } else {
            mimeTye = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (mimeTye == null || "*/*".equals(mimeTye) || !mimeTye.startsWith("video/")) {
            mimeTye = "video/*";
        }
        return mimeTye;
    }


    public static String getImageMimeType(String extension) {
        if (extension.contains(".")) {
            extension = FileUtils.getFileExtension(extension);
        }
        String mimeTye = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeTye == null || "*/*".equals(mimeTye)) {
            mimeTye = "image/*";
        }
        return mimeTye;
    }

    public static String getAppCacheDirectory() {
        return appCacheDirectory;
    }

    public static String getExtension(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        int dot = uri.lastIndexOf(".");
        // A dot at index 0 is not an extension, so ".nomedia" and "README" give null. A trailing
        // dot, as in "a.", gives the empty string.
        if (dot > 0) {
            return uri.substring(dot + 1);
        }
        return null;
    }

    public static List<File> flattenFiles(List<File> files) {
        if (files == null) {
            return null;
        }
        ArrayList<File> res = new ArrayList<>();
        LinkedList<File> queue = new LinkedList<>();
        // Breadth-first walk: each input is added first, then its children are queued. Anything
        // that is not a regular file is treated as a directory, and a null listing (an unreadable
        // or missing path) adds nothing.
        for (File o : files) {
            queue.offer(o);
        }
        File file;
        while ((file = queue.poll()) != null) {
            res.add(file);
            if (!file.isFile()) {
                //dir
                File[] children = file.listFiles();
                if (children != null && children.length > 0) {
                    for (File o : children) {
                        queue.offer(o);
                    }
                }

            }
        }
        return res;
    }

    public static List<File> listFilesRecursive(File file) {
        if (file == null) {
            return null;
        }
        ArrayList<File> res = new ArrayList<>();
        LinkedList<File> queue = new LinkedList<>();
        // The same breadth-first walk as flattenFiles, started from one root that appears first in
        // the result.
        queue.offer(file);
        File aux;
        while ((aux = queue.poll()) != null) {
            res.add(aux);
            if (!aux.isFile()) {
                //dir
                File[] children = aux.listFiles();
                if (children != null && children.length > 0) {
                    for (File o : children) {
                        queue.offer(o);
                    }
                }

            }
        }
        return res;
    }

    public static boolean isArchive(String path) {
        String ex = StorageFiles.getExtension(path);
        if (ex != null) {
            return archiveExtensions.contains(ex.toLowerCase());
        }
        return false;
    }


    public static boolean isCompressed(String path) {
        String ex = StorageFiles.getExtension(path);
        if (ex != null) {
            return compressedExtensions.contains(ex.toLowerCase());
        }
        return false;
    }

    public static boolean containsCompressedName(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        Iterator i = compressedExtensions.iterator();
        String val;
        while (i.hasNext()) {
            val = (String) i.next();
            // Plain substring match anywhere in the path, so "/sdcard/zipper/a.txt" counts because
            // it contains "zip".
            if (path.contains(val)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasVideoExtension(String path) {
        String ex = StorageFiles.getExtension(path);
        if (ex != null) {
            return videoExtensions.contains(ex.toLowerCase());
        }
        return false;
    }

    public static boolean isVideo(String fileName) {
        return MediaUtils.isVideo(fileName);
    }

    public static boolean isOtherType(String predicate) {
        // True when none of the three MediaUtils checks matches, so documents, apks and archives
        // all count as other.
        return !isVideo(predicate) && !isAudio(predicate) && !isImage(predicate);
    }


    public static boolean isAudio(String fileName) {
        return MediaUtils.isAudio(fileName);
    }


    /**
     * Determine whether the file is an image by its name
     */
    public static boolean isImage(String fileName) {
        return MediaUtils.isImage(fileName);
    }


    public static boolean isApk(String fileName) {
        String ex = StorageFiles.getExtension(fileName);
        if (ex != null) {
            return ex.toLowerCase().equals("apk");
        } else {
            return false;
        }
    }


    public static boolean isTxt(String fileName) {
        String ex = StorageFiles.getExtension(fileName);
        if (ex != null) {
            return ex.toLowerCase().equals("txt");
        } else {
            return false;
        }
    }


    public static boolean isDoc(String fileName) {
        String ex = StorageFiles.getExtension(fileName);
        if (ex != null) {
            return ex.toLowerCase().equals("doc") || ex.toLowerCase().equals("docx");
        } else {
            return false;
        }
    }


    public static boolean isSpreadsheet(String fileName) {
        String ex = StorageFiles.getExtension(fileName);
        if (ex != null) {
            return ex.toLowerCase().equals("xls") || ex.toLowerCase().equals("xlsx");
        } else {
            return false;
        }
    }

    public static boolean isPresentation(String fileName) {
        String ex = StorageFiles.getExtension(fileName);
        if (ex != null) {
            return ex.toLowerCase().equals("ppt") || ex.toLowerCase().equals("pptx");
        } else {
            return false;
        }
    }

    public static boolean isPdf(String fileName) {
        String ex = StorageFiles.getExtension(fileName);
        if (ex != null) {
            return ex.toLowerCase().equals("pdf");
        } else {
            return false;
        }
    }

    public static boolean fileExists(String fileName) {
        return fileName != null && fileExists(new File(fileName));
    }

    public static boolean fileExists(File file) {
        return file != null && file.exists();
    }

    public static String formatSize(long size) {
        Locale locale = MyApplication.getInstance().getLocale();
        // Units are powers of 1024, formatted with the app's locale. For example, 1,572,864 bytes
        // gives a1 = 1 and a2 = 1536 % 1024 = 512, so 1 + 512/1024 prints "1.5 MB". Bytes and KB
        // are whole numbers, and remainders below the next smaller unit are dropped.
        if (size < 1024)
            return String.format(locale, "%d B", size);
        else if (size < (1024 * 1024))
            return String.format(locale, "%d KB", size / 1024);
        else if (size < (1024 * 1024 * 1024)) {
            long a1 = size / (1024 * 1024), a2 = (size / 1024) % 1024;
            return String.format(locale, "%.1f MB", a1 + a2 * 1f / 1024);
        } else {
            long a1 = size / (1024 * 1024 * 1024), a2 = (size / (1024 * 1024)) % 1024;
            return String.format(locale, "%.1f GB", a1 + a2 * 1f / 1024);
        }
    }

    public static Pair<Number, String> formatSizeParts(long size) {
        // Same thresholds as formatSize, but without rounding to text. The number is a boxed Long
        // for B and KB and a Float for MB and GB, so callers must not assume one type.
        if (size < 1024)
            return Pair.create(size, "B");
        else if (size < (1024 * 1024))
            return Pair.create((size / 1024), "KB");
        else if (size < (1024 * 1024 * 1024)) {
            long a1 = size / (1024 * 1024), a2 = (size / 1024) % 1024;
            return Pair.create(a1 + a2 * 1f / 1024, "MB");
        } else {
            long a1 = size / (1024 * 1024 * 1024), a2 = (size / (1024 * 1024)) % 1024;
            return Pair.create(a1 + a2 * 1f / 1024, "GB");
        }
    }


    public static boolean isPreviewable(String filePath) {
        return MediaUtils.isDocument(filePath);
    }


    public static long getTotalSize(List<File> files) {
        // Null or empty input gives 0, and missing files add 0 through getFileSize.
        if (files == null || files.size() == 0) {
            return 0;
        }
        long l = 0;
        for (File file : files) {
            l += getFileSize(file);
        }
        return l;
    }


    public static long getFileSize(File file) {
        if (!fileExists(file)) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        } else {
            return getDirectorySize(file);
        }
    }

    private static long getDirectorySize(File file) {
        if (fileExists(file)) {
            // Depth-first with an explicit stack, so deep trees cannot overflow the call stack.
            // Only regular files add length, and directories whose listing is null are skipped.
            Stack<File> paths = new Stack<>();
            long length = 0;
            paths.push(file);
            while (!paths.isEmpty()) {
                File peek = paths.pop();
                if (peek.isFile()) {
                    length += peek.length();
                } else {
                    File[] subFiles = peek.listFiles();
                    if (subFiles == null) continue;
                    for (int i = 0; i < subFiles.length; i++) {
                        paths.push(subFiles[i]);
                    }
                }
            }
            return length;
        } else {
            return 0;
        }
    }

    /**
     * Get the recycle bin directory, creating it with a .nomedia file if needed
     */
    public static File getRecycleBinDirectory() {
        File root = new File(StorageFiles.rootDirectory);
        if (!root.exists()) {
            root.mkdirs();
        }
        File recycleBin = new File(root, ".recycle_bin");
        // The mkdir result is ignored because the folder may already exist. The .nomedia marker
        // keeps the Android media scanner from indexing deleted items, and a failure to create it
        // is only logged.
        recycleBin.mkdir();
        File nomedia = new File(recycleBin, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return recycleBin;
    }

    public static int getFileIconResource(File file) {
        if (file != null) {
            String path = file.getAbsolutePath();
            // The first match wins, with audio tested first. Video and image files match no branch
            // here and get the unknown icon, as does a null file.
            if (StorageFiles.isAudio(path)) {
                return R.drawable.audio_def;
            } else if (StorageFiles.isDoc(path)) {
                return R.mipmap.type_doc;
            } else if (StorageFiles.isSpreadsheet(path)) {
                return R.mipmap.type_xls;
            } else if (StorageFiles.isPresentation(path)) {
                return R.mipmap.type_pptx;
            } else if (StorageFiles.isPdf(path)) {
                return R.mipmap.type_pdf;
            } else if (StorageFiles.isApk(path)) {
                return R.drawable.apk_def;
            } else if (StorageFiles.isArchive(path)) {
                return R.mipmap.type_zip;
            } else if (StorageFiles.isTxt(path)) {
                return R.mipmap.type_txt;
            }
        }
        return R.drawable.type_unknown;
    }

    /**
     * Judge is that a media, document, apk or archive file
     */
    public static boolean isMediaFile(String fileName) {
        return StorageFiles.isVideo(fileName) || StorageFiles.isAudio(fileName) || StorageFiles.isImage(fileName) ||
                StorageFiles.isPreviewable(fileName) || StorageFiles.isApk(fileName) ||
                StorageFiles.isArchive(fileName);
    }

    /**
     * A content uri is copied to a cache file when its extension is one the in-app players take
     * as a path (audio, video).
     */
    public static boolean shouldCopyByExtension(String uri) {
        return uri != null && (isAudio(uri) || isVideo(uri));
    }

    public static boolean shouldCopyByMimeType(String mime) {
        // A null MIME type gives false; the prefixes are compared case-sensitively.
        return mime != null && (mime.startsWith("audio/") || mime.startsWith("video/"));
    }
}
