/*
 * Shows a bar with two panes, remove and properties, that act on the items selected in a hosting
 * SortedActivity. The fragment registers as that activity's selection listener when its view is
 * inflated and unregisters when the view is destroyed; each count change enables or dims both
 * panes. Removal copies the selection, deletes it through FavoriteDb on a background thread, then
 * returns to the main thread to close the progress dialog, show a toast and post a
 * FavoriteRemovedEvent on the default EventBus.
 */
package unnamed;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SelectionListener;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.PathInfo;
import filemanger.manager.iostudio.manager.utils.PropertyDialogs;
import filemanger.manager.iostudio.manager.view.ProgressHintDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FavoriteControllerFragment extends BaseTitledFragment implements
        View.OnClickListener, SelectionListener {

    private View removePane;
    private View propertyPane;

    /**
     * Stays null when the fragment has no context at inflation, so every use checks it first.
     */
    private ProgressHintDialog progressDialog;


    @Override
    protected int getLayoutResId() {
        return R.layout.frag_favorite_controller;
    }

    @Override
    protected void onViewInflated(View view) {
        removePane = view.findViewById(R.id.remove_pane);
        removePane.setOnClickListener(this);
        propertyPane = view.findViewById(R.id.property_pane);
        propertyPane.setOnClickListener(this);

        // Starting from zero disables both panes even when the host is not a SortedActivity and
        // never reports a count.
        onSelectionCountChanged(0);
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).addSelectionListener((SelectionListener) this);
            // Syncs the panes with a selection that may already exist before this listener was
            // added.
            onSelectionCountChanged(((SortedActivity) getActivity()).getSelectedCount());
        }
        if (getContext() != null) {
            progressDialog = new ProgressHintDialog(getContext());
            // The dialog can only be closed by onRemoveSuccess, which keeps the user from acting
            // while the database removal runs.
            progressDialog.setCanceledOnTouchOutside(false);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregisters the listener so the activity stops calling onSelectionCountChanged on panes
        // whose view is gone.
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).removeSelectionListener((SelectionListener) this);
        }
    }

    @Override
    public void onSelectionCountChanged(int selectSize) {
        // With 0 selected both panes are disabled at alpha 0.5; with 3 selected both are enabled
        // at full alpha.
        removePane.setEnabled(selectSize > 0);
        removePane.setAlpha(selectSize > 0 ? 1.0f : 0.5f);
        propertyPane.setEnabled(selectSize > 0);
        propertyPane.setAlpha(selectSize > 0 ? 1.0f : 0.5f);
    }

    private void postRemovedEvent() {
        // FavoriteFragment subscribes to this event on the main thread, ends its action mode and
        // reloads its list.
        EventBus.getDefault().post(new FavoriteRemovedEvent());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.remove_pane:
                Analytics.logEvent("Myfavorite", "Unfavorite");
                removeFavorites();
                break;
            case R.id.property_pane:
                Analytics.logEvent("Myfavorite", "Properties");
                showProperties();
                break;
            default:
                break;
        }
    }


    private void showProperties() {
        FragmentActivity activity = getActivity();
        List<PathInfo> selected = null;
        if (activity instanceof SortedActivity) {
            selected = ((SortedActivity) activity).getSelectedItems();
        }
        // Nothing happens when the host is not a SortedActivity or nothing is selected.
        if (selected != null && selected.size() > 0) {
            // One item gets the single-file dialog; two or more are wrapped as JavaFileEntry
            // objects and shown in one combined dialog.
            if (selected.size() == 1) {
                PropertyDialogs.showFileItemProperties(getContext(), new JavaFileEntry(selected.get(0).getPath()));
            } else {
                List<FileEntry2> entries = new ArrayList<>();
                for (PathInfo item : selected) {
                    JavaFileEntry entry = new JavaFileEntry(item.getPath());
                    entries.add(entry);
                }
                PropertyDialogs.showMultiItemProperties(getContext(), entries);
            }
        }
    }

    private void removeFavorites() {
        FragmentActivity activity = getActivity();
        List<PathInfo> selected = null;
        if (activity instanceof SortedActivity) {
            selected = ((SortedActivity) activity).getSelectedItems();
        }
        if (selected != null && selected.size() > 0) {
            if (progressDialog != null) {
                progressDialog.show();
            }
            // The background task gets its own list, so later changes to the activity's selection
            // list do not affect which items are removed.
            List<PathInfo> fav = new ArrayList<>(selected);
            MyApplication.getInstance().runInBackground(() -> removeFromFavorites(fav));
        }
    }

    private void removeFromFavorites(List<PathInfo> items) {
        FavoriteDb.getInstance().removeFavoriteItems(items);
        // The follow-up touches the dialog and a toast, so it is posted back to the main thread
        // after the removal finishes.
        MyApplication.getInstance().runOnMainThread(this::onRemoveSuccess);
    }

    private void onRemoveSuccess() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        ToastHelper.show(R.string.favorite_remove_success);
        postRemovedEvent();
    }

}
