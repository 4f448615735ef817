/*
 * Base fragment for grouped file lists shown in a drag-selectable RecyclerView. Subclasses supply
 * the layout manager, the adapter, an optional item decoration and a path title. onViewInflated
 * builds the list, the scroll gradient, a pull-to-refresh layout with its gesture off and a
 * selection bar around the adapter, and registers the fragment with a SortedActivity host so back
 * presses can go through canDismiss; onDestroyView undoes each of these. File operations arrive
 * over EventBus on the main thread: delete, move and copy reload and close the action mode, a
 * directory rename rewrites one group's paths in place, and a partial success prunes the affected
 * entries. Selected groups are flattened into FileEntry2 lists for ItemSelector callers.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.bean.FileGroup;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;
import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.EmptyViewObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class AbstractFileListFragment extends BaseTitledFragment implements ItemSelector, Dismissible {

    protected boolean dirty;
    protected DragSelectView recyclerView;
    /**
     * Set by subclasses; onDestroyView unregisters it from the application ContentResolver and
     * nulls it.
     */
    protected ContentObserver contentObserver;
    /**
     * Kept as a field so onDestroyView removes the same listener instance that onViewInflated
     * added.
     */
    private ScrollGradientListener scrollHelper;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Non-null only between startActionMode and onDestroyActionMode, so finishActionMode and
     * updateActionModeTitle are no-ops outside selection.
     */
    private ActionMode actionMode;
    private BaseFileAdapter adapter;
    /**
     * Built over the root view and the adapter in onViewInflated and detached in onDestroyView.
     */
    private EmptyViewObserver selectionBar;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registering here pairs with the unregister in onDestroyView, so events reach the
        // fragment only while its views and adapter exist.
        EventBus.getDefault().register(this);
    }


    /**
     * Delivered on the main thread because every branch touches the adapter or the action mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveRefreshSignal(FileOperation event) {
        switch (event.operation) {
            case DELETE:
            case MOVE:
            case COPY:
                onDataChanged();
                finishActionMode();
                break;
            case RENAME:
                // For a rename, targets must hold at least two entries: index 0 is the entry
                // before the rename and index 1 the entry after it.
                List<FileGroup> groups = adapter.getItems();
                List<FileEntry2> list = event.targets;
                FileEntry2 older = list.get(0);
                FileEntry2 older2 = list.get(1);

                // When the renamed target is not a directory, no group path needs rewriting, so
                // the list reloads through onDataChanged instead.
                if (!older2.isDirectory2()) {
                    onDataChanged();
                    finishActionMode();
                    break;
                }

                int position = -1;
                FileGroup selectGroup = null;
                // Finds the first group whose path equals the old absolute path, e.g. old "/a"
                // matches a group with path "/a" but not one with path "/a/b".
                for (FileGroup group : groups) {
                    if (!group.path.equals(older.getAbsolutePath())) {
                        continue;
                    }
                    position = groups.indexOf(group);
                    selectGroup = group;
                    break;
                }

                // A position of -1 means no group matched, and the list is left untouched.
                if (position >= 0) {
                    //更新内层 替换其前缀
                    List<FileEntry> newList = new ArrayList<>();
                    for (FileEntry entry : selectGroup.items) {
                        String oldPath = older.getAbsolutePath();
                        String newPath = older2.getAbsolutePath();
                        String path = entry.getPath();

                        // Only the leading old path is swapped. With old "/a" and new "/b",
                        // "/a/data/a" becomes "/b/data/a".
                        if (path.startsWith(oldPath)) {
                            path = newPath + path.substring(oldPath.length());
                        }
                        //new wrapper
                        FileEntry newEntry = new FileEntry(new JavaFileEntry(path));
                        newEntry.meta = entry.meta;

                        newList.add(newEntry);
                    }


                    // Group path and items are changed on the same object, so its index stays
                    // valid and notifyItemChanged is enough in place of a full refresh.
                    selectGroup.path = older2.getAbsolutePath();
                    selectGroup.items.clear();
                    selectGroup.items.addAll(newList);

                    adapter.notifyItemChanged(position);
                }


                break;
            // Only the listed targets are pruned here; the action mode stays open and
            // onDataChanged is not called.
            case PARTIAL_SUCCESS:
                List<FileEntry2> targets = event.targets;
                if (targets != null) {
                    applyRemovedFiles(event);
                }
        }
    }

    /**
     * Removes the listed target paths from both the selected groups and all groups, on the main
     * thread. Emptied groups are dropped and the adapter is refreshed on the main thread.
     */
    private void applyRemovedFiles(FileOperation event) {
        // All pruning runs on the main thread because it changes lists the adapter is showing.
        MyApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                //1.process selection first
                List<FileGroup> groups = adapter.getSelectedItems();

                if (groups != null && !groups.isEmpty()) {
                    for (FileGroup group : groups) {
                        // The names set serves as a quick membership test before the linear scan;
                        // groups without one are skipped.
                        HashSet<String> names = group.getNames();
                        if (names == null) {
                            continue;
                        }

                        for (FileEntry2 target : event.targets) {
                            if (names.contains(target.getAbsolutePath())) {
                                //为分组内的数据需要移除
                                for (int i = 0; i < group.items.size(); i++) {
                                    FileEntry entry = group.items.get(i);
                                    if (TextUtils.equals(entry.getPath(), target.getAbsolutePath())) {
                                        group.items.remove(i);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    //2.清理空的分组
                    List<FileGroup> removedGroups = new ArrayList<>();
                    // Empty groups are gathered first and removed afterwards, since removing
                    // inside the for-each would throw ConcurrentModificationException.
                    for (FileGroup group : groups) {
                        if (group.getCount() == 0) {
                            removedGroups.add(group);
                        }
                    }
                    if (!removedGroups.isEmpty()) {
                        // groups is the adapter's selected list, so dropping empty groups shrinks
                        // the selection; with three selected groups and one emptied, the title
                        // then shows 2.
                        groups.removeAll(removedGroups);
                        MyApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                updateActionModeTitle(groups.size());
                            }
                        });

                    }
                }

                //3.remove the same files from all groups
                List<FileGroup> groups2 = adapter.getItems();
                if (groups2 != null) {

                    // Repeats the same pruning over every group the adapter shows, so files also
                    // vanish from groups that were not selected.
                    for (FileGroup group : groups2) {
                        HashSet<String> names = group.getNames();
                        if (names == null) {
                            continue;
                        }

                        for (FileEntry2 target : event.targets) {
                            if (names.contains(target.getAbsolutePath())) {
                                //为分组内的数据需要移除
                                for (int i = 0; i < group.items.size(); i++) {
                                    FileEntry entry = group.items.get(i);
                                    if (TextUtils.equals(entry.getPath(), target.getAbsolutePath())) {
                                        group.items.remove(i);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    //清理空的分组
                    List<FileGroup> removedGroups = new ArrayList<>();
                    for (FileGroup group : groups2) {
                        if (group.getCount() == 0) {
                            removedGroups.add(group);
                        }
                    }
                    // removeAll with an empty list changes nothing, so no guard is needed here.
                    groups2.removeAll(removedGroups);
                }


                MyApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A full refresh is used because groups and items were removed at
                        // arbitrary positions.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Passes null to adapter.selectItem, the same call as startSelection; does nothing before
     * onViewInflated has created the adapter.
     */
    public void clearAdapterFilter() {
        if (adapter != null) {
            adapter.selectItem(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentActivity activity = getActivity();
        // Mirrors the addDismissible call in onViewInflated so the host stops consulting this
        // fragment.
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).removeDismissible((Dismissible) this);
        }
        // Relies on onViewInflated having set recyclerView and scrollHelper.
        recyclerView.removeOnScrollListener(scrollHelper);
        EventBus.getDefault().unregister(this);

        if (selectionBar != null) {
            selectionBar.detach();
        }

        // Nulling the field keeps a second onDestroyView from unregistering the same observer
        // again.
        if (contentObserver != null) {
            ContentResolver resolver = MyApplication.getInstance().getContentResolver();
            resolver.unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    /**
     * Called once from onViewInflated before the adapter is attached.
     */
    protected abstract RecyclerView.LayoutManager createLayoutManager();

    /**
     * Returning null, the default, adds no decoration, since onViewInflated skips a null result.
     */
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return null;
    }

    protected abstract BaseFileAdapter createAdapter();


    @Override
    protected void onViewInflated(View view) {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).addDismissible((Dismissible) this);
        }
        View top = view.findViewById(R.id.gradient);
        recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(createLayoutManager());
        RecyclerView.ItemDecoration decoration = createItemDecoration();
        if (decoration != null) {
            recyclerView.addItemDecoration(decoration);
        }
        // The adapter must exist before the drag listener and the selection bar below use it.
        adapter = createAdapter();

        recyclerView.setAdapter(adapter);

        scrollHelper = new ScrollGradientListener(top);
        recyclerView.addOnScrollListener(scrollHelper);
        // Gradient tracking starts disabled while the gradient itself is visible.
        scrollHelper.setEnabled(false);
        scrollHelper.setGradientVisible(true);


        // Dragging across an item toggles the CheckBox stored in its tag, so drag selection goes
        // through the same path as tapping the checkbox; views without that tag are ignored.
        recyclerView.setOnDragSelectListener(new DragSelectView.OnDragSelectListener() {
            @Override
            public void onItemDragged(View itemView, int globalPosition) {
                //callback when item is selected
                if (itemView == null) {
                    return;
                }
                Object cb = itemView.getTag(com.obrobex.rate.R.id.checkbox);
                if (cb instanceof CheckBox) {
                    ((CheckBox) cb).toggle();
                }
            }

            @Override
            public void onSelectionActivated(boolean value) {
            }
        });

        refreshLayout = view.findViewById(R.id.refresh);
        // Only the pull gesture is turned off; setRefreshing still drives the indicator from code.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeColors(ThemeUtils.getThemeColorOrDefault(R.attr.color_theme));
        refreshLayout.setProgressBackgroundColorSchemeColor(ThemeUtils.getThemeColorOrDefault(R.attr.color_dialog_background));
        // Casting the root to ViewGroup requires the layout's root view to be a ViewGroup.
        selectionBar = new EmptyViewObserver((ViewGroup) view, false, false, adapter);
    }

    protected abstract String getPathTitle();

    @Override
    protected int getLayoutResId() {
        return R.layout.recyclerview_2;
    }

    /**
     * Hook for subclasses, called for delete, move and copy events and for renames of
     * non-directories.
     */
    public void onDataChanged() {

    }

    public void onDataLoaded() {

    }

    /**
     * Hook for subclasses, called from updateSelectionCount after the drag view is updated.
     */
    public void onSelectionChanged() {

    }

    public void onSelectionCleared() {

    }

    /**
     * Passes the count to the drag view in selection mode, then notifies subclasses through
     * onSelectionChanged.
     */
    public void updateSelectionCount(int count) {
        recyclerView.updateSelection(true, count);
        onSelectionChanged();
    }

    public void setRefreshing(boolean refresh) {
        refreshLayout.setRefreshing(refresh);
    }

    /**
     * Asks a SortedActivity host to enter selection mode titled with getPathTitle; other hosts are
     * ignored.
     */
    public void updateSortedList() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).enterSelectionMode(getPathTitle());
        }
    }

    public void notifyActivityChanged() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).exitSelectionMode();
        }
    }


    /**
     * Returns only the selected entries, flattened across groups, or null when there is no adapter
     * or selection list.
     */
    @Override
    public List<FileEntry2> getItems() {
        return collectSelectedItems();
    }

    @Override
    public void swapItems(FileEntry2 first, FileEntry2 second) {

    }

    /**
     * If the adapter is in selection mode, clears it and reports true, exactly as canDismiss does;
     * otherwise changes nothing.
     */
    @Override
    public boolean isMultiSelect() {
        if (adapter.isSelectionMode()) {
            adapter.clearSelection();
            return true;
        }
        return false;
    }


    public void startActionMode() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            // The mode is stored only when the host is a SortedActivity; with other hosts
            // actionMode stays null.
            actionMode = ((SortedActivity) activity).startSelectionActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.select_all, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false reports that the menu was left unchanged.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    int id = item.getItemId();
                    // Select all delegates to adapter.toggleSelectAll, so a second tap toggles the
                    // selection back.
                    if (id == R.id.select_all) {
                        adapter.toggleSelectAll();
                    }
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Runs on every close, whether by back press or finishActionMode, so the
                    // adapter selection is always cleared with the mode.
                    actionMode = null;
                    adapter.clearSelection();
                }
            });
        }
    }

    /**
     * Updates both the action mode title and the host's counter; a count of 3 fills
     * R.string._selected with 3.
     */
    public void updateActionModeTitle(int count) {
        if (actionMode != null) {
            actionMode.setTitle(getString(R.string._selected, count));
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).updateSelectedCount(count);
        }
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public boolean canDismiss() {
        // The host asks this before dismissing; an active selection is cleared and consumes the
        // dismissal.
        if (adapter.isSelectionMode()) {
            adapter.clearSelection();
            return true;
        }
        return false;
    }

    /**
     * Appends each entry's source from every selected group in order, skipping groups whose items
     * are null.
     */
    private List<FileEntry2> collectSelectedItems() {
        if (adapter == null) {
            return null;
        }
        List<FileGroup> fileGroups = adapter.getSelectedItems();
        if (fileGroups == null) {
            return null;
        }

        List<FileEntry2> list = new ArrayList<>();
        for (FileGroup group : fileGroups) {

            if (group.items == null) {
                continue;
            }

            for (FileEntry entry : group.items) {
                list.add(entry.source);
            }
        }
        return list;
    }

    @Override
    public FileEntry2 getFirstItem() {
        List<FileGroup> groups = adapter != null ? adapter.getSelectedItems() : null;
        // Wraps the first selected group's path in a new JavaFileEntry, or returns null when
        // nothing is selected.
        return groups != null && !groups.isEmpty() ? new JavaFileEntry(groups.get(0).path) : null;
    }

    public void startSelection() {
        if (adapter != null) {
            adapter.selectItem(null);
        }
    }
}
