/*
 * Static maps keyed by task id connect a running copy or move task to the UI. lastRefresh
 * throttles notification updates, waiting marks a task blocked on a conflict answer, and
 * conflictDialogs holds the open dialog so it can be closed from elsewhere. Progress callbacks
 * pass through refreshIfDue. A conflict posts a dialog whose buttons hand the task back through
 * copyCurrent, renameCurrent or skipCurrent. onFinished removes the task from CopyService.tasks,
 * which stops further notification refreshes and makes later finish calls return early. Mode 2 is
 * treated as a move throughout; any other mode reads as a copy.
 */
package filemanger.manager.iostudio.manager.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.FileUtils;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.service.TaskError.ErrorCode;
import filemanger.manager.iostudio.manager.utils.MediaScanUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.FileEntry2;
import unnamed.FileListCache;
import unnamed.FileOperation;
import unnamed.JavaFileEntry;
import unnamed.TempPathStore;
import unnamed.TextValue;
import unnamed.ToastHelper;

/**
 * Receives the callbacks of a FileTask (on its worker threads): keeps the task's notification up
 * to date, asks the user on a name conflict and finishes the task (move sources removed, lists
 * told, result shown).
 */
public class CopyServiceHelper {

    /**
     * Open conflict dialog per task id, kept so dismissConflict can close it from a worker thread.
     */
    private static final Map<String, AlertDialog> conflictDialogs = new ConcurrentHashMap<>();
    /**
     * A task id stays here from the moment onConflict is called until the user answers, the dialog
     * is dismissed, the item is skipped for lack of a screen, or the task finishes; the stored
     * value itself is never read.
     */
    private static final Map<String, Boolean> waiting = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of the last notification post for each task, read by refreshIfDue for
     * throttling.
     */
    private static final Map<String, Long> lastRefresh = new ConcurrentHashMap<>();

    public static void notifyProgress(FileTask task) {
        refreshIfDue(task);
    }

