/*
 * Explains why storage access is needed and asks for it from the Open button. Each onResume checks
 * WRITE_EXTERNAL_STORAGE, so a grant is noticed on return from the system prompt. Once granted,
 * the intent that led here is relaunched, limited to this app's package, or MainActivity opens,
 * and the host finishes. selectedPaths, resolved from that intent when the view is built, feed a
 * fallback launch.
 */
package unnamed;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MainActivity;
import filemanger.manager.iostudio.manager.utils.FileIntents;
import filemanger.manager.iostudio.manager.utils.IntentUriResolver;
import filemanger.manager.iostudio.manager.utils.PermissionRequester;
import filemanger.manager.iostudio.manager.utils.SettingsUtils;

import java.util.ArrayList;

public class StorageAccessFragment extends BaseTitledFragment implements View.OnClickListener {

  private Intent originalIntent;

  public void setOriginalIntent(Intent originalIntent) {
    this.originalIntent = originalIntent;
  }

  @Override
  protected void onViewInflated(View view) {
    ((TextView) view.findViewById(R.id.perm_1)).setText("1." + getString(R.string.permission_des_1));
    ((TextView) view.findViewById(R.id.perm_2)).setText("2." + getString(R.string.permission_des_2));
    ((TextView) view.findViewById(R.id.perm_3)).setText("3." + getString(R.string.permission_des_3));
    ((TextView) view.findViewById(R.id.des)).setText(getString(R.string.welcome_des, getString(R.string.app_name)));
    view.findViewById(R.id.open).setOnClickListener(this);
    selectedPaths = new IntentUriResolver(originalIntent).resolvePaths(getActivity());
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.frag_permission;
  }

  @Override
  public void onClick(View v) {
    PermissionRequester.requestPermission(getActivity());
  }

  @Override
  public void onResume() {
    super.onResume();
    // Without a grant nothing happens and the screen stays up for the user to tap Open.
    if (hasStoragePermission()) {
      if (originalIntent != null) {
        restrictToOwnPackage(originalIntent);
        originalIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The fallback rebuilds an ACTION_SEND intent for the same activity class by name,
        // carrying only the first resolved path. MainActivity opens when that class cannot be
        // loaded or no paths were resolved. If the intent names no component, nothing is launched
        // before the host finishes.
        try {
          startActivity(originalIntent);
        } catch (Exception e) {
          e.printStackTrace();
          if (selectedPaths != null && selectedPaths.size() > 0) {
            ComponentName component = originalIntent.getComponent();
            if (component != null) {
              String clsName = component.getClassName();
              try {
                if (clsName != null) {
                  Intent intent = new Intent(getActivity(), Class.forName(clsName));
                  String path = selectedPaths.get(0);
                  intent.setAction(Intent.ACTION_SEND);
                  intent.putExtra(FileIntents.EXTRA_PATH, path);
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity(intent);
                }
              } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
                startActivity(new Intent(getActivity(), MainActivity.class));
              }
            }
          } else {
            startActivity(new Intent(getActivity(), MainActivity.class));
          }
        }
        getActivity().finish();
      } else {
        if (SettingsUtils.getShowNew()) {
          FileScanner.getInstance().startScan();
        }

        startActivity(new Intent(getContext(), MainActivity.class));
        getActivity().finish();
      }
    }
  }

  /**
   * A component from another package is cleared, the selector removed and the package set, so the
   * relaunched intent can only resolve to this app's own activities.
   */
  private void restrictToOwnPackage(Intent intent) {
    String packageName = getActivity().getPackageName();
    ComponentName component = intent.getComponent();
    if (component != null && !packageName.equals(component.getPackageName())) {
      intent.setComponent(null);
    }
    intent.setSelector(null);
    intent.setPackage(packageName);
  }

  private boolean hasStoragePermission() {
    return ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  private ArrayList<String> selectedPaths;
}
