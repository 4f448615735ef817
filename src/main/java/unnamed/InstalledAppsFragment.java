/*
 * Shows installed apps as a grid that can be searched, sorted and multi-selected, and drops apps
 * as their packages are removed. Apps load on the first resume. The sorted list becomes both
 * allApps and the adapter's list, while a search swaps in a filtered copy. Selection mode keeps
 * the chosen apps in selectedApps, which the adapter edits directly. It mirrors the selection into
 * an action mode, the SortedActivity's selection state and the parent tab's swiping. Leaving
 * through canDismiss, closing the action mode or a ControllerEvent all end in exitSelectionMode.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.LocalFile;
import filemanger.manager.iostudio.manager.utils.AppListLoader;
import filemanger.manager.iostudio.manager.utils.SortUtils;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;
import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.EmptyViewObserver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppsFragment extends BaseFragment implements Dismissible, TextChangeListener {

    private AppListAdapter adapter;
    /**
     * Shared with AppListAdapter, which adds and removes entries; it is created in onViewCreated,
     * so it is not null once the view exists.
     */
    private List<LocalFile> selectedApps;
    private DragSelectView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ActionMode actionMode;
    private ScrollGradientListener scrollListener;
    private boolean selectionMode;
    private EmptyViewObserver scrollHelper;
    private BroadcastReceiver packageReceiver;
    /**
     * Set after the first load, so later resumes only re-sort.
     */
    private boolean loaded;
    /**
     * Set by an app CategoryFilter event and consumed on the next resume.
     */
    private boolean pendingSort;
    /**
     * Full sorted list from the last load. It is null until loading finishes, which
     * afterTextChanged uses to decide whether to filter now or wait.
     */
    private List<LocalFile> allApps;
    /**
     * A query typed before allApps was loaded; showLoadedApps applies it once the apps arrive.
     */
    String searchQuery;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            SortedActivity a = (SortedActivity) activity;
            a.addDismissible(this);
            a.setTextChangeListener(this);
        }
        // The receiver and the EventBus subscription are undone in onDestroyView, so they last as
        // long as the view.
        registerPackageReceiver();
        EventBus.getDefault().register(this);
        return inflater.inflate(R.layout.recyclerview_2, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            SortedActivity a = (SortedActivity) activity;
            a.removeDismissible(this);
            a.setTextChangeListener(null);
        }
        unregisterPackageReceiver();
        EventBus.getDefault().unregister(this);
        recyclerView.removeOnScrollListener(scrollListener);
        if (scrollHelper != null) {
            scrollHelper.detach();
        }
    }

    @Subscribe
    public void shouldRemoveController(ControllerEvent event) {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private void unregisterPackageReceiver() {
        if (packageReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
    }

    /**
     * applicationName is a package name, compared against each app's mimeType field.
     */
    private void removePackage(String applicationName) {
        List<LocalFile> list = adapter.getApps();
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            LocalFile layer = list.get(i);
            if (layer.mimeType.equals(applicationName)) {
                // announce the removed app before dropping it from the list
                FileRecord entry = new FileRecord();
                entry.path = layer.name;
                entry.displayName = layer.mimeType;
                entry.length = layer.dateAdded;
                EventBus.getDefault().post(entry);

                list.remove(i);
                adapter.notifyItemRemoved(i);
                break;
            }
        }
        // After a load, the adapter's list and allApps are the same object, so one removal covers
        // both. While a search shows a filtered copy, the app is also removed from allApps so
        // clearing the search does not bring it back.
        if (allApps != null && allApps != list) {
            for (int i = 0; i < allApps.size(); i++) {
                if (allApps.get(i).mimeType.equals(applicationName)) {
                    allApps.remove(i);
                    break;
                }
            }
        }
    }

    private void registerPackageReceiver() {
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // data string has the form "package:<name>"
                String packageDataString = intent.getDataString();
                if (packageDataString == null || !packageDataString.contains(":")) {
                    return;
                }
                // Removals that are part of a package update are skipped.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    return;
                }
                // For a data string such as package:a.b, index 1 is the package name a.b.
                String packageName = packageDataString.split(":")[1];
                removePackage(packageName);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addDataScheme("package");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        getActivity().registerReceiver(packageReceiver, filter);
    }

    private int getColumnCount() {
        // Seven columns in landscape and four in portrait; updateGridLayout uses the same counts
        // on rotation.
        return isLandscape() ? 7 : 4;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation is read from the new configuration, because the grid's span count has to
        // follow a rotation.
        boolean land = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        updateGridLayout(land);
    }

    private void updateGridLayout(boolean land) {
        int count = recyclerView.getItemDecorationCount();
        for (int i = 0; i < count; i++) {
            recyclerView.removeItemDecorationAt(i);
        }
        recyclerView.addItemDecoration(new GridEdgeDecoration(15, 15, 25, 15, 10));
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanCount(land ? 7 : 4);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selectedApps = new ArrayList<>();
        recyclerView = view.findViewById(R.id.recyclerview);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getColumnCount(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridEdgeDecoration(15, 15, 25, 15, 10));
        adapter = new AppListAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnDragSelectListener(new DragSelectView.OnDragSelectListener() {
            @Override
            public void onItemDragged(View v, int position) {
                if (v == null) {
                    return;
                }
                Object tag = v.getTag(com.obrobex.rate.R.id.checkbox);
                if (tag instanceof CheckBox) {
                    ((CheckBox) tag).toggle();
                }
            }

            @Override
            public void onSelectionActivated(boolean activated) {

            }
        });
        swipeRefresh = view.findViewById(R.id.refresh);
        swipeRefresh.setEnabled(false);
        swipeRefresh.setColorSchemeColors(ThemeUtils.getThemeColorOrDefault(R.attr.color_theme));
        swipeRefresh.setProgressBackgroundColorSchemeColor(ThemeUtils.getThemeColorOrDefault(R.attr.color_dialog_background));

        View root = view.findViewById(R.id.gradient);
        scrollListener = new ScrollGradientListener(root);
        recyclerView.addOnScrollListener(scrollListener);
        scrollListener.setEnabled(false);
        scrollListener.setGradientVisible(true);
        scrollHelper = new EmptyViewObserver((ViewGroup) view, allApps != null, true, adapter);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume loads the apps. Later resumes only re-sort, and only if an app sort
        // change arrived while the fragment was away.
        boolean justRefresh = loaded;
        if (justRefresh) {
            if (pendingSort) {
                refreshList();
                pendingSort = false;
            }
        } else {
            refreshSwipe();
            loaded = true;
        }
    }

    /**
     * Reloads every app, the same load the first resume performs.
     */
    public void selectAll0() {
        refreshSwipe();
    }

    private void refreshSwipe() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }

        // Only the list argument of the loader callback is used; it goes straight to onAppsLoaded.
        new AppListLoader().loadApps(new DataLoader<LocalFile>() {
            @Override
            public void load(List<LocalFile> list, LoadCallback2<LocalFile> callback) {
                onAppsLoaded(list);
            }
        });
    }

    private void onAppsLoaded(List<LocalFile> apps) {
        // Sorting happens before the liveness check and before the hand-off to runOnMainThread, so
        // that block only swaps lists in. If the fragment is no longer alive, the result is
        // dropped.
        sortApps(apps);
        if (!isAlive()) {
            return;
        }
        MyApplication.getInstance().runOnMainThread(() -> {
            setAllApps(apps);
            showLoadedApps(apps);
        });
    }

    private void showLoadedApps(List apps) {
        swipeRefresh.setRefreshing(false);
        adapter.setApps(apps);
        adapter.notifyDataSetChanged();

        // apply a query typed before loading finished
        if (!TextUtils.isEmpty(searchQuery)) {
            filterApps(searchQuery);
        }
    }

    public void dragSelectTo(int position) {
        // Hands the long-pressed position to the DragSelectView, whose onItemDragged listener
        // toggles the checkbox of each view it reports; the parent tab is then told to disable
        // swiping.
        recyclerView.updateSelection(true, position);
        notifyParentSelectionChanged();
    }

    public void refreshList() {
        // Sorts the adapter's current list in place; after a load that list is also allApps.
        resortApps();
        adapter.notifyDataSetChanged();
    }

    public void refresh() {
        // Enters selection mode without selecting any app.
        select(null);
    }

    /**
     * Adds the app if one is given, and redraws every item's checkbox through a partial payload.
     * It then notifies the activity and the parent tab and starts the action mode. After a first
     * long press the title shows 1.
     */
    public void select(LocalFile app) {
        selectionMode = true;
        if (selectedApps == null) {
            selectedApps = new ArrayList<>();
        }
        if (app != null) {
            selectedApps.add(app);
        }
        if (adapter != null) {
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), true);
        }
        notifyActivityModeStarted();
        notifyParentSelectionChanged();
        startActionMode();
        updateTitle(selectedApps.size());
    }

    private void startActionMode() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            SortedActivity sortedActivity = (SortedActivity) activity;
            actionMode = sortedActivity.startSelectionActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.select_all, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false reports that the menu needs no change after creation.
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
                    // Cleared first, so finishActionMode inside exitSelectionMode does not finish
                    // this mode a second time.
                    actionMode = null;
                    exitSelectionMode();
                }
            });
        }
    }

    private void selectAll() {
        // Works on the shown list, so with a search active only matching apps get selected.
        // Example: with 10 shown and all 10 selected, the selection clears; with 3 of 10 selected,
        // it becomes all 10.
        List<LocalFile> apps = adapter.getApps();
        if (selectedApps == null) {
            selectedApps = new ArrayList<>();
        }
        // toggles between selecting everything and nothing
        if (selectedApps.containsAll(apps)) {
            selectedApps.clear();
        } else {
            selectedApps.clear();
            selectedApps.addAll(apps);
        }
        adapter.notifyDataSetChanged();
        updateTitle(selectedApps.size());
    }

    public void updateTitle(int selected) {
        if (actionMode != null) {
            // The action-mode title and the activity's selected count are updated together so they
            // stay in step.
            actionMode.setTitle(getString(R.string._selected, selected));
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).updateSelectedCount(selected);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty query restores the full list and forgets any pending query.
        if (TextUtils.isEmpty(s)) {
            searchQuery = null;
            adapter.setApps(allApps);
            adapter.notifyDataSetChanged();
            return;
        }
        // apps not loaded yet: remember the query for later
        if (allApps == null) {
            searchQuery = s.toString();
            return;
        }
        filterApps(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public void setAllApps(List<LocalFile> allApps) {
        this.allApps = allApps;
    }

    private void filterApps(String query) {
        List<LocalFile> list = new ArrayList<>();
        // Case-insensitive substring match on the app name; for example, the query cam matches an
        // app named Camera.
        for (LocalFile file : allApps) {
            if (file.name.toLowerCase().contains(query.toLowerCase())) {
                list.add(file);
            }
        }
        adapter.setApps(list);
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onSortApp(CategoryFilter event) {
        // Only app sort changes count here, and the re-sort waits for the next onResume.
        if (event.type == CategoryFilter.MediaType.APP) {
            pendingSort = true;
        }
    }

    private void resortApps() {
        if (adapter != null) {
            List<LocalFile> apps = adapter.getApps();
            sortApps(apps);
        }
    }

    /**
     * The app order uses the app sort settings. Name is ascending unless the sub-sort is 4;
     * size and time are descending unless it is 4. Any other method leaves the order unchanged.
     */
    private void sortApps(List<LocalFile> apps) {
        boolean asc;
        int sortMethod = SortUtils.getAppSort();
        int subSortMethod = SortUtils.getAppSubSort();
        // Example: sort 2 with sub-sort 4 sorts by date ascending, while any other sub-sort sorts
        // by date descending.
        switch (sortMethod) {
            case 1:
                asc = subSortMethod != 4;
                SortUtils.sortLocalFilesByName(apps, asc);
                break;
            case 2:
                asc = subSortMethod == 4;
                SortUtils.sortLocalFilesByDate(apps, asc);
                break;
            case 3:
                asc = subSortMethod == 4;
                SortUtils.sortLocalFilesBySize(apps, asc);
                break;
        }
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public void exitSelectionMode() {
        selectionMode = false;
        selectedApps.clear();
        // The false payload rebinds every item partially, which hides its checkbox without
        // reloading icons.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), false);
        // When called from onDestroyActionMode, actionMode is already null, so this does nothing.
        finishActionMode();
        notifyActivityModeEnded();
        notifyParentSelectionEnded();
    }

    private void notifyParentSelectionEnded() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof AppsTabFragment) {
            ((AppsTabFragment) parentFragment).enableSwipe();
        }
    }

    private void notifyParentSelectionChanged() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof AppsTabFragment) {
            ((AppsTabFragment) parentFragment).disableSwipe();
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public List<LocalFile> getSelectedApps() {
        return selectedApps;
    }

    private void notifyActivityModeEnded() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).exitSelectionMode();
        }
    }

    private void notifyActivityModeStarted() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).enterSelectionMode("AppListFragment2");
        }
    }

    @Override
    public boolean canDismiss() {
        if (isSelectionMode()) {
            exitSelectionMode();
            return true;
        }
        return false;
    }
}
