/*
 * Gives the uninstall, app-info and share buttons that act on the current app selection in a
 * SortedActivity. It listens for changes in the selection count to enable or dim each pane. On a
 * click it reads the selected apps from whichever fragment fills the activity's container.
 * Uninstalling works as a queue: each step launches the uninstall for the head of a private copy
 * of the selection, and onResume launches the next one when the user comes back. A ControllerEvent
 * is posted when the queue empties or nothing was selected.
 */
package unnamed;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.AppUtils;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.SelectionListener;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.LocalFile;
import filemanger.manager.iostudio.manager.utils.FileIntents;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppControlFragment extends BaseTitledFragment implements View.OnClickListener, SelectionListener {
    @Override
    protected void onViewInflated(View view) {
        uninstallPane = view.findViewById(R.id.uninstall_pane);
        uninstallPane.setOnClickListener(this);
        infoPane = view.findViewById(R.id.info_pane);
        infoPane.setOnClickListener(this);
        sharePane = view.findViewById(R.id.share_pane);
        sharePane.setOnClickListener(this);
        // The panes start disabled and dimmed until a count is known; under a SortedActivity, the
        // real count is applied right after registering as a listener.
        onSelectionCountChanged(0);
        FragmentActivity act = getActivity();
        if (act instanceof SortedActivity) {
            ((SortedActivity) act).addSelectionListener(this);
            onSelectionCountChanged(((SortedActivity) getActivity()).getSelectedCount());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // continue with the next pending uninstall after returning from the system dialog
        uninstallNext();
    }

    @Override
    public void onDestroyView() {
        // Pairs with addSelectionListener in onViewInflated, so the activity stops calling
        // onSelectionCountChanged once these pane views are released.
        super.onDestroyView();
        FragmentActivity act = getActivity();
        if (act instanceof SortedActivity) {
            ((SortedActivity) act).removeSelectionListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info_pane:
                openAppInfo();
                Analytics.logEvent("AppsShortcutManage", "Info");
                break;
            case R.id.uninstall_pane:
                startUninstall();
                Analytics.logEvent("AppsShortcutManage", "Uninstall");
                break;
            case R.id.share_pane:
                shareApps();
                Analytics.logEvent("AppsShortcutManage", "AppShare");
                break;
        }
    }

    private void postFinishEvent() {
        EventBus.getDefault().post(new ControllerEvent());
    }

    /**
     * The selection comes from the fragment in the container first, then from the activity.
     * Returns null when the host is not a SortedActivity, and callers treat null like an empty
     * selection.
     */
    private List<LocalFile> getSelectedApps() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            // the apps page (or its search page) holds the selection; the activity's own item
            // selection is the file list's
            Fragment shown = ((SortedActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (shown instanceof AppsTabFragment) {
                return ((AppsTabFragment) shown).getCurrentApps();
            }
            if (shown instanceof InstalledAppsFragment) {
                return ((InstalledAppsFragment) shown).getSelectedApps();
            }
            return ((SortedActivity) activity).getSelectedItems();
        }
        return null;
    }

    private void startUninstall() {
        List<LocalFile> selectedApps = getSelectedApps();
        if (selectedApps == null || selectedApps.size() == 0) {
            postFinishEvent();
            return;
        }
        // The selection is copied because uninstallNext removes entries, and the returned list can
        // be the list fragment's live selection.
        appsToUninstall = new ArrayList<>(selectedApps);
        uninstallNext();
    }

    /**
     * Launches the uninstall for the queue head and drops it. With three apps, startUninstall
     * launches the first and the next two onResume calls launch the others. ControllerEvent is
     * posted as soon as the third is launched. A null or empty queue does nothing.
     */
    private void uninstallNext() {
        if (appsToUninstall != null && appsToUninstall.size() > 0) {
            AppUtils.uninstallApp(appsToUninstall.get(0).mimeType);
            appsToUninstall.remove(0);
            if (appsToUninstall.size() == 0) {
                postFinishEvent();
            }
        }
    }

    private void openAppInfo() {
        List<LocalFile> selectedApps = getSelectedApps();
        // Info needs exactly one app, so a count of 0 or 2 or more does nothing; the info pane is
        // likewise only enabled at a count of 1.
        if (selectedApps == null || selectedApps.size() != 1) {
            return;
        } else {
            LocalFile bean = selectedApps.get(0);
            AppUtils.launchAppDetailsSettings(bean.mimeType);
        }
    }

    private void shareApps() {
        List<LocalFile> selectedApps = getSelectedApps();
        if (selectedApps == null) {
            return;
        }
        ArrayList<File> selectedFiles = new ArrayList<>();
        for (LocalFile selectedApp : selectedApps) {
            // Each app is shared as the file at its path.
            selectedFiles.add(new File(selectedApp.path));
        }
        FileIntents.shareFiles(selectedFiles, getActivity());
    }

    @Override
    public void onSelectionCountChanged(int count) {
        // Example: a count of 2 enables uninstall and share at full alpha, but disables info and
        // dims it to 0.5.
        uninstallPane.setEnabled(count > 0);
        uninstallPane.setAlpha(count <= 0 ? 0.5f : 1f);
        infoPane.setEnabled(count == 1);
        infoPane.setAlpha(count != 1 ? 0.5f : 1f);
        sharePane.setEnabled(count > 0);
        sharePane.setAlpha(count <= 0 ? 0.5f : 1f);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.frag_installed_apps_control;
    }

    private View uninstallPane;
    private View infoPane;
    private View sharePane;
    /**
     * Queue of apps still to uninstall; it stays null until the first uninstall starts.
     */
    private ArrayList<LocalFile> appsToUninstall;
}
