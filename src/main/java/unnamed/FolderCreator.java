/*
 * Creates a target folder off the calling thread and reports the result to a FolderCreateListener.
 * execute hands createFolder to MyApplication.runInBackground. createFolder first tries
 * target.mkdirs. If that fails, it falls back to DocumentUriHelper for JavaFileEntry targets, or
 * to DocumentsContract.createDocument for other targets. Every outcome goes through postFailure or
 * notifySuccess, which pass the listener call to MyApplication.runOnMainThread. The listener field
 * is read only when that call runs, so a listener set later than that receives nothing.
 */
package unnamed;

import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.utils.DiskUtils;
import filemanger.manager.iostudio.manager.utils.DocumentUriHelper;
import filemanger.manager.iostudio.manager.utils.MediaScanUtils;

public class FolderCreator implements Task<FileEntry2, FileEntry2, FolderCreateListener> {

    /**
     * Null means results are dropped, because notifyCreated and notifyFailure check it before
     * calling.
     */
    private FolderCreateListener listener;
    private ItemPair pair;

    public void setPair(ItemPair pair) {
        this.pair = pair;
    }

    public ItemPair getPair() {
        return pair;
    }

    @Override
    public void execute(FileEntry2 src, FileEntry2 dst) {
        // Arguments are swapped into createFolder's (target, source) order, so dst is the folder
        // made and src is only passed back to the listener.
        MyApplication.getInstance().runInBackground(() -> FolderCreator.this.createFolder(dst, src));
    }

    private void createFolder(FileEntry2 target, FileEntry2 source) {
        Analytics.logEvent("CreateFolderRate", "CreateFolderStart");
        // A null target produces no callback at all, neither success nor failure, although the
        // start event is still logged.
        if (target != null) {
            // The fallbacks below run only when mkdirs reports false.
            boolean createSuccess = target.mkdirs(null);
            // Set once a failure has already been reported with its cause
            boolean failureLogged = false;
            if (!createSuccess) {
                if (target instanceof JavaFileEntry) {
                    try {
                        // A non-null Uri from the helper counts as success for a plain file entry.
                        Uri uri = DocumentUriHelper.getOrCreateDocumentUri(target.getFile(), false);
                        createSuccess = uri != null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (e instanceof SecurityException) {
                            // Denied access is reported at once, as the only failure report.
                            postFailure(source, target, -2);
                            return;
                        } else {
                            Analytics.logEvent("CreateFolderFailed", "File;" + e.getMessage());
                            // Lets the final block skip the generic Unknown event, since a cause
                            // with its message was already logged.
                            failureLogged = true;
                        }
                    }
                } else {
                    try {
                        Uri uri = null;
                        // The absolute path is parsed as a Uri. A document Uri is opened with
                        // fromSingleUri, and anything else is opened as a tree Uri.
                        Uri entryUri = Uri.parse(target.getAbsolutePath());
                        MyApplication app = MyApplication.getInstance();
                        if (DocumentsContract.isDocumentUri(app, entryUri)) {
                            DocumentFile documentParent = DocumentFile.fromSingleUri(app, entryUri);
                            // createDocument asks the resolver for a directory named by the
                            // trimmed entry name under that Uri and returns the new Uri, or null.
                            uri = DocumentsContract.createDocument(app.getContentResolver(), documentParent.getUri(), DocumentsContract.Document.MIME_TYPE_DIR, target.getName().trim());
                        } else {
                            DocumentFile documentParent = DocumentFile.fromTreeUri(app, entryUri);
                            uri = DocumentsContract.createDocument(app.getContentResolver(), documentParent.getUri(), DocumentsContract.Document.MIME_TYPE_DIR, target.getName().trim());
                        }

                        createSuccess = uri != null;
                        if (createSuccess) {
                            DocumentFileEntry entry = (DocumentFileEntry) target;
                            entry.setUri(uri);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (e instanceof SecurityException) {
                            postFailure(source, target, -2);
                            return;
                        } else {
                            Analytics.logEvent("CreateFolderFailed", "Uri;" + e.getMessage() + ";" + target.getAbsolutePath());
                            failureLogged = true;
                        }
                    }
                }
            }
            if (!createSuccess) {
                String storagePath = DiskUtils.getInternalStoragePath();
                // A failed target whose path contains the internal storage path gets -1 plus
                // analytics. A path elsewhere, or a null storage path, gets -2. For example, a
                // target inside getInternalStoragePath() yields -1, while a path not containing it
                // yields -2.
                if (storagePath != null && target.getAbsolutePath().contains(storagePath)) {
                    postFailure(source, target, -1);
                    Analytics.logEvent("CreateFolderRate", "CreateFolderFailed");
                    if (!failureLogged) {
                        Analytics.logEvent("CreateFolderFailed", "Unknown;" + target.getAbsolutePath());
                    }
                } else {
                    postFailure(source, target, -2);
                }
            } else {
                notifySuccess(source, target);
            }
        }
    }

    /**
     * Posts the success callback, then passes the new path to MediaScanUtils.scanFiles on the
     * current thread, so the callback and the scan call are not ordered.
     */
    private void notifySuccess(FileEntry2 src, FileEntry2 target) {
        MyApplication.getInstance().runOnMainThread(() -> notifyCreated(src, target));
        MediaScanUtils.scanFiles(new String[]{target.getAbsolutePath()});
    }

    private void notifyCreated(FileEntry2 src, FileEntry2 target) {
        if (listener != null) {
            listener.onSuccess(src, target);
        }
    }

    /**
     * Codes follow FolderCreateListener.onError: -2 or -1, as chosen in createFolder.
     */
    private void postFailure(FileEntry2 src, FileEntry2 target, int code) {
        MyApplication.getInstance().runOnMainThread(() -> notifyFailure(src, target, code));
    }

    private void notifyFailure(FileEntry2 src, FileEntry2 target, int code) {
        if (listener != null) {
            listener.onError(src, target, code);
        }
    }

    @Override
    public void setListener(FolderCreateListener listener) {
        this.listener = listener;
    }

    /**
     * Mutable pair of entries with public fields; the no-argument constructor leaves both null.
     */
    public static class ItemPair {
        public FileEntry2 first;
        public FileEntry2 second;

        public ItemPair(FileEntry2 first, FileEntry2 second) {
            this.first = first;
            this.second = second;
        }

        public ItemPair() {
        }
    }

}
