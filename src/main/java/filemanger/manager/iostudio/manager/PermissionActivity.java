/*
 * Chooses which fragment to show based on the storage permission state. Any Intent in the
 * extra_intent extra is handed to whichever fragment is shown. StorageAccessFragment is used after
 * a permanent denial, and WelcomeFragment is used otherwise.
 */
package filemanger.manager.iostudio.manager;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import filemanger.manager.iostudio.manager.utils.SpUtils;

import unnamed.StorageAccessFragment;
import unnamed.WelcomeFragment;

public class PermissionActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent originalIntent = getIntent().getParcelableExtra("extra_intent");
        // shouldShowRequestPermissionRationale returns false both before the first request and
        // after a permanent denial, so the saved requested flag is what separates those two cases.
        if (SpUtils.getBoolean2("requested", false) && isPermissionPermanentlyDenied()) {
            // 已经永久拒绝
            StorageAccessFragment fragment = new StorageAccessFragment();
            if (originalIntent != null) fragment.setOriginalIntent(originalIntent);
            // commitAllowingStateLoss lets the replacement go through even if the activity state
            // has already been saved.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commitAllowingStateLoss();
        } else {
            // 第一次请求或未永久拒绝
            WelcomeFragment fragment = new WelcomeFragment();
            if (originalIntent != null) fragment.setIntent(originalIntent);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commitAllowingStateLoss();
        }
    }

    // 检测是否永久拒绝（不再提示）
    @TargetApi(23)
    private boolean isPermissionPermanentlyDenied() {
        return !shouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_permission;
    }
}
