/*
 * Lists hidden file paths and manages selecting them. loadHiddenFiles reads the paths from
 * HideFileDb on a background thread and posts them to the main thread, where they replace the
 * PathListAdapter contents. Selection state is held in selectMode and selectedPaths and exposed
 * through getSelectedPaths and isSelectMode. Entering selection starts an action mode in the
 * SortedActivity host and reports the count there. Leaving it, through the action mode, a back
 * press (as a Dismissible) or a restore event, goes through clearSelection. EventBus events
 * EmptyModel and StringListModel trigger reloads. A lazily created UnzipController opens
 * FileExploreActivity at the path it reports.
 */
package unnamed;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.utils.InstallPermissionHelper;
import filemanger.manager.iostudio.manager.utils.SpUtils;
import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.EmptyViewObserver;
import filemanger.manager.iostudio.manager.view.UnzipController;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the list of hidden files and supports selecting them.
 */
public class HiddenListFragment extends BaseRecyclerFragment implements View.OnClickListener, Dismissible, UnzipController.PathCallback {
    /**
     * Created on first call to createAdapter and reused afterwards, so the same instance is the
     * one given to hintView.
     */
    private PathListAdapter adapter;
    private EmptyViewObserver hintView;
    private InstallPermissionHelper resultHelper;
    /**
     * Set to true by selectPath and back to false only by clearSelection.
     */
    private boolean selectMode;
    private List<String> selectedPaths;
    private ActionMode actionMode;
    /**
     * Created on demand by getHiddenHelper. onPathChosen releases and nulls it, and onDestroyView
     * only releases it.
     */
    private UnzipController fileActionHelper;
    private View hideHintView;

    @Override
    protected void onViewInflated(View v) {
        super.onViewInflated(v);
        resultHelper = new InstallPermissionHelper(this);
        FragmentActivity act = getActivity();
        // Registering as a Dismissible lets the host route back presses to canDismiss, which
        // leaves select mode first.
        if (act instanceof SortedActivity) {
            ((SortedActivity) act).addDismissible(this);
        }
        // Paired with the unregister in onDestroyView, so each view lifetime registers once and
        // the @Subscribe methods stop firing after the view is gone.
        EventBus.getDefault().register(this);

        selectedPaths = new ArrayList<>();
        hintView = new EmptyViewObserver((ViewGroup) v.findViewById(R.id.hint_content), false, true, adapter);

        hideHintView = v.findViewById(R.id.hide_hint);
        // Once the user closes the hint, the stored flag keeps it hidden in every later visit. The
        // close listener is attached only while the hint is shown.
        boolean isCloseHint = SpUtils.getBoolean2("is_close_hidden_hint", false);
        if (isCloseHint) {
            hideHintView.setVisibility(View.GONE);
        } else {
            hideHintView.setVisibility(View.VISIBLE);
            v.findViewById(R.id.close_hint).setOnClickListener(this);
        }

        // Dragging across rows toggles the CheckBox stored as a tag on each row view. Positions
        // that have no bound view arrive as null and are skipped.
        recyclerView.setOnDragSelectListener(new DragSelectView.OnDragSelectListener() {
            @Override
            public void onSelectionActivated(boolean selected) {
            }

            @Override
            public void onItemDragged(View view, int position) {
                if (view == null) return;
                Object tag = view.getTag(com.obrobex.rate.R.id.checkbox);
                if (tag instanceof CheckBox) {
                    ((CheckBox) tag).toggle();
                }
            }
        });
        loadHiddenFiles();
    }

