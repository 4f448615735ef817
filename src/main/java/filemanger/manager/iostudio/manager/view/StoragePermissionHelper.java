/*
 * Obtains document-tree access to a storage volume through the system folder picker. requestAccess
 * maps a path to its disk root and shows an explanation dialog. Allow launches
 * ACTION_OPEN_DOCUMENT_TREE, starting at a saved tree URI or at one built from the volume name,
 * while Cancel reports denial. The host must forward its activity result to onActivityResult,
 * which checks that the chosen tree is this disk's volume root, saves the URI, takes a persistable
 * read and write grant and reports through the callback. diskPath carries the state from the
 * request to the result.
 */
package filemanger.manager.iostudio.manager.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.bean.MyDiskInfo;
import filemanger.manager.iostudio.manager.utils.DeviceHelper;
import filemanger.manager.iostudio.manager.utils.DiskUtils;
import filemanger.manager.iostudio.manager.utils.DocumentUriHelper;

import java.io.File;
import java.util.List;

public class StoragePermissionHelper {

    private Activity activity;
    /**
     * Each constructor sets only one host; the activity, when set, launches the picker and
     * receives its result, and the fragment does so otherwise.
     */
    private Fragment fragment;
    private String diskPath;
    /**
     * Passed to the picker and matched in onActivityResult so that results of other requests are
     * ignored.
     */
    private int requestCode = 291;

    // 回调接口
    public interface PermissionCallback {
        void onPermissionGranted(Uri treeUri);
        void onPermissionDenied();
    }

    private PermissionCallback callback;

    public StoragePermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public StoragePermissionHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

    /**
     * 请求文件系统权限
     */
    public void requestAccess(String diskPath) {
        // Paths under these two prefixes are denied at once with no dialog, but only when a
        // callback is set; with no callback the request goes on.
        if (callback != null && diskPath != null &&
                (diskPath.startsWith("/cust/media") || diskPath.startsWith("/hw_product"))) {
            callback.onPermissionDenied();
            return;
        }
        // Stored even when null; a null root shows an empty disk name in the dialog and makes
        // onActivityResult ignore the result.
        this.diskPath = findDiskRoot(diskPath);
        Activity act = activity;
        // The activity host is used only while it is alive, otherwise the fragment's current
        // activity; with neither, nothing is shown and no callback fires.
        if (act != null && !act.isFinishing() && !act.isDestroyed()) {
            showPermissionDialog(activity);
        } else if (fragment != null && fragment.getActivity() != null) {
            showPermissionDialog(fragment.getActivity());
        }
    }

    /**
     * 查找给定路径所在的磁盘根目录
     */
    public static String findDiskRoot(String fileFullPath) {
        if (fileFullPath == null) {
            return null;
        }
        // The result is null for null input, a null volume list or no match.
        List<MyDiskInfo> diskInfos = DiskUtils.getVolumeDisks();
        if (diskInfos != null) {
            // A content URI cannot be prefix-matched against a path, so the first USB volume is
            // taken as its root.
            if (fileFullPath.startsWith("content://")) {
                for (MyDiskInfo diskInfo : diskInfos) {
                    if (diskInfo.isUsb()) {
                        return diskInfo.getPath();
                    }
                }
            } else {
                // The first volume whose path is a plain string prefix wins, so list order
                // matters; e.g. "/storage/sdcard1/Music/a.mp3" gives "/storage/sdcard1" when that
                // volume is listed.
                for (MyDiskInfo diskInfo : diskInfos) {
                    if (fileFullPath.startsWith(diskInfo.getPath())) {
                        return diskInfo.getPath();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 显示权限提示对话框
     */
    private void showPermissionDialog(Context context) {
        View v = View.inflate(context, R.layout.ext_sd_perm_layout, null);
        File diskRoot = diskPath != null ? new File(diskPath) : null;
        TextView textView = v.findViewById(R.id.sd_tips);
        // The disk folder name, from File.getName of the root path, is inserted into an HTML
        // string resource.
        textView.setText(Html.fromHtml(context.getString(R.string.ext_sd_permi, diskRoot == null ? "" : diskRoot.getName())));
        new AlertDialog.Builder(context)
                .setView(v)
                .setPositiveButton(R.string.allow, this::onAllowClicked)
                .setNegativeButton(R.string.cancel, this::onCancelClicked)
                .setCancelable(false)
                .show();
    }

    private void onAllowClicked(DialogInterface dialog, int which) {
        launchDocumentTree();
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        if (callback != null) {
            callback.onPermissionDenied();
        }
    }

    /**
     * 启动系统文件夹选择器
     */
    private void launchDocumentTree() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // The root is looked up again from diskPath, which already holds a disk root.
            String rootPath = findDiskRoot(diskPath);
            // EXTRA_INITIAL_URI is honored only from API 26, so a start location is set only
            // there.
            if (rootPath != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 尝试从已保存的 URI 获取初始位置
                Uri initialUri = DocumentUriHelper.loadUri(rootPath);
                if (initialUri != null) {
                    DocumentFile documentFile = DocumentFile.fromTreeUri(MyApplication.getInstance(), initialUri);
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, documentFile.getUri());
                } else {
                    // 根据磁盘卷名构建初始 URI
                    File disk = new File(rootPath);
                    String volumeName = disk.getName();
                    // The volume name is the root's last path segment; e.g. root
                    // "/storage/sdcard1" gives the tree URI ending in "tree/sdcard1:".
                    Uri rootUri = Uri.parse("content://com.android.externalstorage.documents/tree/" + volumeName + ":");
                    DocumentFile documentFile = DocumentFile.fromTreeUri(MyApplication.getInstance(), rootUri);
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, documentFile.getUri());
                }
            }
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
            startPicker(activity, fragment, intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onPermissionDenied();
            }
        }
    }

    private void startPicker(Activity activity, Fragment fragment, Intent intent, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 处理文件夹选择结果
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of other requests, or that arrive before requestAccess has resolved a disk root,
        // are ignored.
        if (diskPath == null || requestCode != this.requestCode) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri resultUri = data.getData();
                String path = resultUri.getPath();
                // A volume root tree path ends with a colon, e.g. "/tree/sdcard1:"; choosing a
                // subfolder releases the grant and reports denial.
                if (!path.endsWith(":")) {
                    DocumentUriHelper.releaseUriPermission(resultUri);
                    callback.onPermissionDenied();
                    return;
                }
                String selectedName = path.substring(0, path.length() - 1);
                // From API 23, except where DeviceHelper.isVivo returns true, the name without its
                // colon must end with the disk folder name, and primary storage is always
                // rejected; e.g. "/tree/sdcard1" with diskPath "/storage/sdcard1" passes.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !selectedName.endsWith(new File(diskPath).getName())
                        && !DeviceHelper.isVivo())
                        || selectedName.startsWith("/tree/primary")) {
                    Log.i("StoragePermissionHelper", "onActivityResult: " + selectedName + "       " + new File(diskPath).getName());
                    DocumentUriHelper.releaseUriPermission(resultUri);
                    callback.onPermissionDenied();
                    return;
                }
                Log.i("StoragePermissionHelper", "onActivityResult: " + resultUri + "    disk: " + diskPath);
                // The URI is saved before the grant is taken; launchDocumentTree reads it back as
                // the next start location.
                DocumentUriHelper.saveUri(diskPath, resultUri); // 保存 URI
                try {
                    MyApplication.getInstance().getContentResolver().takePersistableUriPermission(
                            resultUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    );
                    callback.onPermissionGranted(resultUri);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            } else {
                callback.onPermissionDenied();
            }
        }
    }
}
