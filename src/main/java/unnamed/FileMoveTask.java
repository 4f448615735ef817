/*
 * Renames an entry off the main thread. It tries a plain rename first and then the document-based
 * helpers, and it treats a change of letter case alone as a two-step rename through a temporary
 * name. On success, finishMove updates the list cache and the pin and favorite records keyed by
 * the old path, posts onMoved, and then rewrites the media store rows. On failure, postFailure
 * reports a code that depends on where the file lives. The listener field is the only shared
 * state; it is read on the main thread when results arrive, so it should be set before execute.
 */
package unnamed;

import android.net.Uri;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.utils.DiskUtils;
import filemanger.manager.iostudio.manager.utils.DocumentUriHelper;
import filemanger.manager.iostudio.manager.utils.MediaScanUtils;
import filemanger.manager.iostudio.manager.utils.MediaUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;

import java.io.File;
import java.util.List;

/**
 * Renames or moves one FileEntry2 in the background, then updates the cache, pins, favorites and
 * media store. Results go to the listener on the main thread.
 */
public class FileMoveTask implements Task<FileEntry2, FileEntry2, MoveListener> {
    private MoveListener listener;

    @Override
    public void execute(FileEntry2 oldPath, FileEntry2 newPath) {
        MyApplication.getInstance().runInBackground(() -> moveFile(oldPath, newPath));
    }

    private void moveFile(FileEntry2 oldPath, FileEntry2 newPath) {
        // Paths that are equal apart from letter case mean only the case changes, which storage
        // that ignores case may treat as the same name. Going through "<name>-temp" forces a real
        // change, e.g. "Photo.jpg" to "Photo.jpg-temp" to "photo.jpg".
        if (oldPath.getAbsolutePath().equalsIgnoreCase(newPath.getAbsolutePath())) {
            FileEntry2 tempItem = new JavaFileEntry(new File(oldPath.getParentPath(), oldPath.getName() + "-temp"));
            boolean tempDone = oldPath.renameTo(tempItem);
            // If either step fails, the temp name is first renamed back to the old one
            // (short-circuiting does this only when the first step succeeded), then the same two
            // steps are retried through DocumentUriHelper by file.
            if (tempDone && tempItem.renameTo(newPath)) {
                finishMove(oldPath, newPath);
            } else if ((!tempDone || tempItem.renameTo(oldPath))
                    && DocumentUriHelper.renameFile(oldPath.getFile(), tempItem.getName())
                    && DocumentUriHelper.renameFile(tempItem.getFile(), newPath.getName())) {
                finishMove(oldPath, newPath);
            } else {
                postFailure(oldPath, newPath);
            }
            return;
        }

        // A direct rename is tried first. When it fails, a content URI is renamed as a document
        // and a file path through its file, both given only the new name, so these fallbacks keep
        // the entry in its parent folder.
        if (oldPath.renameTo(newPath)) {
            finishMove(oldPath, newPath);
        } else if (oldPath.getAbsolutePath().startsWith("content:")) {
            // content uri
            if (DocumentUriHelper.renameDocument(Uri.parse(oldPath.getAbsolutePath()), newPath.getName())) {
                finishMove(oldPath, newPath);
            } else {
                postFailure(oldPath, newPath);
            }
        } else {
            if (DocumentUriHelper.renameFile(oldPath.getFile(), newPath.getName())) {
                finishMove(oldPath, newPath);
            } else {
                postFailure(oldPath, newPath);
            }
        }
    }

    private void finishMove(FileEntry2 oldPath, FileEntry2 newPath) {
        FileListCache.getInstance().replaceFile(oldPath, newPath);
        if (PinToTopDao.getInstance().isPinned(oldPath.getAbsolutePath())) {
            PinToTopDao.getInstance().updatePath(oldPath.getAbsolutePath(), newPath.getAbsolutePath());
        }
        FavoriteDb.getInstance().renameFavorite(oldPath.getAbsolutePath(), newPath.getAbsolutePath());
        // The listener is told before the media store work below, so the UI does not wait for the
        // scan; finishMove itself still runs entirely on the background thread.
        MyApplication.getInstance().runOnMainThread(() -> notifyListener(oldPath, newPath));

        // The media store is updated only for file-system paths. The old rows (including any under
        // a renamed folder) are removed, then the new path is scanned.
        if (oldPath.getAbsolutePath().startsWith("/") && newPath.getAbsolutePath().startsWith("/")) {
            // The range picks every row under the old folder because '0' is the character right
            // after '/': for "/sdcard/A" it spans "/sdcard/A/" up to "/sdcard/A0", taking
            // "/sdcard/A/b.mp4" but not "/sdcard/AB".
            MyApplication.getInstance().getContentResolver().delete(MediaUtils.getFilesUri(), "_data= ? OR (_data >= ? AND _data < ?)",
                    new String[]{oldPath.getAbsolutePath(), oldPath.getAbsolutePath() + "/", oldPath.getAbsolutePath() + "0"});
            String[] paths = null;
            // A folder is scanned file by file; an empty folder or a plain file leaves paths null,
            // so only the new path itself is scanned.
            if (!newPath.isFile()) {
                List<File> files = StorageFiles.listFilesRecursive(newPath.getFile());
                if (files.size() > 0) {
                    paths = new String[files.size()];
                    for (int i = 0; i < paths.length; i++) {
                        paths[i] = files.get(i).getAbsolutePath();
                    }
                }
            }
            MediaScanUtils.scanFiles(paths == null ? new String[]{newPath.getAbsolutePath()} : paths);
        }
    }

    private void notifyListener(FileEntry2 oldPath, FileEntry2 newPath) {
        if (listener != null) {
            listener.onMoved(oldPath, newPath);
        }
    }

    private void postFailure(FileEntry2 oldPath, FileEntry2 newPath) {
        MyApplication.getInstance().runOnMainThread(() -> reportFailure(oldPath, newPath));
    }

    private void reportFailure(FileEntry2 oldPath, FileEntry2 newPath) {
        // Code -1 means a file-system path outside the internal storage root; -2 covers internal
        // paths, content URIs and an unknown root.
        String internalRoot = DiskUtils.getInternalStoragePath();
        boolean isSdCard = false;
        if (internalRoot != null && oldPath.getAbsolutePath().startsWith("/")) {
            isSdCard = !oldPath.getAbsolutePath().startsWith(internalRoot);
        }
        if (listener != null) {
            listener.onMoveResult(oldPath, newPath, isSdCard ? -1 : -2);
        }
    }

    @Override
    public void setListener(MoveListener callback) {
        this.listener = callback;
    }
}
