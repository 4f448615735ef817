/*
 * Copies or moves a list of file items to one destination, one item at a time, writing either
 * through plain java.io paths or through Android document URIs. start() submits process() to a
 * thread pool; process() takes the item at index completedCount, works out its target, checks for
 * an existing entry there and then skips it, renames it, copies it, or hands the conflict to
 * CopyServiceHelper and waits. The byte copy runs on the application's background runner, and each
 * finished item increments completedCount, reports through CopyServiceHelper and calls start()
 * again, so the chain repeats until currentItem() returns null. In mode 2 (move) it also records
 * which source paths and fully emptied folders are done.
 */
package filemanger.manager.iostudio.manager.service;

import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.blankj.utilcode.util.FileUtils;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.service.TaskError.ErrorCode;
import filemanger.manager.iostudio.manager.utils.DiskUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.utils.FileOps;
import filemanger.manager.iostudio.manager.utils.DocumentUriHelper;
import filemanger.manager.iostudio.manager.view.StoragePermissionHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.FileEntry2;
import unnamed.JavaFileEntry;
import unnamed.DocumentFileEntry;
import unnamed.Analytics;

/**
 * Configure through the setters (items, destination, mode, policy, pendingPaths) before start();
 * the transfer reads these fields on background threads.
 */
public class FileTask {

    /**
     * Null until set; currentItem() changes it to COMPLETED once the index passes the last item,
     * unless it is CANCELED or ERROR.
     */
    private State state;
    /**
     * Stays true until process() or copyCurrent()/renameCurrent() first commits to an item;
     * skipCurrent() does not clear it.
     */
    private boolean pending = true;
    /**
     * Mode 2 takes the move branches (self-target check, sub-folder check, completedPaths
     * bookkeeping, move analytics); any other value is treated as a copy.
     */
    private int mode;
    private String destination;
    private String id;
    private long totalSize;
    /**
     * Advanced by the chunk loops in streamCopy and channelCopy by the number of bytes read in
     * each chunk.
     */
    private long copiedBytes;
    private int count;
    /**
     * Doubles as the index of the current item in items, so it must grow by exactly one per item,
     * whether that item is copied, skipped or short-circuited.
     */
    private int completedCount;
    /**
     * Read only when the target already exists; it must be set by then, because a switch on a null
     * enum throws NullPointerException.
     */
    private ConflictPolicy policy;
    private ErrorCode error;
    private List<FileItem> items = new ArrayList<>();
    /**
     * Filesystem paths and document URI strings for every folder or file this task created, in
     * creation order.
     */
    private ArrayList<String> createdFiles = new ArrayList<>();
    private HashMap<String, String> renamed = new HashMap<>();
    /**
     * Supplied from outside; process() and skipCurrent() remove entries from it, and addParentDirs
     * stops climbing at any path still listed here, so it must be non-null before those run.
     */
    private ArrayList<String> pendingPaths;
    /**
     * Move mode only: source paths whose data reached the destination, plus parent folders whose
     * listed children are all in this list.
     */
    private ArrayList<String> completedPaths = new ArrayList<>();
    /**
     * Starts at 0, so the first chunk of the task always triggers a progress report; after that,
     * reports come at most once per 500 ms.
     */
    private long lastReportTime;
    /**
     * One buffer is shared by every channelCopy call on this task, so two channel copies must not
     * run at the same time.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(8192);
    /**
     * Pool sized to the number of cores. Each start() submits one process() run. Idle threads
     * end, so a finished task leaves none behind.
     */
    private ExecutorService executor = idlePool();

