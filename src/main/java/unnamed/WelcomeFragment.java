/*
 * Welcome screen that asks for storage write permission and, once it is granted, continues to the
 * intent it was given or to MainActivity. Tapping allow requests the permission directly the first
 * time and records that request in preferences. If the system shows no rationale and a request was
 * already made, StorageAccessFragment is swapped in instead. onRequestPermissionsResult either
 * launches the target or, when no rationale will be shown, falls back to that same fragment.
 */
package unnamed;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MainActivity;
import filemanger.manager.iostudio.manager.PermissionActivity;
import filemanger.manager.iostudio.manager.utils.FileIntents;
import filemanger.manager.iostudio.manager.utils.IntentUriResolver;
import filemanger.manager.iostudio.manager.utils.SettingsUtils;
import filemanger.manager.iostudio.manager.utils.SpUtils;

import java.util.List;

public class WelcomeFragment extends BaseTitledFragment implements View.OnClickListener {
    /**
     * Intent to resume once permission is granted; when it is null, MainActivity opens.
     */
    private Intent intent;

    public void setIntent(Intent target) {
        this.intent = target;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.frag_welcom;
    }

    @Override
    protected void onViewInflated(View rootView) {
        ((TextView) rootView.findViewById(androidx.media.R.id.title)).setText(getString(R.string.perm_title_1, new Object[]{getString(R.string.app_name)}));
        String message = getString(R.string.welcome_des, new Object[]{getString(R.string.app_name)});
        // The app name is bolded inside the description. If the text does not contain the name,
        // the description view keeps its layout text.
        int startIndex = message.indexOf(getString(R.string.app_name));
        if (startIndex >= 0) {
            SpannableString spanned = new SpannableString(message);
            spanned.setSpan(new StyleSpan(Typeface.BOLD), startIndex, getString(R.string.app_name).length() + startIndex, 17);
            ((TextView) rootView.findViewById(R.id.des)).setText(spanned);
        }
        rootView.findViewById(R.id.allow).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        requestStoragePermission();
    }

    private void requestStoragePermission() {
        // A rationale is shown after an earlier denial that can still be asked again, so the
        // system dialog is requested again.
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 17);
        } else if (SpUtils.getBoolean2("requested", false)) {
            showPermissionFragment();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 17);
            SpUtils.putBoolean2("requested", true);
        }
    }

    /**
     * Acts only when hosted by PermissionActivity and passes the pending intent along.
     * commitAllowingStateLoss lets the swap run even after state was saved, as can happen around a
     * permission callback.
     */
    private void showPermissionFragment() {
        StorageAccessFragment fragment;
        FragmentActivity activity = getActivity();
        if (activity instanceof PermissionActivity) {
            fragment = new StorageAccessFragment();
            if (intent != null) {
                fragment.setOriginalIntent(intent);
            }
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, because exactly one permission is requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchTargetIntent();
            return;
        }
        if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionFragment();
        }
    }

    /**
     * Tries the pending intent as it is. If starting it throws, its resolved paths are used to
     * re-send the first one as ACTION_SEND to the same target class. Each failure along the way
     * falls back to MainActivity, and the hosting activity is finished either way.
     */
    private void launchTargetIntent() {
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                IntentUriResolver resolver = new IntentUriResolver(intent);
                List<String> uriList = resolver.resolvePaths(getActivity());
                if (uriList != null && uriList.size() > 0) {
                    ComponentName componentName = intent.getComponent();
                    if (componentName != null && componentName.getClassName() != null) {
                        try {
                            Intent intent = new Intent(getActivity(), Class.forName(componentName.getClassName()));
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(FileIntents.EXTRA_PATH, uriList.get(0));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (ClassNotFoundException ex) {
                            ex.printStackTrace();
                            startActivity(new Intent(getActivity(), MainActivity.class));
                        }
                    } else {
                        startActivity(new Intent(getActivity(), MainActivity.class));
                    }
                } else {
                    startActivity(new Intent(getActivity(), MainActivity.class));
                }
            }
            getActivity().finish();
            return;
        }
        // Without a pending intent, a scan starts first when the show-new setting is on.
        if (SettingsUtils.getShowNew()) {
            FileScanner.getInstance().startScan();
        }
        startActivity(new Intent(getActivity(), MainActivity.class));
        getActivity().finish();
    }
}
