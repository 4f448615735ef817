/*
 * Shows the paste bar for a pending copy or move, with panes to paste into the folder open in
 * FileExploreActivity, create a folder there, or cancel. setSelectedPaths and setOperationCode
 * must be called before a paste, because pasteFiles sends both to CopyService together with the
 * current folder. A paste or folder creation that lacks storage access records itself in
 * pendingAction and asks StoragePermissionHelper for access. onPermissionGranted then replays it,
 * and onActivityResult must forward results to the helper so that callback can fire. Folder
 * creation goes through a FolderCreator whose listener shows the new folder on success.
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
import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.service.CopyService;
import filemanger.manager.iostudio.manager.utils.CommonUtils;
import filemanger.manager.iostudio.manager.utils.DiskUtils;
import filemanger.manager.iostudio.manager.utils.DocumentUriHelper;
import filemanger.manager.iostudio.manager.utils.FileOps;
import filemanger.manager.iostudio.manager.view.StoragePermissionHelper;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasteControlFragment extends BaseTitledFragment implements View.OnClickListener, StoragePermissionHelper.PermissionCallback {

  private ArrayList<String> selectedPaths;
  private int operationCode;

  public void setSelectedPaths(ArrayList<String> selectedPaths) {
    this.selectedPaths = selectedPaths;
  }

  public void setOperationCode(int operationCode) {
    this.operationCode = operationCode;
  }

  @Override
  protected void onViewInflated(View view) {
    view.findViewById(R.id.paste_pane).setOnClickListener(this);
    view.findViewById(R.id.new_folder_pane).setOnClickListener(this);
    view.findViewById(R.id.cancel_pane).setOnClickListener(this);

    storageHelper = new StoragePermissionHelper(this);
    storageHelper.setCallback(this);
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.frag_paste_control;
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.paste_pane) {
      pasteFiles();
    } else if (id == R.id.new_folder_pane) {
      showCreateFolderDialog();
    } else if (id == R.id.cancel_pane) {
      cancel();
    }
  }

  /**
   * Returns without doing anything when the host is not a FileExploreActivity, since there is then
   * no target folder. When it goes ahead it starts CopyService, posts a ToggleState and removes
   * this fragment.
   */
  private void pasteFiles() {
    String currentPath = getCurrentPath();
    if (currentPath == null) {
      return;
    }
    // True only below API 23 and when the root of the target's disk is writable. On API 23 and
    // above this is always false, so needsPermission alone decides.
    boolean canRead = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            && FileOps.isDirectoryWritable(StoragePermissionHelper.findDiskRoot(currentPath));
    // A path under internal storage, or on a disk with a persisted tree URI, skips the request.
    // For example, a folder on an SD card with no saved URI on API 26 stores actionNone and asks
    // for access, and the grant callback calls this method again.
    if (!needsPermission() && !canRead) {
      pendingAction = actionNone;
      storageHelper.requestAccess(currentPath);
      return;
    }
    Intent intent = new Intent(getContext(), CopyService.class)
            .putExtra("code", operationCode)
            .putExtra("path", currentPath)
            .setAction("com.filemamager.action_copy_start");
    // large selections are handed over through TempPathStore instead of the intent extras
    if (selectedPaths != null && selectedPaths.size() > 500) {
      TempPathStore.clearPaths();
      TempPathStore.addPaths(selectedPaths);
    } else {
      intent.putStringArrayListExtra("list", selectedPaths);
    }
    // From API 26 a service started from the background must be started as a foreground service.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getContext().startForegroundService(intent);
    } else {
      getContext().startService(intent);
    }
    EventBus.getDefault().post(new ToggleState(true));
    closeFragment();
  }

  /**
   * Returns false when either path is unknown. The internal-root test is a substring match, so any
   * path that contains the internal root counts as internal. Any other path needs a persisted
   * document URI saved for its disk root.
   */
  private boolean needsPermission() {
    String currentPath = getCurrentPath();
    String internalRoot = DiskUtils.getInternalStoragePath();
    if (internalRoot == null || currentPath == null) {
      return false;
    }

    if (currentPath.contains(internalRoot)) {
      return true;
    }

    String diskRoot = StoragePermissionHelper.findDiskRoot(currentPath);
    return DocumentUriHelper.hasPersistedUri(DocumentUriHelper.loadUriString(diskRoot));
  }

  private String getCurrentPath() {
    String currentPath = null;
    FragmentActivity activity = getActivity();
    if (activity instanceof FileExploreActivity) {
      currentPath = ((FileExploreActivity)activity).getCurrentPath();
    }
    return currentPath;
  }

  /**
   * Created anew for each dialog, so a saved retry pair lives only as long as the dialog that made
   * it.
   */
  private FolderCreator operationManager;

  // values of pendingAction: retry the paste, or retry the folder creation
  private int actionNone = -1;
  /**
   * Neither value collides with 0, which pendingAction holds when nothing is waiting on a grant.
   */
  private int actionReplace = -2;

  private StoragePermissionHelper storageHelper;

  private void showCreateFolderDialog() {
    operationManager = new FolderCreator();
    operationManager.setListener(new FolderCreateListener() {
      @Override
      public void onSuccess(FileEntry2 source, FileEntry2 target) {
        // The callback may arrive off the main thread, so only the UI work is posted there. The
        // TextValue event is posted from the calling thread.
        MyApplication.getInstance().runOnMainThread(() -> {
          showCreatedItem(target);
        });
        EventBus.getDefault().post(new TextValue());
      }

      private void showCreatedItem(FileEntry2 target) {
        showItem(target);
        ToastHelper.show(R.string.folder_created);
      }

      @Override
      public void onError(FileEntry2 source, FileEntry2 target, int msg) {
        // Code -2 keeps the source/target pair so that a later grant can repeat the same
        // creation. Any other code shows a failure message.
        if (msg == -2) {
          storageHelper.requestAccess(target.getAbsolutePath());
          pendingAction = actionReplace;
          operationManager.setPair(new FolderCreator.ItemPair(source, target));
        } else {
          ToastHelper.show(R.string.paste_fail);
        }
      }
    });

    View contentView = LayoutInflater.from(getContext()).inflate(R.layout.rename_layout, null, false);
    EditText editText = contentView.findViewById(R.id.rename_edit);
    TextView errorHint = contentView.findViewById(R.id.error_hint);
    // The positive button gets a null listener here and its real listener after show(), because
    // getButton returns the button only once the dialog is shown. This way a click runs
    // createFolder instead of dismissing the dialog, and the dialog stays open when the name
    // already exists.
    final AlertDialog dialog = new AlertDialog.Builder(getContext())
            .setTitle(R.string.create)
            .setView(contentView)
            .setPositiveButton(R.string.create, null)
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener(dialog1 -> hideKeyboardOnDismiss(editText, dialog1))
            .show();
    editText.requestFocus();
    // The 200 ms delay gives the dialog time to attach its window before the soft keyboard is
    // asked for.
    editText.postDelayed(() -> {
      showKeyboard(editText);
    }, 200L);
    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    positiveButton.setEnabled(false);
    positiveButton.setOnClickListener(v -> createFolder(editText, dialog, v));
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        positiveButton.setEnabled(!TextUtils.isEmpty(s));
        String name = s == null ? null : s.toString();
        String currentPath = getCurrentPath();
        validateName(name, errorHint, currentPath);
      }
    });
  }

  private static void hideKeyboardOnDismiss(EditText editText, DialogInterface dialog1) {
    CommonUtils.setSoftInputVisible(editText, false);
  }

  private static void showKeyboard(EditText editText) {
    CommonUtils.setSoftInputVisible(editText, true);
  }

  private void createFolder(EditText editText, AlertDialog dialog, View v) {
    String name = editText.getText() == null ? null : editText.getText().toString();
    String currentPath = getCurrentPath();
    if (name != null && !DiskUtils.isUnrestrictedPath(currentPath)) {
      name = name.trim();
    }
    if (currentPath != null && new File(currentPath, name).exists()) {
      return;
    }
    FileEntry2 parent;
    if (currentPath.startsWith("content://")) {
      DocumentFileEntry docEntry = new DocumentFileEntry(currentPath);
      docEntry.setName(name);
      parent = docEntry;
    } else {
      parent = new JavaFileEntry(new File(currentPath + "/", name));
    }
    dialog.dismiss();
    operationManager.execute(null, parent);
  }

  /**
   * A blank name only hides the hint, since the disabled button already blocks it. The error text
   * is set on both branches, and visibility alone decides whether it shows. For example, "a*b"
   * matches the character class and shows error_char, while "docs" shows error_exists only if
   * folder/docs is already on disk.
   */
  private void validateName(String name, TextView errorHint, String currentPath) {
    boolean valid = true;
    if ("".equals(name.trim())) {
      errorHint.setVisibility(View.GONE);
      return;
    } else {
      String regEx="[/?%*&]";
      Pattern pattern = Pattern.compile(regEx);
      Matcher matcher = pattern.matcher(name);
      if (matcher.find()) {
        valid = false;
        errorHint.setText(R.string.error_char);
      } else {
        valid = !new File(currentPath, name).exists();
        errorHint.setText(R.string.error_exists);
      }
      errorHint.setVisibility(valid ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Plain files are opened by path. Any other entry type is passed whole to pushUsbFolder.
   */
  private void showItem(FileEntry2 target) {
    FragmentActivity activity = getActivity();
    if (activity instanceof FileExploreActivity) {
      if (target instanceof JavaFileEntry) {
        ((FileExploreActivity)activity).pushFolder(target.getAbsolutePath());
      } else {
        ((FileExploreActivity)activity).pushUsbFolder(target);
      }
    }
  }

  private void cancel() {
    ToggleState toggleState = new ToggleState();
    toggleState.visible = true;
    EventBus.getDefault().post(toggleState);
    getActivity().finish();
  }

  /**
   * Resetting the host intent's "code" extra to 0 stops the activity from treating itself as still
   * in paste mode. commitAllowingStateLoss lets the removal go through even after the activity has
   * saved its state.
   */
  private void closeFragment() {
    getActivity().getIntent().putExtra("code", 0);
    getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
  }

  private int pendingAction;

  /**
   * For a paste the method reruns pasteFiles, which now passes the access check. For a folder,
   * pendingAction is cleared before the saved pair is replayed and then dropped, so a second grant
   * cannot create it twice.
   */
  @Override
  public void onPermissionGranted(Uri treeUri) {
    if (pendingAction == actionNone) {
      pasteFiles();
      closeFragment();
      pendingAction = 0;
    } else if (pendingAction == actionReplace) {
      pendingAction = 0;
      FolderCreator.ItemPair pair = operationManager.getPair();
      if (pair != null) {
        operationManager.execute(pair.first, pair.second);
        operationManager.setPair(null);
      }
    }
  }

  @Override
  public void onPermissionDenied() {
    ToastHelper.show(R.string.paste_fail);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    storageHelper.onActivityResult(requestCode, resultCode, data);
  }
}