    static ExecutorService idlePool() {
        int n = Runtime.getRuntime().availableProcessors();
        // Core and maximum size are equal and the queue is unbounded, so extra process() runs wait
        // in the queue instead of being rejected or starting more than n threads.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(n, n, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
    /**
     * Looked up lazily on the first transfer and reused for every later item.
     */
    private String storagePath;


    /**
     * CANCELED and ERROR are never replaced by currentItem(); IDLE and COPYING are not set
     * anywhere in this class.
     */
    public enum State {
        /**
         * 初始化状态
         */
        IDLE,
        /**
         * 正在复制
         */
        COPYING,
        /**
         * 取消状态
         */
        CANCELED,
        /**
         * 完成状态
         */
        COMPLETED,
        /**
         * 错误状态
         */
        ERROR
    }


    /**
     * process() consults it only when the target exists: SKIP, RENAME and OVERWRITE act at once,
     * while NORMAL (and default) leave the chain stopped until someone calls skipCurrent(),
     * renameCurrent() or copyCurrent().
     */
    public enum ConflictPolicy {
        NORMAL,
        SKIP,
        RENAME,
        OVERWRITE
    }


    /**
     * One source entry to transfer, with per-item progress and the target state that renaming a
     * parent folder may rewrite.
     */
    public static class FileItem {

        private long size;

        private long progress;

        private FileEntry2 source;

        /**
         * Path of the entry that was selected and contains source; resolveTarget keeps everything
         * below this path's parent, so the selected entry's own name is kept under the
         * destination.
         */
        private String path;

        /**
         * Set by findFreeTarget for items under a renamed folder in a document tree; resolveTarget
         * reuses its displayName and relativePath.
         */
        private Target target;

        /**
         * When non-empty, resolveTarget uses it directly as the full target path instead of
         * computing one; findFreeTarget fills it for the contents of a renamed folder.
         */
        private String relativePath;

        /**
         * Set for everything inside a skipped folder, so process() passes over those items without
         * resolving or copying them.
         */
        private boolean skipped;

        public void setTarget(Target target) {
            this.target = target;
        }

        public Target getTarget() {
            return target;
        }

        public boolean isSkipped() {
            return skipped;
        }

        public void setSkipped(boolean skipped) {
            this.skipped = skipped;
        }

        public String getPath2() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public long getSize() {
            return size;
        }

        public void setProgress(long progress) {
            this.progress = progress;
        }

        public long getProgress() {
            return progress;
        }

        public void setSource(FileEntry2 source) {
            this.source = source;
        }

        public FileEntry2 getSource() {
            return source;
        }

        public String getRelativePath() {
            return relativePath;
        }

        public void setRelativePath(String relativePath) {
            this.relativePath = relativePath;
        }
    }


    /**
     * path holds either an absolute filesystem path or a content URI; for a URI, relativePath
     * locates the entry below it and displayName is its last name segment.
     */
    public static class Target {

        String relativePath;
        boolean directory;
        String path;
        String displayName;

        public Target() {
        }

        public Target(String path, String displayName) {
            this.path = path;
            this.displayName = displayName;
        }
    }


    public void setState(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public ErrorCode getError() {
        return error;
    }

    public void setError(ErrorCode error) {
        this.error = error;
    }

    public boolean isCanceled() {
        return state == State.CANCELED;
    }

    public boolean isFailed() {
        return state == State.ERROR;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setDestination(String des) {
        destination = des;
    }

    public String getDestination() {
        return destination;
    }

    public void setPolicy(ConflictPolicy policy) {
        this.policy = policy;
    }

    public List<FileItem> getItems() {
        return items;
    }

    public void addItem(FileItem item) {
        items.add(item);
    }

    public ArrayList<String> getPendingPaths() {
        return pendingPaths;
    }

    public void setPendingPaths(ArrayList<String> paths) {
        pendingPaths = paths;
    }

    public ArrayList<String> getCreatedFiles() {
        return createdFiles;
    }

    public ArrayList<String> getCompletedPaths() {
        return completedPaths;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getCopiedBytes() {
        return copiedBytes;
    }

    public void setCopiedBytes(long current) {
        this.copiedBytes = current;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public boolean isPending() {
        return pending;
    }

    @Override
    public String toString() {
        return "TaskRecord{" +
                "size=" + totalSize +
                ", current=" + copiedBytes +
                ", count=" + count +
                ", completedCount=" + completedCount +
                ", id='" + id + '\'' +
                ", destination='" + destination + '\'' +
                ", code=" + mode +
                ", state=" + state +
                '}';
    }

    /**
     * 获取当前复制的文件
     */
    public FileItem currentItem() {
        // The current item is always the one at completedCount, so every path that finishes an
        // item must increment that counter before calling start().
        int index = getCompletedCount();
        if (index >= getItems().size()) {
            // Side effect: reading past the end moves the task to COMPLETED, unless it was already
            // canceled or failed.
            if (!isCanceled() && !isFailed()) {
                setState(State.COMPLETED);
            }
            return null;
        }
        return getItems().get(index);
    }

    /**
     * 复制下一个文件
     */
    public void start() {
        if (isCanceled()) {
            // A canceled task reports completion instead of queueing more work.
            CopyServiceHelper.onFinished(this);
            return;
        }
        // Each item's chain ends with another start(), so every item gets its own process() run on
        // the pool.
        executor.execute(this::process);
    }

    /**
     * Resolves the current item's target, finds any entry already there and dispatches on the
     * conflict policy; every branch either moves on to the next item or stops the chain with a
     * report to CopyServiceHelper.
     */
    private void process() {
        FileItem item = currentItem();
        if (item != null) {
            // Items inside an already skipped folder are counted and dropped without touching the
            // disk.
            if (item.isSkipped()) {
                skipCurrent();
                return;
            }
            Target target = resolveTarget(item);
            FileEntry2 parent = null;
            String path = target.path;
            // For a document destination, look for an existing child at relativePath under the
            // tree; a null result means no conflict.
            if (path.startsWith("content://")) {
                DocumentFile df = DocumentFile.fromSingleUri(MyApplication.getInstance(), Uri.parse(path));
                DocumentFile tf = DocumentFile.fromTreeUri(MyApplication.getInstance(), Uri.parse(path));
                // If the URI already names a single document, it is used as the base instead of
                // being read as a tree root.
                if (DocumentsContract.isDocumentUri(MyApplication.getInstance(), Uri.parse(path))) {
                    tf = df;
                }
                Uri uri = DocumentUriHelper.findChildPath(tf.getUri(), target.relativePath);
                if (uri != null) {
                    parent = new DocumentFileEntry(uri);
                }
            } else {
                parent = new JavaFileEntry(path);
            }
            // Move checks compare the target with the source path: equal means the item already
            // sits at the destination and is counted done with no I/O.
            if (mode == 2) {
                if (item.source.getAbsolutePath().equals(path)) {
                    pendingPaths.remove(item.source.getAbsolutePath());
                    pending = false;
                    completedCount++;
                    CopyServiceHelper.onItemDone(this);
                    start();
                    return;
                } else if (path.startsWith(item.source.getAbsolutePath() + "/")) {
                    setState(State.ERROR);
                    setError(ErrorCode.MOVE_TO_SUB_DIR);
                    CopyServiceHelper.reportError(ErrorCode.MOVE_TO_SUB_DIR, this);
                    // Returning without start() leaves the remaining items untouched; the error
                    // report ends the task.
                    return;
                }
            }
            // Despite its name, parent is the entry at the target location itself, so exists()
            // here means a name conflict.
            if (parent != null && parent.exists()) {
                switch (policy) {
                    case SKIP:
                        skipCurrent();
                        break;
                    case RENAME:
                        renameCurrent();
                        break;
                    case OVERWRITE:
                        copyCurrent();
                        break;
                    case NORMAL:
                    default:
                        // No further item runs until the conflict handler calls one of the three
                        // public resume methods.
                        CopyServiceHelper.onConflict(this);
                        break;
                }
            } else {
                copyCurrent();
            }
        } else {
            CopyServiceHelper.onFinished(this);
        }
    }

    /**
     * Builds the destination for an item. Example: item.path /sdcard/Pics, source
     * /sdcard/Pics/a/b.jpg and destination /storage/X/ give rp /Pics/a/b.jpg and target
     * /storage/X/Pics/a/b.jpg; if source equals item.path, rp is just its name, /Pics.
     */
    private Target resolveTarget(FileItem item) {
        String rp;
        Target target = null;
        // A relative path stored by findFreeTarget takes priority and is used as the full target
        // path; its stored Target fields come along when present.
        if (!TextUtils.isEmpty(item.getRelativePath())) {
            if (item.getTarget() != null) {
                target = new Target(item.getRelativePath(), item.getTarget().displayName);
                target.relativePath = item.getTarget().relativePath;
            } else {
                target = new Target(item.getRelativePath(), null);
            }
            return target;
        }
        String sp = item.source.getAbsolutePath();
        if (item.source instanceof JavaFileEntry) {
            if (sp.equals(item.path)) {
                rp = item.source.getName();
            } else {
                rp = sp.substring(new File(item.path).getParent().length());
            }
        } else {
            // Document sources are compared by URI path, not by the full URI string.
            String str2 = Uri.parse(sp).getPath();
            String str3 = Uri.parse(item.getPath2()).getPath();
            if (TextUtils.equals(str3, str2)) {
                rp = item.source.getName();
            } else {
                rp = str2.substring(new File(str3).getParent().length());
                // The cut keeps text after the first colon, so only the part after a document-ID
                // prefix of the form "x:" remains.
                int index = rp.indexOf(":");
                if (index >= 0) {
                    rp = rp.substring(index + 1);
                }
            }
        }
        // Falls back to the source's directory name when the name lookup returned null.
        if (rp == null) {
            rp = FileUtils.getDirName(sp);
        }
        // rp must start with "/" so that joining it to the destination below yields exactly one
        // separator.
        if (!rp.startsWith("/")) {
            rp = "/" + rp;
        }
        String des = destination;
        // For a content destination, path stays the tree URI and the location is carried in
        // relativePath; the last segment of rp becomes the display name.
        if (des.startsWith("content://")) {
            target = new Target(destination, new File(rp).getName());
            target.relativePath = rp;
        } else {
            // Drops one trailing slash, so /storage/X/ plus /Pics does not produce a double
            // separator.
            if (des.endsWith("/")) {
                des = des.substring(0, des.length() - 1);
            }
            target = new Target(new File(des + rp).getAbsolutePath(), null);
        }
        return target;
    }

    /**
     * Copies the current item to its plain target, overwriting an existing file there; it serves
     * both the normal path and the OVERWRITE choice after a conflict.
     */
    public void copyCurrent() {
        if (isCanceled()) {
            CopyServiceHelper.onFinished(this);
            return;
        }
        pending = false;
        FileItem item = currentItem();
        if (item != null) {
            Target target = resolveTarget(item);
            scheduleTransfer(item, target);
        }
    }


    /**
     * Copies the current item to the first free numbered name; for a folder, findFreeTarget also
     * redirects every item inside it.
     */
    public void renameCurrent() {
        if (isCanceled()) {
            CopyServiceHelper.onFinished(this);
            return;
        }
        pending = false;
        FileItem item = currentItem();
        if (item != null) {
            Target t = resolveTarget(item);
            Target target = findFreeTarget(item.source.getAbsolutePath(), t);
            scheduleTransfer(item, target);
        }
    }


    /**
     * Skips the current item. If the item is a folder, every item inside the folder is also
     * marked skipped, so its contents are not copied without it.
     */
    public void skipCurrent() {
        if (isCanceled()) {
            CopyServiceHelper.onFinished(this);
            return;
        }
        FileItem item = currentItem();
        if (item != null) {
            // The skipped source is no longer pending, which also lets addParentDirs climb past it
            // later.
            pendingPaths.remove(item.source.getAbsolutePath());
            if (item.source.isDirectory2()) {
                for (FileItem fileItem : getItems()) {
                    if (isWithin(fileItem.getSource().getAbsolutePath(), item.source.getAbsolutePath())) {
                        fileItem.setSkipped(true);
                    }
                }
            }
        }
        // The counter advances even when there is no current item; the following start() then
        // reaches the end and reports completion.
        completedCount++;
        CopyServiceHelper.onItemDone(this);
        start();
    }

    /**
     * Example: root /a/b matches /a/b and /a/b/c but not /a/bc; the "%2F" form covers document
     * URIs, where slashes are percent-encoded.
     */
    private static boolean isWithin(String path, String root) {
        return path.equals(root) || path.startsWith(root + "/") || path.startsWith(root + "%2F");
    }

    /**
     * The copy runs on the application's background runner, so the pool thread that ran process()
     * returns at once.
     */
    private void scheduleTransfer(FileItem item, Target target) {
        MyApplication.getInstance().runInBackground(() -> {
            transfer(target, item);
        });
    }


    /**
     * Writes one item to its target, through the document API or through java.io, then moves on to
     * the next item; any exception sets ERROR, reports it and ends the chain.
     */
    private void transfer(Target target, FileItem item) {
        try {
            if (TextUtils.isEmpty(storagePath)) {
                storagePath = DiskUtils.getInternalStoragePath();
            }
            boolean fs = false;
            // Before Android M, a writable disk root for the destination allows direct file writes
            // even outside internal storage.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                String p = StoragePermissionHelper.findDiskRoot(destination);
                if (FileOps.isDirectoryWritable(p)) {
                    fs = true;
                }
            }
            // The document API is used when the internal storage path is unknown or the
            // destination lies outside it, unless the older-platform check above allowed direct
            // writes.
            if ((storagePath == null || !destination.contains(storagePath)) && !fs) {
                //复制到外置sd卡
                Uri uri;
                if (target.path.startsWith("content://")) {
                    Uri u = Uri.parse(target.path);
                    DocumentFile df = DocumentFile.fromSingleUri(MyApplication.getInstance(), u);
                    DocumentFile tf = DocumentFile.fromTreeUri(MyApplication.getInstance(), u);
                    if (DocumentsContract.isDocumentUri(MyApplication.getInstance(), u)) {
                        tf = df;
                    }
                    // Creates the path below the tree, as a folder when the source is not a file.
                    uri = DocumentUriHelper.createDocumentPath(tf.getUri(), target.relativePath, !item.source.isFile());
                    Log.i("FileTask", "document: " + uri);
                } else {
                    // A target equal to its source needs no work and is counted done.
                    if (target.path.equals(item.source.getAbsolutePath())) {
                        completedCount++;
                        CopyServiceHelper.onItemDone(this);
                        start();
                        return;
                    }
                    // Filesystem-style path on a card without direct write access: map it to a
                    // document, creating it if needed.
                    uri = DocumentUriHelper.getOrCreateDocumentUri(new File(target.path), item.source.isFile());
                }
                // A null uri means the document could not be created. The task is set to ERROR and
                // finished here.
                if (uri != null) {
                    createdFiles.add(uri.toString());
                } else {
                    setState(State.ERROR);
                    if (mode == 2) {
                        Analytics.track("MoveRate", "MoveFailed");
                        Analytics.track("MoveFailed", "Document is null;" + target.path);
                    } else {
                        Analytics.track("CopyRate", "CopyFailed");
                        Analytics.track("CopyFailed", "Document is null;" + target.path);
                    }
                    CopyServiceHelper.reportError(ErrorCode.DOCUMENT_NULL, this);
                    CopyServiceHelper.onFinished(this);
                    return;
                }
                FileEntry2 src = item.source;
                // Files get their bytes copied; in move mode the source counts as done only if the
                // destination document exists afterwards.
                if (src.isFile()) {
                    if (target.path.equals(src.getAbsolutePath()) || uri == null) {
                        completedCount++;
                        CopyServiceHelper.onItemDone(this);
                        start();
                        return;
                    }
                    copyToUri(src, uri);
                    if (mode == 2) {
                        DocumentFileEntry d = new DocumentFileEntry(uri);
                        if (d.exists()) {
                            completedPaths.add(src.getAbsolutePath());
                            addParentDirs(src);
                        }
                    }
                } else {
                    // Folders were already created above; in move mode an empty source folder is
                    // done at once, while a non-empty one waits for addParentDirs to see all its
                    // children done.
                    if (mode == 2) {
                        DocumentFileEntry d = new DocumentFileEntry(uri);
                        if (d.exists()) {
                            FileEntry2[] files = src.listFiles();
                            if (files == null || files.length == 0) {
                                completedPaths.add(src.getAbsolutePath());
                            }
                            addParentDirs(src);
                        }
                    }
                }
            } else {
                //复制到内置sd卡
                File f = new File(target.path);
                if (target.path.equals(item.source.getAbsolutePath())) {
                    completedCount++;
                    CopyServiceHelper.onItemDone(this);
                    start();
                    return;
                }
                if (item.source.isFile()) {
                    // Missing parent folders are created first; only the immediate parent path is
                    // recorded in createdFiles.
                    File fp = f.getParentFile();
                    if (fp != null && !fp.exists()) {
                        fp.mkdirs();
                        createdFiles.add(fp.getAbsolutePath());
                    }
                    // An existing file is only reached when it is to be overwritten.
                    boolean created = f.createNewFile();
                    if (created) {
                        createdFiles.add(target.path);
                    }
                    // Copies into a new file or over an existing regular file; if the path is an
                    // existing folder, no bytes are written, yet the item is still counted.
                    if (created || f.isFile()) {
                        File toFile = new File(target.path);
                        FileEntry2 src = item.source;
                        copyToFile(src, toFile);
                        if (mode == 2) {
                            if (toFile.exists()) {
                                completedPaths.add(src.getAbsolutePath());
                                addParentDirs(src);
                            }
                        }
                    }
                } else {
                    // mkdirs() returns false for a folder that already exists, so such a folder is
                    // neither recorded as created nor marked done in move mode.
                    if (f.mkdirs()) {
                        createdFiles.add(target.path);
                        if (mode == 2) {
                            FileEntry2[] files = item.source.listFiles();
                            if (files == null || files.length == 0) {
                                completedPaths.add(item.source.getAbsolutePath());
                            }
                            addParentDirs(item.source);
                        }
                    }
                }
            }
            // Shared success path for every branch that did not return early.
            completedCount++;
            CopyServiceHelper.onItemDone(this);
            start();
        } catch (Exception e) {
            e.printStackTrace();
            setState(State.ERROR);
            // Running out of space is recognised only by the exception's message text.
            if (e instanceof IOException && e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                CopyServiceHelper.reportError(ErrorCode.SPACE_INSUFFICIENT, this);
            } else {
                if (e instanceof SecurityException) {
                    // A SecurityException releases the stored URI permission for the target's path
                    // instead of logging analytics.
                    DocumentUriHelper.releaseUriPermission(DocumentUriHelper.getUriForPath(target.path));
                } else {
                    if (mode == 2) {
                        Analytics.track("MoveRate", "MoveFailed");
                        Analytics.track("MoveFailed", e.getMessage() + ";" + target.path);
                    } else {
                        Analytics.track("CopyRate", "CopyFailed");
                        Analytics.track("CopyFailed", e.getMessage() + ";" + target.path);
                    }
                }
                CopyServiceHelper.reportError(ErrorCode.UNKNOWN, this);
            }
            // Every failure ends the task here; no further start() runs.
            CopyServiceHelper.onFinished(this);
        }
    }


    /**
     * Marks folders done as far up as possible. Example: moving /a/x and /a/y with /a in
     * pendingPaths: once both children are complete, /a is added, and the recursive call stops
     * because /a is pending. A parent whose listing holds any entry not in completedPaths is left
     * out.
     */
    private void addParentDirs(FileEntry2 src) {
        for (String path : pendingPaths) {
            if (path.equals(src.getAbsolutePath())) {
                return;
            }
        }
        FileEntry2 parent = src.getParentFile();
        if (parent != null) {
            FileEntry2[] children = parent.listFiles();
            if (children != null && children.length > 0) {
                boolean completed = true;
                for (FileEntry2 parentChild : children) {
                    if (!completedPaths.contains(parentChild.getAbsolutePath())) {
                        completed = false;
                        break;
                    }
                }
                if (completed) {
                    completedPaths.add(parent.getAbsolutePath());
                    addParentDirs(parent);
                }
            }
        }
    }

    //从内部存储复制到内部部分
    private void copyToFile(FileEntry2 src, File dst) throws IOException {
        // First attempt; the overload below allows one retry.
        copyToFile(src, dst, false);
    }

    private void copyToFile(FileEntry2 src, File dst, boolean retried) throws IOException {
        // java.io sources use FileChannel transfer; document sources are streamed through the
        // content resolver.
        if (src instanceof JavaFileEntry) {
            try (FileInputStream fis = new FileInputStream(src.getFile())) {
                try (FileOutputStream fos = new FileOutputStream(dst)) {
                    channelCopy(fis.getChannel(), fos.getChannel(), this);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A FileNotFoundException is retried once when both the source and the
                // destination exist.
                if (!retried && src.exists() && dst.exists()) {
                    copyToFile(src, dst, true);
                } else {
                    throw e;
                }
            }
        } else {
            // streamCopy closes both of these streams when it finishes.
            InputStream is = MyApplication.getInstance().getContentResolver().openInputStream(Uri.parse(src.getAbsolutePath()));
            OutputStream os = new FileOutputStream(dst);
            streamCopy(is, os, this);
        }
    }

    /**
     * Copies in 8192-byte chunks and advances both the task total and the item's progress. Both
     * streams are closed when the copy ends, also after an error.
     */
    private void streamCopy(InputStream is, OutputStream os, FileTask task) throws IOException {
        FileItem item = currentItem();
        if (item == null) return;
        BufferedInputStream bis = new BufferedInputStream(is);
        try {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = bis.read(buffer)) != -1) {
                // Cancelling stops the loop between chunks, but onCopyFinished below still runs.
                if (isCanceled()) break;
                os.write(buffer, 0, bytesRead);
                setCopiedBytes(getCopiedBytes() + bytesRead);
                item.setProgress(item.getProgress() + bytesRead);
                long now = System.currentTimeMillis();
                // Throttles progress and notification updates to one per 500 ms.
                if (now - lastReportTime >= 500) {
                    CopyServiceHelper.notifyProgress(this);
                    CopyServiceHelper.refreshNotification(this);
                    lastReportTime = System.currentTimeMillis();
                }
            }
            CopyServiceHelper.onCopyFinished(this);
        } finally {
            try {
                bis.close();
            } finally {
                os.close();
            }
        }
    }

    /**
     * Fills the shared buffer, flips it to write out what was read, then clears it for the next
     * read; progress counts the bytes read in each chunk.
     */
    private void channelCopy(FileChannel src, FileChannel dst, FileTask task) throws IOException {
        FileItem item = task.currentItem();
        if (task == null) return;
        ((Buffer) buffer).clear();
        int bytesRead;
        while ((bytesRead = src.read(buffer)) != -1) {
            if (task.isCanceled()) break;
            ((Buffer) buffer).flip();
            dst.write(buffer);
            task.setCopiedBytes(task.getCopiedBytes() + bytesRead);
            item.setProgress(item.getProgress() + bytesRead);
            ((Buffer) buffer).clear();
            long now = System.currentTimeMillis();
            if (now - lastReportTime >= 500) {
                CopyServiceHelper.notifyProgress(task);
                CopyServiceHelper.refreshNotification(task);
                lastReportTime = System.currentTimeMillis();
            }
        }
        CopyServiceHelper.onCopyFinished(task);
        // The callers' try-with-resources close the same channels again through their streams.
        dst.close();
        src.close();
    }

    //复制到外部存储
    private void copyToUri(FileEntry2 src, Uri document) throws IOException {
        InputStream is;
        if (src instanceof JavaFileEntry) {
            is = new FileInputStream(src.getFile());
        } else {
            is = MyApplication.getInstance().getContentResolver().openInputStream(Uri.parse(src.getAbsolutePath()));
        }
        OutputStream os = MyApplication.getInstance().getContentResolver().openOutputStream(document);
        streamCopy(is, os, this);
    }

    /**
     * Removes a trailing numbered suffix so renames do not stack: "photo(2)" becomes "photo". It
     * cuts at the last "(" whenever a ")" comes after it, so "a(b)c" becomes "a"; "a)b(" is left
     * as it is.
     */
    private String stripSuffix(String name) {
        String newRelativePath = name;
        if (name.contains("(") && name.contains(")")) {
            int openIndex = name.lastIndexOf("(");
            int closeIndex = name.lastIndexOf(")");
            if (openIndex < closeIndex && openIndex >= 0 && closeIndex >= 0) {
                newRelativePath = name.substring(0, openIndex);
            }
        }
        return newRelativePath;
    }

    /**
     * Removes leading dots but keeps at least one character: ".bashrc" becomes "bashrc" and "..."
     * becomes ".". Hidden files thus take their extension from the name after the dot.
     */
    private String stripLeadingDots(String path) {
        if (path == null) {
            return null;
        }
        if (!path.startsWith(".")) {
            return path;
        }
        while (path.startsWith(".") && path.length() >= 2) {
            path = path.substring(1);
        }
        return path;
    }

    //寻找空闲目标
    private Target findFreeTarget(String oldPath, Target target) {
        String name = null;
        FileEntry2 parent = null;
        Target alternative = null;
        String ext = null;
        if (target.path.startsWith("/")) {
            ext = StorageFiles.getExtension(stripLeadingDots(new File(target.path).getName()));
        } else {
            if (target.relativePath != null) {
                ext = StorageFiles.getExtension(stripLeadingDots(new File(target.relativePath).getName()));
            }
        }
        int i = 0;
        do {
            i++;
            // Filesystem branch: the candidate is joined to the target's directory part and
            // checked with exists().
            if (target.path.startsWith("/")) {
                if (TextUtils.isEmpty(ext)) {
                    name = stripSuffix(FileUtils.getFileName(target.path)) + "(" + i + ")";
                } else {
                    name = stripSuffix(FileUtils.getFileNameNoExtension(target.path)) + "(" + i + ")." + ext;
                }
                String fullPath = FileUtils.getDirName(target.path) + name;
                parent = new JavaFileEntry(fullPath);
            } else {
                // Document branch: the loop ends when no child exists at the candidate name, which
                // leaves parent null and the free name in alternative.
                if (TextUtils.isEmpty(ext)) {
                    name = stripSuffix(target.relativePath) + "(" + i + ")";
                } else {
                    name = stripSuffix(StorageFiles.removeExtension(target.relativePath)) + "(" + i + ")." + ext;
                }
                String path = target.path;
                DocumentFile df = DocumentFile.fromSingleUri(MyApplication.getInstance(), Uri.parse(path));
                DocumentFile tf = DocumentFile.fromTreeUri(MyApplication.getInstance(), Uri.parse(path));
                if (DocumentsContract.isDocumentUri(MyApplication.getInstance(), Uri.parse(path))) {
                    tf = df;
                }
                Uri uri = DocumentUriHelper.findChildPath(tf.getUri(), name);
                if (uri != null) {
                    parent = new DocumentFileEntry(uri);
                } else {
                    alternative = new Target(target.path, new File(name).getName());
                    alternative.relativePath = name;
                    parent = null;
                }
            }
        } while (parent != null && parent.exists());
        FileEntry2 parentParent = null;
        // parentParent is the entry at the original, conflicting target; only a folder needs its
        // contents redirected.
        if (target.path.startsWith("/")) {
            parentParent = new JavaFileEntry(target.path);
        } else {
            String path = target.path;
            DocumentFile df = DocumentFile.fromSingleUri(MyApplication.getInstance(), Uri.parse(path));
            DocumentFile tf = DocumentFile.fromTreeUri(MyApplication.getInstance(), Uri.parse(path));
            if (DocumentsContract.isDocumentUri(MyApplication.getInstance(), Uri.parse(path))) {
                tf = df;
            }
            Uri uri = DocumentUriHelper.findChildPath(tf.getUri(), target.relativePath);
            if (uri != null) {
                parentParent = new DocumentFileEntry(uri);
            }
        }
        if (parentParent != null) {
            if (parentParent.isDirectory2()) {
                List<FileItem> list = new ArrayList<>(getItems());
                // Works on a copy of the list while changing items. Example: oldPath /s/Pics and
                // free path /d/Pics(1) turn /s/Pics/a.jpg into the relative path /d/Pics(1)/a.jpg;
                // the folder item itself becomes /d/Pics(1).
                for (FileItem fileItem : list) {
                    if (isWithin(fileItem.getSource().getAbsolutePath(), oldPath)) {
                        if (parent != null) {
                            fileItem.setRelativePath(parent.getAbsolutePath() + fileItem.getSource().getAbsolutePath().substring(oldPath.length()));
                        } else {
                            String p = alternative.path;
                            // A tree URI is first turned into its root document URI so the child
                            // path can be appended to its string form.
                            if (!DocumentsContract.isDocumentUri(MyApplication.getInstance(), Uri.parse(p))) {
                                DocumentFile tf = DocumentFile.fromTreeUri(MyApplication.getInstance(), Uri.parse(p));
                                p = tf.getUri().toString();
                            }
                            // The part of the source path below oldPath is decoded and appended to
                            // both the decoded full path and the relative path, so resolveTarget
                            // returns it unchanged for each child.
                            String ps = Uri.decode(fileItem.getSource().getAbsolutePath().substring(oldPath.length()));
                            String pa = Uri.decode(p) + alternative.relativePath + ps;
                            Target t2 = new Target();
                            t2.relativePath = alternative.relativePath + ps;
                            t2.directory = fileItem.source.isDirectory2();
                            t2.path = pa;
                            fileItem.setTarget(t2);
                            fileItem.setRelativePath(pa);
                        }
                    }
                }
            }
        }
        // The filesystem branch always returns the free path found; the document branch returns
        // the target built when no existing child was found.
        return parent != null ? new Target(parent.getAbsolutePath(), new File(parent.getAbsolutePath()).getName()) : alternative;
    }

}
