package filemanger.manager.iostudio.manager.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import filemanger.manager.iostudio.manager.MyApplication;

/**
 * Helper class to install APKs, requesting the unknown sources permission on Android 8.0+ when needed
 */
public class InstallPermissionHelper {

    private Activity activity;
    private Fragment fragment;
    private int requestCode = 10086;
    private String pendingApkPath;

    public InstallPermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public InstallPermissionHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Install APK with permission handling
     * @param apkPath APK file path
     */
    public void installApk(String apkPath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // For Android 8.0+
            if (activity != null) {
                try {
                    // Try to install directly first
                    FileIntents.openContentUri(activity, apkPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If failed, check and request permission
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        pendingApkPath = apkPath;
                        requestInstallPermission();
                    }
                }
            } else {
                try {
                    FileIntents.openContentUri(fragment.getActivity(), apkPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!fragment.getActivity().getPackageManager().canRequestPackageInstalls()) {
                        pendingApkPath = apkPath;
                        requestInstallPermission();
                    }
                }
            }
        } else {
            // For Android 7.1 and below
            if (activity != null) {
                FileIntents.openContentUri(activity, apkPath);
            } else {
                FileIntents.openContentUri(fragment.getActivity(), apkPath);
            }
        }
    }

    /**
     * Request install packages permission
     */
    private void requestInstallPermission() {
        Uri packageUri = Uri.parse("package:" + MyApplication.getInstance().getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Handles the result of the permission request
     * @param requestCode The request code
     * @param resultCode The result code
     * @param data The data intent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Activity host = activity != null ? activity : fragment.getActivity();
            // Permission granted, retry installation
            if (pendingApkPath != null && host != null && host.getPackageManager().canRequestPackageInstalls()) {
                installApk(pendingApkPath);
            }
        }
    }

    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Clear references
     */
    public void clear() {
        activity = null;
        fragment = null;
    }

    /**
     * Same as installApk; the home screen and the duplicate list hand the chosen APK path here.
     */
    public void onPathChosen(String apkPath) {
        installApk(apkPath);
    }
}
