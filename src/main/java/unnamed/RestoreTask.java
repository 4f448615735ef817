/*
 * Moves recycle bin items back to their original paths one at a time. Each item is a NamedValue
 * whose value is its path in the bin and whose name is the target. start queues processNext, and
 * every finished move bumps currentIndex and calls start again, so steps never overlap even though
 * the pool has several threads. On a name clash the mode decides: 0 asks through onConflict and
 * the chain halts until overwriteCurrent, renameCurrent or skipCurrent is called, while 1, 2 and 3
 * skip, rename or overwrite without asking. When the list is exhausted the executor is shut down
 * and onFinished gets the failure count.
 */
package unnamed;

import com.blankj.utilcode.util.FileUtils;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.utils.FileOps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class RestoreTask {
    private ExecutorService executor;
    private int mode;
    private List<NamedValue> items;
    /**
     * Index of the item in progress; it is touched from the executor, the background runner and
     * the dialog's main thread, one step at a time.
     */
    private int currentIndex;
    private int failedCount;
    private RestoreCallback callback;
    private List<NamedValue> restoredItems;

    public interface RestoreCallback {
        void onFinished(RestoreTask task, int failedCount);

        void onConflict(RestoreTask task, String name);
    }

    public RestoreTask() {
        this.mode = 0;
        this.items = new ArrayList<>();
        this.restoredItems = new ArrayList<>();
        this.executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }

    public void setMode(int value) {
        this.mode = value;
    }

    public List<NamedValue> getItems() {
        return this.items;
    }

    public List<NamedValue> getRestoredItems() {
        return this.restoredItems;
    }

    public void setCallback(RestoreCallback callback) {
        this.callback = callback;
    }

    public void start() {
        this.executor.execute(() -> processNext());
    }

    private void processNext() {
        if (this.currentIndex >= this.items.size()) {
            // After shutdown the executor accepts no more work, so start must not be called once
            // onFinished has run.
            this.executor.shutdown();
            RestoreCallback restoreCallback = this.callback;
            if (restoreCallback != null) {
                restoreCallback.onFinished(this, this.failedCount);
                return;
            }
            return;
        }
        NamedValue namedValue = this.items.get(this.currentIndex);
        File file = new File(namedValue.getName());
        // Only an existing target counts as a conflict; otherwise the item is moved straight in.
        if (file.exists()) {
            switch (this.mode) {
                case 1:
                    skipCurrent();
                    return;
                case 2:
                    renameCurrent();
                    return;
                case 3:
                    overwriteCurrent();
                    return;
                default:
                    RestoreCallback restoreCallback2 = this.callback;
                    if (restoreCallback2 != null) {
                        restoreCallback2.onConflict(this, file.getName());
                        return;
                    }
                    return;
            }
        }
        overwriteCurrent();
    }

    public void overwriteCurrent() {
        NamedValue namedValue = this.items.get(this.currentIndex);
        moveFileAsync(namedValue.getValue(), namedValue.getName());
    }

    public void renameCurrent() {
        NamedValue namedValue = this.items.get(this.currentIndex);
        // The item goes to the path FileOps.getUniqueFile derives from the original name instead
        // of replacing the existing file.
        moveFileAsync(namedValue.getValue(), FileOps.getUniqueFile(namedValue.getName()).getAbsolutePath());
    }

    public void skipCurrent() {
        this.currentIndex++;
        start();
    }

    private void moveFileAsync(String source, String target) {
        // Arguments are handed over swapped and swapped back inside onMoveFinished: for bin path B
        // and original O, onMoveFinished gets (O, B) and calls moveRecursively(B, O), so B still
        // moves to O.
        MyApplication.getInstance().runInBackground(() -> onMoveFinished(target, source));
    }

    private void onMoveFinished(String sourcePath, String targetPath) {
        File sourceFile = new File(sourcePath);
        File targetFile = new File(targetPath);
        boolean moveFailed = moveRecursively(targetFile, sourceFile);
        if (!moveFailed) {
            // Here targetFile holds the bin path. When it sits directly in a folder named
            // IN_MANAGER_RECYCLE_TAG, the bin root RecycleBin finds for it is deleted after the
            // move.
            if (targetFile.getParentFile() != null && "IN_MANAGER_RECYCLE_TAG".equals(targetFile.getParentFile().getName())) {
                FileUtils.delete(RecycleBin.getInstance().findBinRoot(targetFile));
            }
            NamedValue namedValue = this.items.get(this.currentIndex);
            this.restoredItems.add(namedValue);
        }
        if (moveFailed) {
            this.failedCount++;
        }
        // Whether or not the move failed, the index advances and the next step is queued.
        this.currentIndex++;
        start();
    }

    // Returns true when the move failed.
    private boolean moveRecursively(File source, File target) {
        // Starts as failure, so a missing source reports failure.
        boolean result = true;
        if (source.exists()) {
            result = false;
            if (target.exists()) {
                // An existing file at the target is deleted so the rename below can replace it.
                if (target.isFile()) {
                    result = !target.delete();
                } else if (source.isDirectory()) {
                    File[] files = source.listFiles();
                    if (files != null && files.length > 0) {
                        for (File file : files) {
                            moveRecursively(file, new File(target, file.getName()));
                        }
                    }
                    return !source.delete();
                }
            }
            File parent = target.getParentFile();
            // Missing parent folders are created first; a rename is attempted only if that worked.
            if (parent != null && !parent.exists()) {
                result = !parent.mkdirs();
            }
            if (!result) {
                result = !source.renameTo(target);
            }
        }
        return result;
    }
}
