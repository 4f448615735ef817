/*
 * Fragment panel over FileExploreActivity that either extracts the first selected archive into the
 * folder the activity is showing or creates a new folder there, or finishes the activity from the
 * cancel pane. Both actions may first need storage access through StoragePermissionHelper, and
 * pendingAction records which one to rerun when the helper reports a grant. When an extraction
 * succeeds, fails or is cancelled, notifyFileChanged removes this fragment and posts EventBus
 * refresh events.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.utils.CommonUtils;
import filemanger.manager.iostudio.manager.utils.DiskUtils;
import filemanger.manager.iostudio.manager.utils.DocumentUriHelper;
import filemanger.manager.iostudio.manager.utils.FileOps;
import filemanger.manager.iostudio.manager.view.StoragePermissionHelper;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class ZipControlFragment extends BaseTitledFragment implements View.OnClickListener, ExtractTask.ExtractCallback, StoragePermissionHelper.PermissionCallback {

    /**
     * Marker stored in pendingAction for folder creation; any other value, such as the 0 set by
     * onAbort, makes a granted permission rerun extraction.
     */
    private int FOLDER_ACTION = 1;
    /**
     * The caller's list reference is kept, not copied, so onSuccess empties the caller's own list.
     */
    private List<String> selectedPaths;
    private StoragePermissionHelper permissionHelper;
    private int pendingAction;

    public void setSelectedPaths(List<String> list) {
        this.selectedPaths = list;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.frag_zip_control;
    }

    @Override
    protected void onViewInflated(View view) {
        permissionHelper = new StoragePermissionHelper(this);
        permissionHelper.setCallback(this);
        view.findViewById(R.id.unzip_pane).setOnClickListener(this);
        view.findViewById(R.id.new_folder_pane).setOnClickListener(this);
        view.findViewById(R.id.cancel_pane).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.unzip_pane) {
            unzipSelected();
        } else if (view.getId() == R.id.new_folder_pane) {
            createNewFolder();
        } else if (view.getId() == R.id.cancel_pane) {
            closeActivity();
        }
    }

    /**
     * Returns null whenever the host is not a FileExploreActivity; callers read it again on each
     * use instead of caching it.
     */
    private String getCurrentFolder() {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            return ((FileExploreActivity) activity).getCurrentPath();
        }
        return null;
    }

    private void unzipSelected() {
        List<String> list = selectedPaths;
        // Only the first selected path is extracted; a null or empty selection, or no current
        // folder, makes this do nothing.
        if (list != null && !list.isEmpty() && getCurrentFolder() != null) {
            String path = selectedPaths.get(0);

            // A path starting with a slash becomes a JavaFileEntry, for example
            // /storage/emulated/0/a.zip; any other string becomes a DocumentFileEntry.
            FileEntry2 entry = path.startsWith("/")
                    ? new JavaFileEntry(path)
                    : new DocumentFileEntry(path);

            // Back presses and outside taps cannot close this progress dialog; it is handed to the
            // ExtractTask together with the entry, the target folder and this fragment as
            // callback.
            AlertDialog dlg = new AlertDialog.Builder(getContext())
                    .setView(R.layout.unzip_dialog)
                    .setCancelable(false)
                    .show();
            ExtractTask task = new ExtractTask(dlg, entry, getCurrentFolder(), this);
            task.start();
        }
    }

    /**
     * Creates base/folder, first with File.mkdirs and, when that returns false, through a document
     * uri, counting a non-null uri as success. A null argument returns false with no event. A
     * SecurityException requests access to the new path, marks FOLDER_ACTION and returns false
     * before any event; other exceptions are logged, leave the result false, and TextValue is
     * still posted.
     */
    private boolean createDirectory(String base, String folder) {
        boolean result = false;
        if (base != null && folder != null) {
            File file = new File(base, folder);
            // mkdirs also returns false when the directory already exists, which sends that case
            // into the document uri fallback.
            result = file.mkdirs();
            if (!result) {
                try {
                    result = DocumentUriHelper.getOrCreateDocumentUri(file, false) != null;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e instanceof SecurityException) {
                        permissionHelper.requestAccess(file.getPath());
                        pendingAction = FOLDER_ACTION;
                        return false;
                    } else {
                        Analytics.logEvent("UnknownException", "ZipController: " + e.getMessage());
                    }
                }
            }
            EventBus.getDefault().post(new TextValue());
        }
        return result;
    }

    private void createNewFolder() {
        String internal = DiskUtils.getInternalStoragePath();
        String folder = getCurrentFolder();
        // From API 23 on this is always false, so only a persisted tree uri lets a folder outside
        // internal storage skip the access request.
        boolean writable = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                && FileOps.isDirectoryWritable(StoragePermissionHelper.findDiskRoot(folder));
        // Outside internal storage without a granted tree uri, ask for access first.
        if (folder != null && internal != null && !folder.startsWith(internal) && !DocumentUriHelper
                .hasPersistedUri(DocumentUriHelper.loadUriString(StoragePermissionHelper.findDiskRoot(folder)))
                && !writable) {
            permissionHelper.requestAccess(folder);
            pendingAction = FOLDER_ACTION;
        } else {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View contentView = layoutInflater.inflate(R.layout.rename_layout, null, false);
            EditText view = contentView.findViewById(R.id.rename_edit);
            TextView textView = contentView.findViewById(R.id.error_hint);
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.create)
                    .setView(contentView)
                    .setPositiveButton(R.string.create, null)
                    .setNegativeButton(R.string.cancel, null)
                    .setOnDismissListener(d -> hideKeyboard(view, d))
                    .show();
            view.requestFocus();
            view.postDelayed(() -> showKeyboard(view), 200L);
            // The listener is set after show() so a click does not
            // auto-dismiss the dialog and a duplicate name can keep it open.
            Button createButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Starts disabled because the field is empty; afterTextChanged enables it for any
            // non-empty text, even text that validateFolderName flags.
            createButton.setEnabled(false);
            createButton.setOnClickListener(v -> onCreateFolderConfirm(view, dialog, v));
            view.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                public void afterTextChanged(Editable editable) {
                    createButton.setEnabled(!TextUtils.isEmpty(editable));
                    validateFolderName(editable == null ? null : editable.toString(), textView,
                            getCurrentFolder());
                }
            });
        }
    }

    private static void hideKeyboard(EditText editText, DialogInterface dialogInterface) {
        CommonUtils.setSoftInputVisible(editText, false);
    }

    private static void showKeyboard(EditText editText) {
        CommonUtils.setSoftInputVisible(editText, true);
    }

    /**
     * Leading and trailing spaces are trimmed unless the current folder is an unrestricted path,
     * so " Backups " becomes "Backups" there. After createDirectory succeeds the new path is
     * joined with a slash, e.g. /sdcard/Download and Backups open /sdcard/Download/Backups.
     */
    private void onCreateFolderConfirm(EditText editText, AlertDialog alertDialog, View view) {
        String text = editText.getText() == null ? null : editText.getText().toString();
        if (text != null && !DiskUtils.isUnrestrictedPath(getCurrentFolder())) {
            text = text.trim();
        }
        if (getCurrentFolder() != null && new File(getCurrentFolder(), text).exists()) {
        } else {
            alertDialog.dismiss();
            if (createDirectory(getCurrentFolder(), text)) {
                openFolder(getCurrentFolder() + "/" + text);
            }
        }
    }

    /**
     * Shows the hint while the name is invalid and hides it otherwise. Any of / ? % * & shows
     * error_char, e.g. for a*b; otherwise an empty name, or one with no entry in the folder passed
     * as index, is valid, while an existing name such as Music shows error_exists.
     */
    private void validateFolderName(String name, TextView textView, String index) {
        boolean b = Pattern.compile("[/?%*&]").matcher(name).find();
        if (b) {
            textView.setText(R.string.error_char);
            b = false;
        } else {
            b = !TextUtils.isEmpty(name) ? !new File(index, name).exists() : true;
            textView.setText(R.string.error_exists);
        }
        textView.setVisibility(b ? View.GONE : View.VISIBLE);
    }

    private void openFolder(String path) {
        FragmentActivity activity = this.getActivity();
        if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).pushFolder(path);
        }

    }

    private void closeActivity()
    {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Resets the host intent's code extra to 0, removes this fragment, and posts REFRESH for the
     * current folder and for its parent when there is one, e.g. /sdcard/Download and /sdcard.
     * ToggleState is posted even when the host is not a FileExploreActivity.
     */
    private void notifyFileChanged() {
        FragmentActivity activity = this.getActivity();
        if (activity instanceof FileExploreActivity) {
            activity.getIntent().putExtra("code", 0);
            // commitAllowingStateLoss lets the removal run even after the activity has saved its
            // state, at the cost of the removal being lost if that state is restored.
            activity.getSupportFragmentManager().beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss();
            FileOperation file = new FileOperation();
            file.operation = FileOperation.OperationType.REFRESH;
            file.path = getCurrentFolder();
            EventBus.getDefault().post(file);
            File parent = new File(getCurrentFolder()).getParentFile();
            if (parent != null) {
                file = new FileOperation();
                file.operation = FileOperation.OperationType.REFRESH;
                file.path = parent.getAbsolutePath();
                EventBus.getDefault().post(file);
            }
        }
        EventBus.getDefault().post(new ToggleState());
    }

    @Override
    public void onSuccess(String success) {
        // Emptying the shared list means a later unzip tap finds no selection and does nothing.
        List<String> list = selectedPaths;
        if (list != null) {
            list.clear();
        }
        notifyFileChanged();
    }

    @Override
    public void onFailure() {
        notifyFileChanged();
    }

    @Override
    public void onCancel() {
        notifyFileChanged();
    }

    @Override
    public void onAbort() {
        // Does nothing while the helper is null, which holds only before onViewInflated has run.
        StoragePermissionHelper helper = permissionHelper;
        if (helper != null) {
            pendingAction = 0;
            helper.requestAccess(getCurrentFolder());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the helper, which reports back through the
        // PermissionCallback methods below.
        permissionHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPermissionGranted(Uri uri) {
        // onAbort resets pendingAction, so a grant after a refused extraction retries it.
        if (pendingAction == FOLDER_ACTION) {
            createNewFolder();
        } else {
            unzipSelected();
        }
    }

    @Override
    public void onPermissionDenied() {
        // Shows the extraction failure message for any denial, including one requested for folder
        // creation.
        ToastHelper.show(R.string.extract_fail);
    }
}
