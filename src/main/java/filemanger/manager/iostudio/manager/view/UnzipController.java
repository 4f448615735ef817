/*
 * Ties an ExtractTask to a StoragePermissionHelper for a single extraction. Callers set outputPath
 * and the static zipPath, then call startExtract, which shows a non-cancelable progress dialog and
 * starts the task with this object as its callback. Task results and permission results both come
 * back through the callback methods here. The host must forward activity results through
 * onActivityResult so that a granted folder restarts the extraction.
 */
package filemanger.manager.iostudio.manager.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import filemanger.manager.iostudio.manager.R;

import unnamed.ExtractTask;
import unnamed.JavaFileEntry;
import unnamed.ToastHelper;

/**
 * Runs the extraction of the archive at outputPath into zipPath; when the task aborts, it asks for storage access and
 * retries once access is granted.
 */
public class UnzipController implements ExtractTask.ExtractCallback, StoragePermissionHelper.PermissionCallback {

    /**
     * The destination folder (outputPath holds the archive). Static, so it is shared by every
     * instance, and release or any failure on one instance clears it for all of them.
     */
    private static String zipPath;

    public interface PathCallback {
        void onPathChosen(String extractPath);
    }

    private Activity activity;
    private Fragment fragment;
    private PathCallback listener;
    private StoragePermissionHelper permissionHelper;
    private String outputPath;
    /**
     * True from startExtract until success, failure, cancel, denial or release; an abort leaves it
     * true while access is requested.
     */
    private boolean running;

    public UnzipController(Activity ctx, PathCallback cb) {
        activity = ctx;
        listener = cb;
        initHelper();
    }

    public UnzipController(Fragment ctx, PathCallback cb) {
        fragment = ctx;
        listener = cb;
        initHelper();
    }

    /**
     * The helper gets the same kind of host as this controller and reports its outcome back here.
     */
    private void initHelper() {
        if (activity != null) {
            permissionHelper = new StoragePermissionHelper(activity);
        } else {
            permissionHelper = new StoragePermissionHelper(fragment);
        }
        permissionHelper.setCallback(this);
    }

    /**
     * Both paths must be non-empty and a live host is needed for the progress dialog; otherwise
     * only the failure toast appears.
     */
    public void startExtract() {
        if (!canExtract()) {
            ToastHelper.show(R.string.extract_fail);
            return;
        }
        Context context = resolveContext();
        if (context == null) {
            ToastHelper.show(R.string.extract_fail);
            return;
        }
        JavaFileEntry target = new JavaFileEntry(outputPath);
        // This class never dismisses the progress dialog itself; it is handed to the task.
        AlertDialog progress = new AlertDialog.Builder(context).setView(R.layout.unzip_dialog).setCancelable(false).show();
        running = true;
        new ExtractTask(progress, target, zipPath, this).start();
    }

    public static void setZipPath(String path) {
        zipPath = path;
    }

    private Context resolveContext() {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            return activity;
        }
        if (fragment != null && fragment.getActivity() != null) {
            return fragment.getActivity();
        }
        return null;
    }

    public void setOutputPath(String path) {
        outputPath = path;
    }

    public String getOutputPath() {
        return outputPath;
    }

    /**
     * Clearing zipPath makes a later startExtract stop at canExtract with the failure toast.
     */
    public void release() {
        activity = null;
        fragment = null;
        zipPath = null;
        running = false;
    }

    @Override
    public void onPermissionGranted(Uri treeUri) {
        // Retries with the same paths; zipPath is still set here because only denial, failure,
        // cancel and release clear it.
        startExtract();
    }

    @Override
    public void onPermissionDenied() {
        ToastHelper.show(R.string.extract_fail);
        zipPath = null;
        running = false;
    }

    @Override
    public void onSuccess(String path) {
        // zipPath is kept after a success, so another startExtract can run with the same
        // destination.
        if (listener != null) {
            listener.onPathChosen(path);
        }
        running = false;
    }

    @Override
    public void onFailure() {
        ToastHelper.show(R.string.extract_fail);
        zipPath = null;
        running = false;
    }

    @Override
    public void onCancel() {
        zipPath = null;
        running = false;
    }

    @Override
    public void onAbort() {
        // onAbort triggers the permission flow for the destination (zipPath); its result arrives
        // through onActivityResult below.
        permissionHelper.requestAccess(zipPath);
    }

    public boolean canExtract() {
        return !TextUtils.isEmpty(outputPath) && !TextUtils.isEmpty(zipPath);
    }

    public boolean isRunning() {
        return running;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        permissionHelper.onActivityResult(requestCode, resultCode, data);
    }
}
