/*
 * Drives the recycle bin's action bar. Three panes show properties, restore, or permanently delete
 * the items selected in FileExploreActivity, and they are enabled only while something is
 * selected. Restoring maps each item to its original path and runs a RestoreTask; name conflicts
 * pause the task until the user picks overwrite, rename or skip in a dialog. Deleting asks for
 * confirmation, deletes on a background thread and reports on the main thread. Both actions end by
 * posting FileOperation events on EventBus and clearing the activity's selection.
 */
package unnamed;

import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.FileUtils;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SelectionListener;
import filemanger.manager.iostudio.manager.utils.PropertyDialogs;
import filemanger.manager.iostudio.manager.utils.StorageFiles;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class RecycleBinFragment extends BaseTitledFragment implements View.OnClickListener, SelectionListener {

    private View propertyPane;
    private View restorePane;
    private View deletePane;

    @Override
    protected void onViewInflated(View contentView) {
        propertyPane = contentView.findViewById(R.id.property_pane);
        propertyPane.setOnClickListener(this);
        restorePane = contentView.findViewById(R.id.restore_pane);
        restorePane.setOnClickListener(this);
        deletePane = contentView.findViewById(R.id.delete_pane);
        deletePane.setOnClickListener(this);

        // Registering makes the activity call onSelectionCountChanged; calling it once here with
        // the activity's current value sets the panes' initial state.
        if (getActivity() instanceof FileExploreActivity) {
            ((FileExploreActivity) getActivity()).addSortListener(this);
            onSelectionCountChanged(((FileExploreActivity) getActivity()).getSortType());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in onViewInflated, so the activity keeps no reference to
        // a destroyed fragment.
        if (getActivity() instanceof FileExploreActivity) {
            ((FileExploreActivity) getActivity()).removeSortListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.property_pane) {
            showProperties();
            Analytics.logEvent("RecycleBin", "Properties");
        } else if (v.getId() == R.id.restore_pane) {
            restoreSelected();
            Analytics.logEvent("RecycleBin", "Restore");
        } else if (v.getId() == R.id.delete_pane) {
            deleteSelected();
            Analytics.logEvent("RecycleBin", "Delete");
        }
    }

    /**
     * Null when not hosted by FileExploreActivity; every caller treats null like an empty
     * selection.
     */
    private List<FileEntry2> getSelectedFiles() {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            return ((FileExploreActivity) activity).getItems();
        }
        return null;
    }

    private void showProperties() {
        List<FileEntry2> selectedFiles = getSelectedFiles();
        if (selectedFiles == null || selectedFiles.isEmpty()) {
            return;
        }
        if (selectedFiles.size() == 1) {
            PropertyDialogs.showFileItemProperties(getContext(), selectedFiles.get(0));
        } else {
            PropertyDialogs.showMultiItemProperties(getContext(), selectedFiles);
        }
    }

    private void restoreSelected() {
        final List<FileEntry2> selectedFiles = getSelectedFiles();
        if (selectedFiles == null || selectedFiles.isEmpty()) {
            return;
        }
        // The selection list is captured now and read on a background thread, where the task is
        // built and started.
        MyApplication.getInstance().runInBackground(() -> restoreFiles(selectedFiles));
    }

    private void restoreFiles(List<FileEntry2> files) {
        final RestoreTask restoreTask = new RestoreTask();
        for (FileEntry2 fileItem : files) {
            // Value is the item's current path in the bin and name is its original path;
            // RestoreTask moves value to name.
            NamedValue namedValue = new NamedValue();
            namedValue.setValue(fileItem.getAbsolutePath());
            namedValue.setName(RecycleBin.getInstance().toOriginalPath(fileItem.getAbsolutePath()));
            restoreTask.getItems().add(namedValue);
        }
        restoreTask.setCallback(new RestoreTask.RestoreCallback() {
            @Override
            public void onConflict(RestoreTask task, String conflictName) {
                onFileExists(task, conflictName);
            }

            @Override
            public void onFinished(RestoreTask task, int failedCount) {
                // onFinished arrives on a worker thread, so toasts, scans and events are done on
                // the main thread.
                MyApplication.getInstance().runOnMainThread(() -> showRestoreResult(failedCount, task));
            }

            private void showRestoreResult(int failedCount, RestoreTask task) {
                if (failedCount == 0) {
                    ToastHelper.show(R.string.restore_success);
                } else {
                    ToastHelper.show(MyApplication.getInstance().getString(R.string.restore_fail, failedCount));
                }
                // One slot for the bin folder plus one per restored item: two restored items give
                // [bin, first, second]. Each restored path also drops its media type from the list
                // cache.
                String[] scanPaths = new String[task.getRestoredItems().size() + 1];
                scanPaths[0] = StorageFiles.getRecycleBinDirectory().getAbsolutePath();
                for (int i = 0; i < task.getRestoredItems().size(); i++) {
                    String restoredPath = task.getRestoredItems().get(i).getName();
                    scanPaths[i + 1] = restoredPath;
                    FileListCache.getInstance().invalidateMediaType(restoredPath);
                }
                MediaScannerConnection.scanFile(MyApplication.getInstance(), scanPaths, null, null);
                refreshAfterRestore();

                FileOperation event = new FileOperation();
                event.operation = FileOperation.OperationType.REFRESH;
                // This REFRESH carries no path, unlike the path-specific one posted by
                // refreshAfterRestore.
                EventBus.getDefault().post(event);
            }
        });
        restoreTask.start();
    }

    private void onFileExists(RestoreTask task, String name) {
        // The task is waiting at this point and moves on only when a dialog button calls
        // overwriteCurrent, renameCurrent or skipCurrent.
        MyApplication.getInstance().runOnMainThread(() -> showConflictDialog(name, task));
    }

    private void showConflictDialog(String name, RestoreTask task) {
        if (getContext() == null) {
            return;
        }
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.delete_confirm_dialog, null, false);
        // The checkbox view is attached only when more than one item is being restored; with a
        // single item it stays unchecked, so no mode is set.
        CheckBox checkBox = dialogView.findViewById(com.obrobex.rate.R.id.checkbox);
        checkBox.setText(R.string.apply_to_all);

        // Not cancelable, so the dialog closes only through one of the three buttons that resume
        // the task.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.restoring)
                .setMessage(getString(R.string.file_exists, name))
                .setCancelable(false)
                .setPositiveButton(R.string.overwrite, (dialog, which) -> applyOverwriteAll(checkBox, task, dialog, which))
                .setNegativeButton(R.string.rename, (dialog, which) -> applyRenameAll(checkBox, task, dialog, which))
                .setNeutralButton(R.string.skip, (dialog, which) -> applySkipAll(checkBox, task, dialog, which));
        if (task.getItems().size() > 1) {
            builder.setView(dialogView);
        }
        builder.show();
    }

    private static void applyOverwriteAll(CheckBox checkBox, RestoreTask task, DialogInterface dialog, int which) {
        // A checked box sets mode 3 so RestoreTask overwrites later conflicts without asking;
        // rename sets 2 and skip sets 1.
        if (checkBox.isChecked()) {
            task.setMode(3);
        }
        task.overwriteCurrent();
    }

    private static void applyRenameAll(CheckBox checkBox, RestoreTask task, DialogInterface dialog, int which) {
        if (checkBox.isChecked()) {
            task.setMode(2);
        }
        task.renameCurrent();
    }

    private static void applySkipAll(CheckBox checkBox, RestoreTask task, DialogInterface dialog, int which) {
        if (checkBox.isChecked()) {
            task.setMode(1);
        }
        task.skipCurrent();
    }

    private void refreshAfterRestore() {
        List<FileEntry2> selectedFiles = getSelectedFiles();
        // Refreshes the folder two levels above the first selected item. For
        // ".../IN_MANAGER_RECYCLE_TAG/a/b.txt" that is ".../IN_MANAGER_RECYCLE_TAG", which is
        // replaced by the recycle bin directory; the activity's selection is then cleared.
        if (selectedFiles != null && selectedFiles.size() > 0 && selectedFiles.get(0).getParentFile() != null) {
            String parentPath = selectedFiles.get(0).getParentFile().getParentPath();
            if ("IN_MANAGER_RECYCLE_TAG".equals(FileUtils.getFileName(parentPath))) {
                parentPath = StorageFiles.getRecycleBinDirectory().getAbsolutePath();
            }
            FileOperation event = new FileOperation();
            event.operation = FileOperation.OperationType.REFRESH;
            event.path = parentPath;
            EventBus.getDefault().post(event);
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).swapItems(null, null);
        }
    }

    private void deleteSelected() {
        List<FileEntry2> selectedFiles = getSelectedFiles();
        if (selectedFiles == null || selectedFiles.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_perm)
                .setPositiveButton(R.string.delete, (dialog, which) -> confirmDelete(selectedFiles, dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void confirmDelete(List<FileEntry2> selectedFiles, DialogInterface dialog, int which) {
        MyApplication.getInstance().runInBackground(() -> deleteFiles(selectedFiles));
    }

    private void deleteFiles(List<FileEntry2> selectedFiles) {
        // A copy is iterated so the loop is unaffected if the activity's list changes meanwhile.
        List<FileEntry2> targets = new ArrayList<>(selectedFiles);
        List<FileEntry2> deletedFiles = new ArrayList<>();
        for (FileEntry2 fileItem : targets) {
            // FileUtils.delete removes a folder with its contents; a false result leaves the item
            // out of deletedFiles.
            if (FileUtils.delete(fileItem.getFile())) {
                deletedFiles.add(fileItem);
            }
        }
        // Only files that were actually deleted are reported; success is shown only when all were,
        // otherwise the failure.
        final boolean allDeleted = deletedFiles.size() == targets.size();
        MyApplication.getInstance().runOnMainThread(() -> {
            ToastHelper.show(allDeleted ? R.string.delete_suc : R.string.delete_fail);
            onFilesDeleted(deletedFiles);
        });
    }

    private void onFilesDeleted(List<FileEntry2> selectedFiles) {
        FileOperation deleteEvent = new FileOperation();
        deleteEvent.operation = FileOperation.OperationType.DELETE;
        deleteEvent.targets = selectedFiles;
        EventBus.getDefault().post(deleteEvent);
        // The same refresh and selection reset as after a restore follow.
        refreshAfterRestore();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.recycle_bin_controller;
    }

    @Override
    public void onSelectionCountChanged(int itemCount) {
        // With nothing selected, each pane is disabled and drawn at half opacity.
        propertyPane.setEnabled(itemCount > 0);
        propertyPane.setAlpha(itemCount > 0 ? 1.0f : 0.5f);
        restorePane.setEnabled(itemCount > 0);
        restorePane.setAlpha(itemCount > 0 ? 1.0f : 0.5f);
        deletePane.setEnabled(itemCount > 0);
        deletePane.setAlpha(itemCount > 0 ? 1.0f : 0.5f);
    }
}