    /**
     * Posts the notification at once, without throttling. It does nothing once the service is gone
     * or the task has left CopyService.tasks, so a finished task cannot bring its notification
     * back. The notification id is the task id parsed as an int, so task ids must be decimal
     * integer strings or parseInt throws.
     */
    public static void refreshNotification(FileTask task) {
        CopyService service = CopyService.instance;
        if (service == null || !CopyService.tasks.containsKey(task.getId())) {
            return;
        }
        // Stamping here also restarts the 500 ms window that refreshIfDue checks.
        lastRefresh.put(task.getId(), System.currentTimeMillis());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(Integer.parseInt(task.getId()), service.buildNotification(task));
        }
    }

    static void cancelNotification(int id) {
        CopyService service = CopyService.instance;
        if (service == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }

    public static void onCopyFinished(FileTask task) {
        refreshIfDue(task);
    }

    public static void onItemDone(FileTask task) {
        refreshIfDue(task);
    }

    /**
     * Shared throttle for the progress, item and finish callbacks: a refresh goes out only if none
     * was posted for this task in the last 500 ms, and a dropped update is not posted later. For
     * example, with the last post at 10000 ms, a call at 10300 ms is dropped and one at 10500 ms
     * posts; the first call for a task always posts.
     */
    private static void refreshIfDue(FileTask task) {
        Long last = lastRefresh.get(task.getId());
        if (last == null || System.currentTimeMillis() - last >= 500) {
            refreshNotification(task);
        }
    }

    static boolean isWaiting(FileTask task) {
        return waiting.containsKey(task.getId());
    }

    /**
     * May run on a worker thread, so the dialog is dismissed through the main thread, where views
     * must be touched. Because the map entry is removed first, a later answered call finds nothing
     * left to remove.
     */
    static void dismissConflict(FileTask task) {
        waiting.remove(task.getId());
        AlertDialog dialog = conflictDialogs.remove(task.getId());
        if (dialog != null) {
            MyApplication.getInstance().runOnMainThread(dialog::dismiss);
        }
    }

    /**
     * The current item's target exists: the user picks overwrite, rename or skip, optionally for
     * all later conflicts of the task. With no screen to ask on, the item is skipped.
     */
    public static void onConflict(FileTask task) {
        // Set before the main-thread post, so isWaiting reports true at once, before any dialog is
        // on screen.
        waiting.put(task.getId(), true);
        MyApplication.getInstance().runOnMainThread(() -> {
            Activity activity = ActivityUtils.getTopActivity();
            FileTask.FileItem item = task.currentItem();
            // A task canceled before the post runs gets no dialog.
            if (task.isCanceled()) {
                return;
            }
            // With no usable screen or no current item, the item is skipped and the task goes on
            // without waiting.
            if (activity == null || activity.isFinishing() || item == null) {
                waiting.remove(task.getId());
                task.skipCurrent();
                return;
            }
            // Reuses the delete-confirmation layout: its checkbox becomes the apply-to-all option
            // and its hint is hidden.
            View dialogView = LayoutInflater.from(activity).inflate(R.layout.delete_confirm_dialog, null, false);
            CheckBox checkBox = dialogView.findViewById(com.obrobex.rate.R.id.checkbox);
            checkBox.setText(R.string.apply_to_all);
            View hint = dialogView.findViewById(R.id.delete_hint);
            if (hint != null) {
                hint.setVisibility(View.GONE);
            }
            // setCancelable(false) keeps the dialog open until a button is pressed, so the task
            // stays waiting for one of the three answers.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(task.getMode() == 2 ? R.string.moving : R.string.copying)
                    .setMessage(activity.getString(R.string.file_exists, item.getSource().getName()))
                    .setCancelable(false)
                    .setPositiveButton(R.string.overwrite, (dialog, which) -> {
                        // Each button clears the waiting state first. When apply-to-all is ticked,
                        // it stores the policy for later conflicts, then resumes the task with the
                        // chosen action.
                        answered(task);
                        if (checkBox.isChecked()) {
                            task.setPolicy(FileTask.ConflictPolicy.OVERWRITE);
                        }
                        task.copyCurrent();
                    })
                    .setNegativeButton(R.string.rename, (dialog, which) -> {
                        answered(task);
                        if (checkBox.isChecked()) {
                            task.setPolicy(FileTask.ConflictPolicy.RENAME);
                        }
                        task.renameCurrent();
                    })
                    .setNeutralButton(R.string.skip, (dialog, which) -> {
                        answered(task);
                        if (checkBox.isChecked()) {
                            task.setPolicy(FileTask.ConflictPolicy.SKIP);
                        }
                        task.skipCurrent();
                    });
            // The apply-to-all box is added only when the task has more than one item; a single
            // item has no later conflicts to apply it to.
            if (task.getCount() > 1) {
                builder.setView(dialogView);
            }
            // show returns the dialog, which is stored so dismissConflict can close it.
            conflictDialogs.put(task.getId(), builder.show());
        });
    }

    private static void answered(FileTask task) {
        waiting.remove(task.getId());
        conflictDialogs.remove(task.getId());
    }

    /**
     * DOCUMENT_NULL and UNKNOWN both fall through to the generic copy or move failure text. The
     * toast is posted to the main thread because these callbacks arrive on the task's worker
     * threads.
     */
    public static void reportError(ErrorCode code, FileTask task) {
        int msg;
        switch (code) {
            case MOVE_TO_SUB_DIR:
                msg = R.string.move_to_sub_dir;
                break;
            case SPACE_INSUFFICIENT:
                msg = R.string.space_insufficient;
                break;
            default:
                msg = task.getMode() == 2 ? R.string.move_failed : R.string.copy_failed;
                break;
        }
        MyApplication.getInstance().runOnMainThread(() -> ToastHelper.show(msg));
        // This error stops the task without a finish call of its own.
        if (code == ErrorCode.MOVE_TO_SUB_DIR) {
            onFinished(task);
        }
    }

    /**
     * Ends the task once: a finished move removes the sources confirmed at the destination, the
     * media store and the cached lists are updated, and the lists showing the destination reload.
     */
    public static void onFinished(FileTask task) {
        // Removal acts as the once-guard: a second call finds nothing and returns, and from here
        // on refreshNotification stops posting for this task.
        if (CopyService.tasks.remove(task.getId()) == null) {
            return;
        }
        waiting.remove(task.getId());
        lastRefresh.remove(task.getId());
        // Deletes and media scans run on a new thread; only the UI updates go back to the main
        // thread.
        Runnable finish = () -> {
            List<String> scan = new ArrayList<>();
            List<FileEntry2> removed = new ArrayList<>();
            // Sources are deleted only for a move that was not canceled, and only for paths the
            // task lists as completed; that list is copied before the loop.
            if (task.getMode() == 2 && !task.isCanceled()) {
                for (String path : new ArrayList<>(task.getCompletedPaths())) {
                    boolean deleted;
                    if (path.startsWith("content://")) {
                        DocumentFile df = DocumentFile.fromSingleUri(MyApplication.getInstance(), Uri.parse(path));
                        // A content URI whose document cannot be resolved or no longer exists
                        // counts as deleted.
                        deleted = df == null || !df.exists() || df.delete();
                    } else {
                        deleted = FileUtils.delete(path);
                        // Local paths go into the cache eviction and media scan lists whether or
                        // not the delete succeeded.
                        removed.add(new JavaFileEntry(path));
                        scan.add(path);
                    }
                    // One failed delete is enough to set ERROR; the loop still tries the remaining
                    // paths.
                    if (!deleted) {
                        task.setState(FileTask.State.ERROR);
                    }
                }
            }
            // New files at the destination are scanned too; content URIs are left out of the scan
            // in both loops.
            for (String path : task.getCreatedFiles()) {
                if (!path.startsWith("content://")) {
                    scan.add(path);
                }
            }
            if (!scan.isEmpty()) {
                MediaScanUtils.scanFiles(scan);
            }
            if (!removed.isEmpty()) {
                FileListCache.getInstance().evictFiles(removed);
            }
            TempPathStore.clearPaths();
            MyApplication.getInstance().runOnMainThread(() -> {
                CopyService service = CopyService.instance;
                if (service != null) {
                    service.onTaskFinished(task);
                }
                FileOperation operation = new FileOperation();
                // Both events carry the destination path, so lists showing that folder can reload.
                operation.operation = task.getMode() == 2 ? FileOperation.OperationType.MOVE : FileOperation.OperationType.COPY;
                operation.path = task.getDestination();
                EventBus.getDefault().post(operation);
                TextValue value = new TextValue();
                value.text = task.getDestination();
                EventBus.getDefault().post(value);
                int msg;
                // Message priority is canceled first, then failed, then done.
                if (task.isCanceled()) {
                    msg = R.string.copy_canceled;
                } else if (task.isFailed()) {
                    msg = task.getMode() == 2 ? R.string.move_failed : R.string.copy_failed;
                } else {
                    msg = task.getMode() == 2 ? R.string.move_done : R.string.copy_done;
                }
                // A failed task that carries an error gets no toast here; reportError shows its
                // own toast for the errors passed to it.
                if (!task.isFailed() || task.getError() == null) {
                    ToastHelper.show(msg);
                }
            });
        };
        new Thread(finish).start();
    }
}
