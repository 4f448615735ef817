/*
 * Drives the restore and properties buttons for the hidden-file list in a SortedActivity host. It
 * registers as that activity's SelectionListener, so each selection-count change enables or dims
 * both buttons. Properties opens a single-file or multi-file dialog for the selected paths.
 * Restore shows a progress dialog and unhides a copy of the selected paths on a background thread.
 * It then returns to the main thread to dismiss the dialog, show a toast and post an EmptyModel on
 * EventBus, which HiddenListFragment handles by ending its action mode and reloading.
 */
package unnamed;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SelectionListener;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.utils.PropertyDialogs;
import filemanger.manager.iostudio.manager.view.ProgressHintDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HiddenControllerFragment extends BaseTitledFragment implements View.OnClickListener, SelectionListener {

    private View propertyPane;
    private View restorePane;
    private ProgressHintDialog progressDialog;

    @Override
    protected void onViewInflated(View view) {
        restorePane = view.findViewById(R.id.restore_pane);
        restorePane.setOnClickListener(this);
        propertyPane = view.findViewById(R.id.property_pane);
        propertyPane.setOnClickListener(this);

        // Start with both buttons disabled at half opacity. If the host is not a SortedActivity
        // they stay that way, because nothing else ever reports a count.
        onSelectionCountChanged(0);
        FragmentActivity act = getActivity();
        if (act instanceof SortedActivity) {
            ((SortedActivity) act).addSelectionListener(this);
            // Apply the activity's current count right away, since a selection may already exist
            // when this view is created.
            onSelectionCountChanged(((SortedActivity) getActivity()).getSelectedCount());
        }
        // The dialog is created only when a context exists, which is why restoreSelected and
        // onRestoreDone both null-check it.
        if (getContext() != null) {
            progressDialog = new ProgressHintDialog(getContext());
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregister so the activity stops calling onSelectionCountChanged, which touches this
        // fragment's views, after they are destroyed.
        FragmentActivity act = getActivity();
        if (act instanceof SortedActivity) {
            ((SortedActivity) act).removeSelectionListener(this);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.frag_hidden_controller;
    }

    @Override
    public void onSelectionCountChanged(int count) {
        // Any positive count enables both buttons: a count of 0 gives disabled at alpha 0.5, and a
        // count of 3 gives enabled at alpha 1.
        restorePane.setEnabled(count > 0);
        restorePane.setAlpha(count > 0 ? 1f : 0.5f);
        propertyPane.setEnabled(count > 0);
        propertyPane.setAlpha(count > 0 ? 1f : 0.5f);
    }

    private void notifyRestored() {
        // The event carries no data and works only as a signal; HiddenListFragment.onHiddenRestore
        // receives it.
        EventBus.getDefault().post(new EmptyModel());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.property_pane:
                Analytics.logEvent("Hidelist", "Properties");
                showProperties();
                break;

            case R.id.restore_pane:
                Analytics.logEvent("Hidelist", "Restore");
                restoreSelected();
                break;

            default:
                break;
        }
    }

    private void showProperties() {
        FragmentActivity act = getActivity();
        List<String> list = null;
        if (act instanceof SortedActivity) {
            list = ((SortedActivity) act).getSelectedItems();
        }
        if (list != null && list.size() > 0) {
            // One path gets the single-item dialog, and two or more are each wrapped in a
            // JavaFileEntry for the multi-item dialog. An empty or null selection shows nothing.
            if (list.size() == 1) {
                PropertyDialogs.showFileItemProperties(getContext(), new JavaFileEntry(list.get(0)));
            } else {
                List<FileEntry2> fileList = new ArrayList<>();
                for (String path : list) {
                    fileList.add(new JavaFileEntry(path));
                }
                PropertyDialogs.showMultiItemProperties(getContext(), fileList);
            }
        }
    }

    private void restoreSelected() {
        FragmentActivity act = getActivity();
        List<String> list = null;
        if (act instanceof SortedActivity) {
            list = ((SortedActivity) act).getSelectedItems();
        }
        if (list != null && list.size() > 0) {
            if (progressDialog != null) {
                progressDialog.show();
            }
            // Hand a copy to the background task, so selection changes made while the unhide runs
            // cannot alter the list it works on.
            final List<String> listFinal = new ArrayList<>(list);
            MyApplication.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    restoreFiles(listFinal);
                }
            });
        }
    }

    private void restoreFiles(List list) {
        // Runs on the background thread started by restoreSelected, so the UI follow-up has to be
        // posted back to the main thread.
        HideFileDb.getInstance().unhideAll(list);
        MyApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onRestoreDone();
            }
        });
    }


    /**
     * Runs on the main thread. It closes the progress dialog before notifying listeners, so the
     * reload in HiddenListFragment happens with the dialog already gone.
     */
    private void onRestoreDone() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        ToastHelper.show(R.string.hide_restore_success);
        notifyRestored();
    }
}
