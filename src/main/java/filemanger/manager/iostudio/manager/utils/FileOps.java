/*
 * File helpers that share no state: a write probe for a directory, conversion of FileEntry2 lists
 * to plain File lists, mapping an absolute path or storage-access URI to a "usb"-prefixed display
 * path, picking the next free numbered name beside a file, and saving a bitmap as PNG. The
 * provider authority is built when the class loads, from MyApplication's package name.
 */
package filemanger.manager.iostudio.manager.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.blankj.utilcode.util.FileUtils;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.FileEntry2;
import unnamed.JavaFileEntry;

public class FileOps {
    private static String fileProviderAuthority = MyApplication.getInstance().getPackageName() + ".provider";

    /**
     * Writable means a probe file named by the current time can be created and then deleted. The
     * result of delete decides the answer, and an IOException from createNewFile gives false.
     */
    public static boolean isDirectoryWritable(String path) {
        if (path != null) {
            File temp = new File(path, System.currentTimeMillis() + ".temp");
            try {
                temp.createNewFile();
                return temp.delete();
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    public static List<File> toFiles(List<FileEntry2> list) {
        if (list != null) {
            List<File> res = new ArrayList<File>();
            for (FileEntry2 entry : list) {
                if (entry instanceof JavaFileEntry) {
                    res.add((entry).getFile());
                } else {
                    // All-or-nothing: one entry that is not a JavaFileEntry makes the whole result
                    // null, so callers never get a partial list. An empty input gives an empty
                    // list.
                    return null;
                }
            }
            return res;
        }
        return null;
    }

    public static String toFilePath(String filePath) {
        if (filePath == null) {
            return null;
        }
        if (filePath.startsWith("/")) {
            return filePath;
        } else {
            //filePath is a SAF uri
            Uri uri = Uri.parse(filePath);
            String path;
            if (DocumentsContract.isDocumentUri(MyApplication.getInstance(), uri)) {
                path = uri.getPath();
            } else {
                DocumentFile documentFile = DocumentFile.fromTreeUri(MyApplication.getInstance(), uri);
                path = documentFile.getUri().getPath();
            }
            // Only the text after the last colon is kept. For example, a document path
            // "/document/ABCD:Music/a.mp3" becomes "Music/a.mp3", then "/Music/a.mp3", and the
            // method returns "usb/Music/a.mp3".
            if (path.contains(":")) {
                path = path.substring(path.lastIndexOf(":") + 1);
            }
            String name = "usb";
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            return name + path;
        }
    }

    public static File getUniqueFile(String file) {
        int i = 0;
        File destFile;
        String extension = FileUtils.getFileExtension(file);
        // Numbering starts at 1 and the given file itself is never returned: "/sdcard/a.txt"
        // yields "/sdcard/a(1).txt", or "a(2).txt" if that exists. A name without an extension
        // just gets the "(n)" suffix.
        do {
            i++;
            String name;
            if (TextUtils.isEmpty(extension)) {
                name = FileUtils.getFileName(file) + "(" + i + ")";
            } else {
                name = FileUtils.getFileNameNoExtension(file) + "(" + i + ")."
                        + extension;
            }
            String candidate = FileUtils.getDirName(file) + name;
            destFile = new File(candidate);
        } while (destFile.exists());
        return destFile;
    }

    public static boolean saveBitmap(File file, Bitmap bitmap) {
        // try-with-resources closes the stream. True is returned whenever no IOException occurs,
        // and the quality 100 has no effect on lossless PNG.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
