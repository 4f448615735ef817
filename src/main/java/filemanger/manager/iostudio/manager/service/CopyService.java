/*
 * Runs copy and move jobs started by intents, each as a FileTask kept in the static tasks map that
 * CopyServiceHelper also reads. A start intent builds the task, puts it in the map and immediately
 * posts a foreground notification, then a background job walks the chosen paths to list every item
 * and total their size before starting the task. Only one task's notification holds the foreground
 * slot; the others get their own notifications, and onTaskFinished hands the slot on or stops the
 * service when the map is empty. Cancel intents from the notification mark the task canceled under
 * the task's lock.
 */
package filemanger.manager.iostudio.manager.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.DocumentFileEntry;
import unnamed.FileEntry2;
import unnamed.JavaFileEntry;
import unnamed.TempPathStore;

/**
 * Runs copy (code 1) and move (code 2) jobs as FileTasks in the foreground. Each task has its
 * own progress notification on the "Copy" channel; CopyServiceHelper receives the task's
 * callbacks and finishes it.
 */
public class CopyService extends Service {

    public static final String ACTION_START = "com.filemamager.action_copy_start";
    public static final String ACTION_CANCEL = "com.filemamager.action_copy_cancel";

    /**
     * The first id is 1001; ids serve as notification ids and as PendingIntent request codes, so
     * each task's cancel action stays separate under FLAG_UPDATE_CURRENT.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1000);
    /**
     * Keyed by the task id string; concurrent because the background walk and the service's
     * main-thread calls both read it.
     */
    static final Map<String, FileTask> tasks = new ConcurrentHashMap<>();
    static CopyService instance;
    /**
     * Id of the task whose notification is the foreground one; 0 means none, which no task id can
     * be.
     */
    private int foregroundId;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MyApplication.createNotificationChannels(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTask(intent.getStringExtra("id"));
            return START_NOT_STICKY;
        }
        // A null intent (a restarted service) or an unknown action starts nothing and stops the
        // service if no task runs.
        if (intent == null || !ACTION_START.equals(intent.getAction())) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        int code = intent.getIntExtra("code", 1);
        String destination = intent.getStringExtra("path");
        ArrayList<String> list = intent.getStringArrayListExtra("list");
        // With no "list" extra the paths come from TempPathStore.
        if (list == null && TempPathStore.getPaths() != null) {
            list = new ArrayList<>(TempPathStore.getPaths());
        }
        FileTask task = new FileTask();
        int id = nextId.incrementAndGet();
        task.setId(String.valueOf(id));
        task.setMode(code);
        task.setDestination(destination);
        task.setPolicy(FileTask.ConflictPolicy.NORMAL);
        task.setState(FileTask.State.IDLE);
        // A task without destination or paths is never stored, but it is still shown below because
        // startForeground must be called for this start.
        boolean valid = destination != null && list != null && !list.isEmpty();
        if (valid) {
            tasks.put(task.getId(), task);
        }
        // startForegroundService asks for startForeground at once, also while another task runs.
        FileTask shown = tasks.get(String.valueOf(foregroundId));
        if (shown == null) {
            shown = task;
            foregroundId = id;
        }
        startForeground(foregroundId, buildNotification(shown));
        if (!valid) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        if (shown != task) {
            // The new task did not get the foreground slot, so it is posted as its own
            // notification.
            CopyServiceHelper.refreshNotification(task);
        }
        ArrayList<String> paths = list;
        MyApplication.getInstance().runInBackground(() -> {
            task.setPendingPaths(new ArrayList<>(paths));
            long total = 0;
            for (String p : paths) {
                FileEntry2 entry = p.startsWith("content://") ? new DocumentFileEntry(p) : new JavaFileEntry(p);
                total += addItems(task, entry, p);
            }
            task.setTotalSize(total);
            task.setCount(task.getItems().size());
            CopyServiceHelper.refreshNotification(task);
            boolean canceled;
            // Checked and set under the same lock cancelTask takes, so a cancel either lands
            // before this point and the task is finished here, or after COPYING is set and
            // overwrites it.
            synchronized (task) {
                canceled = task.isCanceled();
                if (!canceled) {
                    task.setState(FileTask.State.COPYING);
                }
            }
            if (canceled) {
                CopyServiceHelper.onFinished(task);
                return;
            }
            task.start();
        });
        return START_NOT_STICKY;
    }

    /**
     * Adds the entry and, for a folder, everything below it (each folder before its children).
     * Every item keeps the selected root as its path. Returns the bytes added.
     */
    private static long addItems(FileTask task, FileEntry2 entry, String rootPath) {
        // Example: folder a with file b (10 bytes) and folder c holding d (5 bytes) adds a, b, c,
        // d in that order and returns 15; a folder itself counts 0 bytes.
        FileTask.FileItem item = new FileTask.FileItem();
        item.setSource(entry);
        item.setPath(rootPath);
        long size = entry.isFile() ? entry.getLength() : 0;
        item.setSize(size);
        task.addItem(item);
        if (!entry.isFile()) {
            FileEntry2[] children = entry.listFiles();
            // An unreadable folder (null listing) is still added, with nothing below it.
            if (children != null) {
                for (FileEntry2 child : children) {
                    size += addItems(task, child, rootPath);
                }
            }
        }
        return size;
    }

    private void cancelTask(String id) {
        // An unknown or missing id cancels nothing and only stops the service if it is idle.
        FileTask task = id == null ? null : tasks.get(id);
        if (task == null) {
            stopIfIdle();
            return;
        }
        synchronized (task) {
            task.setState(FileTask.State.CANCELED);
        }
        // A task that waits for a conflict answer runs no more code by itself.
        if (CopyServiceHelper.isWaiting(task)) {
            CopyServiceHelper.dismissConflict(task);
            CopyServiceHelper.onFinished(task);
        }
    }

    Notification buildNotification(FileTask task) {
        int id = Integer.parseInt(task.getId());
        Intent cancel = new Intent(this, CopyService.class).setAction(ACTION_CANCEL).putExtra("id", task.getId());
        PendingIntent cancelIntent = PendingIntent.getService(this, id, cancel,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        // Percent copied, e.g. 250 of 1000 bytes gives 25; 0 while the total is still unknown, and
        // the bar stays indeterminate until the walk has set the count.
        int progress = task.getTotalSize() > 0 ? (int) (task.getCopiedBytes() * 100 / task.getTotalSize()) : 0;
        return new NotificationCompat.Builder(this, "Copy")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(task.getMode() == 2 ? R.string.moving : R.string.copying))
                .setContentText(task.getCompletedCount() + "/" + task.getCount())
                .setProgress(100, progress, task.getCount() == 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(0, getString(R.string.cancel), cancelIntent)
                .build();
    }

    /**
     * Drops the notification of a finished task and stops the service when no task is left.
     */
    void onTaskFinished(FileTask task) {
        int id = Integer.parseInt(task.getId());
        // Works on a snapshot of the map, read after the task finished.
        List<FileTask> left = new ArrayList<>(tasks.values());
        if (left.isEmpty()) {
            stopForeground(true);
            foregroundId = 0;
            stopSelf();
            return;
        }
        if (id == foregroundId) {
            // The finished task held the foreground slot, so it goes to the first task the map
            // yields.
            FileTask next = left.get(0);
            foregroundId = Integer.parseInt(next.getId());
            startForeground(foregroundId, buildNotification(next));
        }
        // The finished task's own notification is dropped through the helper.
        CopyServiceHelper.cancelNotification(id);
    }

    private void stopIfIdle() {
        if (tasks.isEmpty()) {
            stopForeground(true);
            foregroundId = 0;
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if this is still the stored instance, so a newer instance keeps its
        // reference.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