    public void selectPosition(int position) {
        recyclerView.updateSelection(true, position);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreen("HideList");
        // Restart a pending extraction when returning to this screen, but only if the helper
        // reports it is ready and is not already running.
        if (fileActionHelper != null && fileActionHelper.canExtract() && !fileActionHelper.isRunning()) {
            fileActionHelper.startExtract();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentActivity act = getActivity();
        if (act instanceof SortedActivity) {
            ((SortedActivity) act).removeDismissible(this);
        }
        EventBus.getDefault().unregister(this);
        if (hintView != null) {
            hintView.detach();
        }
        if (fileActionHelper != null) {
            fileActionHelper.release();
        }
    }

    private void loadHiddenFiles() {
        // The spinner stays on until refreshList posts the loaded paths back.
        setRefreshing(true);
        MyApplication.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> list = HideFileDb.getInstance().loadHidden();
                refreshList(list);
            }
        });
    }


    private void refreshList(ArrayList<String> list) {
        // Checked on the background thread so a detached fragment gets no UI update. The spinner
        // is then left as it was.
        if (!isAlive()) return;
        MyApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                setRefreshing(false);
                // The whole list is replaced and fully redrawn rather than diffed.
                adapter.setPaths(list);
                adapter.notifyDataSetChanged();
            }
        });
    }

    public InstallPermissionHelper getResultHelper() {
        return resultHelper;
    }

    /**
     * A null path only enters select mode with nothing selected; this is how the Select menu item
     * uses it.
     */
    public void selectPath(String path) {
        selectMode = true;
        if (selectedPaths == null) {
            selectedPaths = new ArrayList<>();
        }
        if (path != null) {
            selectedPaths.add(path);
        }
        if (adapter != null) {
            // The payload true is passed to the adapter's bind call for every row, so rows can
            // rebind their selection state without a full change.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), true);
        }
        setActivityTitle();
        startActionMode();
        updateActionTitle(selectedPaths.size());
    }

    private void startActionMode() {
        FragmentActivity act = getActivity();
        if (act instanceof SortedActivity) {
            // actionMode is assigned only when the host is a SortedActivity. Otherwise it stays
            // null, and updateActionTitle and finishActionMode skip it.
            actionMode = ((SortedActivity) act).startSelectionActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.select_all, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the framework the menu was not changed.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    if (item.getItemId() == R.id.select_all) {
                        selectAll();
                    }
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Cleared before clearSelection so that its finishActionMode call sees null
                    // and does not finish this mode again.
                    actionMode = null;
                    clearSelection();
                }
            });
        }
    }


    /**
     * Toggles between all and none. With 5 paths and 2 selected it selects all 5, and with all 5
     * selected it clears them. An empty list counts as fully selected, so it just clears.
     */
    private void selectAll() {
        List<String> list = adapter.getPaths();
        if (selectedPaths == null) {
            selectedPaths = new ArrayList<>();
        }
        if (selectedPaths.containsAll(list)) {
            selectedPaths.clear();
        } else {
            selectedPaths.clear();
            selectedPaths.addAll(list);
        }
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), true);
        updateActionTitle(selectedPaths.size());
    }

    /**
     * The same count goes to the action mode title and to the host activity.
     */
    public void updateActionTitle(int count) {
        if (actionMode != null) {
            actionMode.setTitle(getString(R.string._selected, count));
        }
        FragmentActivity act = getActivity();
        if (act instanceof SortedActivity) {
            ((SortedActivity) act).updateSelectedCount(count);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing first drops items added by the host or other fragments before this fragment's
        // sort menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.sort_item_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Each item is null-checked because the menu may not contain it; the ones found are hidden
        // on this screen.
        super.onPrepareOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        if (searchItem != null) {
            searchItem.setVisible(false);
        }
        MenuItem sort = menu.findItem(R.id.sort);
        if (sort != null) {
            sort.setVisible(false);
        }
        MenuItem refresh = menu.findItem(R.id.refresh);
        if (refresh != null) {
            refresh.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.select) {
            Analytics.logEvent("Hidelist", "Select");
            // Passing null enters select mode with an empty selection.
            selectPath(null);
        }
        return super.onOptionsItemSelected(item);
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Finishing the action mode fires onDestroyActionMode, which calls this method again. On that
     * pass actionMode is already null, so the recursion stops there. Assumes selectedPaths and
     * adapter are non-null, as onViewInflated makes sure.
     */
    public void clearSelection() {
        selectMode = false;
        selectedPaths.clear();
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), false);
        finishActionMode();
        resetActivityTitle();
    }

    private void resetActivityTitle() {
        FragmentActivity act = getActivity();
        if (act instanceof SortedActivity) {
            ((SortedActivity) act).exitSelectionMode();
        }
    }

    private void setActivityTitle() {
        FragmentActivity act = getActivity();
        if (act instanceof SortedActivity) {
            ((SortedActivity) act).enterSelectionMode("hidden");
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.frag_hidden_list;
    }


    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        if (adapter == null) {
            adapter = new PathListAdapter(this);
        }
        return adapter;
    }

    public List<String> getSelectedPaths() {
        return selectedPaths;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    @Override
    public boolean canDismiss() {
        if (isSelectMode()) {
            clearSelection();
            return true;
        }
        return false;
    }

    @Override
    protected String getTitle2() {
        return getString(R.string.hide_list);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The install-permission helper gets its own request code. Every other result goes to
        // fileActionHelper, and only when it exists and reports it can extract.
        if (requestCode == resultHelper.getRequestCode()) {
            resultHelper.onActivityResult(requestCode, resultCode, data);
        } else if (fileActionHelper != null) {
            if (fileActionHelper.canExtract()) {
                fileActionHelper.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHiddenRestore(EmptyModel data) {
        if (actionMode != null) {
            actionMode.finish();
        }
        loadHiddenFiles();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHiddenChange(StringListModel event) {
        loadHiddenFiles();
    }

    public UnzipController getHiddenHelper() {
        // Lazily created with this fragment as both owner and path callback, so the same helper is
        // reused until onPathChosen discards it.
        if (fileActionHelper == null) {
            fileActionHelper = new UnzipController(this, this);
        }
        return fileActionHelper;
    }

    @Override
    public void onPathChosen(String path) {
        if (isAlive()) {
            finishActionMode();
            Intent intent = new Intent(getContext(), FileExploreActivity.class);
            intent.putExtra("path", path);
            startActivity(intent);
        }
        if (fileActionHelper != null) {
            fileActionHelper.release();
            fileActionHelper = null;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.close_hint) {
            // Persisting the flag keeps the hint hidden on later visits, as checked in
            // onViewInflated.
            SpUtils.putBoolean2("is_close_hidden_hint", true);
            Analytics.logEvent("Hidelist", "Warningclose");
            hideHintView.setVisibility(View.GONE);
        }
    }
}
