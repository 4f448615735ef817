/*
 * Sorts files by path into video, audio, image and other categories using StorageFiles type
 * checks.
 */
package filemanger.manager.iostudio.manager.utils;

import unnamed.FileEntry2;

public class FileCategoryUtils {
    /**
     * True only when both paths pass the same StorageFiles check. The last case asks isOtherType
     * instead of treating every unmatched path alike.
     */
    public static boolean isSameCategory(FileEntry2 a, FileEntry2 b) {
        return StorageFiles.isVideo(a.getPath()) && StorageFiles.isVideo(b.getPath())
                || StorageFiles.isAudio(a.getPath()) && StorageFiles.isAudio(b.getPath())
                || StorageFiles.isImage(a.getPath()) && StorageFiles.isImage(b.getPath())
                || StorageFiles.isOtherType(a.getPath()) && StorageFiles.isOtherType(b.getPath());
    }

    /**
     * Checks video, then audio, then image, returning 1, 2 or 3, and 9 for anything else. A path
     * that matches several checks gets the first one.
     */
    public static Integer categoryOf(FileEntry2 f) {
        if (StorageFiles.isVideo(f.getPath())) {
            return 1;
        } else if (StorageFiles.isAudio(f.getPath())) {
            return 2;
        } else if (StorageFiles.isImage(f.getPath())) {
            return 3;
        } else {
            return 9;
        }
    }
}
