/*
 * Lists favourite paths in a recycler view and handles multi-select over them. Loading runs on a
 * background thread: favourites come from FavoriteDb, those hidden in HideFileDb are dropped, and
 * a child count is worked out for each one and stored by favourite time; the list then goes to the
 * adapter on the main thread. Selection mode begins from the menu or startSelection, opens an
 * action mode through the host SortedActivity, and ends by clearSelection, which the action mode's
 * destroy callback and a dismiss request both reach. The fragment reloads on resume, on refresh
 * and when a FavoriteRemovedEvent arrives. An UnzipController is created on demand and released
 * after a destination folder is chosen.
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

import com.obrobex.rate.R;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.PathInfo;
import filemanger.manager.iostudio.manager.utils.InstallPermissionHelper;
import filemanger.manager.iostudio.manager.utils.MediaUtils;
import filemanger.manager.iostudio.manager.utils.SettingsUtils;
import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.EmptyViewObserver;
import filemanger.manager.iostudio.manager.view.UnzipController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 收藏功能
 */
public class FavoriteFragment extends BaseRecyclerFragment implements
        Dismissible, UnzipController.PathCallback {


    /**
     * True from startSelection until clearSelection; canDismiss reads it to decide whether a
     * dismiss only leaves selection mode.
     */
    private boolean selectMode;
    // 选择的item
    private List<PathInfo> selectedItems;

    // 激活选择时的工具条
    private ActionMode actionMode;

    private EmptyViewObserver dragSelectController;
    private FavoriteAdapter adapter;
    private UnzipController actionPanel;

    /**
     * Counts are keyed by favourite time rather than path; loadItems swaps in a whole new map, so
     * readers see either the old counts or the new ones.
     */
    private Map<Long, Integer> itemCounts;
    private InstallPermissionHelper activityResultHelper;


    @Override
    protected void onViewInflated(View view) {
        super.onViewInflated(view);
        activityResultHelper = new InstallPermissionHelper(this);

        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).addDismissible((Dismissible) this);
        }
        // Paired with the unregister in onDestroyView, so events reach this fragment only while
        // its view exists.
        EventBus.getDefault().register(this);
        selectedItems = new ArrayList<>();
        dragSelectController = new EmptyViewObserver((ViewGroup) view,
                false, true, adapter);

        // During a drag selection each view passed over has its row checkbox toggled, read from
        // the view's tag stored under R.id.checkbox.
        recyclerView.setOnDragSelectListener(new DragSelectView.OnDragSelectListener() {
            @Override
            public void onSelectionActivated(boolean activated) {

            }

            @Override
            public void onItemDragged(View v, int pos) {
                // A drag over empty space can report no view; that is ignored.
                if (v == null) {
                    return;
                }
                Object o = v.getTag(R.id.checkbox);
                if (o instanceof CheckBox) {
                    ((CheckBox) o).toggle();
                }
            }
        });
    }

    public void selectPosition(int pos) {
        // Tells the drag-select view to start or extend selection from this adapter position.
        recyclerView.updateSelection(true, pos);
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.logScreen("Myfavorites");

        // Restarts a pending extraction that the controller can run but has not started.
        if (actionPanel != null && actionPanel.canExtract() && !actionPanel.isRunning()) {
            actionPanel.startExtract();
        }
        // Reloads on every resume, so files added or deleted elsewhere show up in the counts.
        reloadFavorites();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).removeDismissible((Dismissible) this);
        }
        EventBus.getDefault().unregister(this);

        if (dragSelectController != null) {
            dragSelectController.detach();
        }

        if(actionPanel != null) {
            actionPanel.release();
        }

    }

    private void reloadFavorites() {
        // The refresh indicator stays on until updateAdapter clears it on the main thread.
        setRefreshing(true);
        MyApplication.getInstance().runInBackground(this::loadItems);
    }

    /**
     * Runs on a background thread and touches no views; it only builds data and hands it to
     * submitFavorites.
     */
    private void loadItems() {
        List<PathInfo> items = FavoriteDb.getInstance().loadFavorites();

        Map<Long, Integer> itemCount = new HashMap<>();
        Iterator<PathInfo> iterator = items.iterator();
        while (iterator.hasNext()) {
            PathInfo next = iterator.next();
            // 查看文件是否在私有文件中
            boolean contain = HideFileDb.getInstance().isHidden(next.getPath());
            // Hidden favourites are taken out of the list completely, not just shown with zero.
            if (contain) {
                iterator.remove();
                continue;
            }
            JavaFileEntry entry = new JavaFileEntry(next.getPath());
            // A favourite whose file is missing stays in the list but gets no count entry, so
            // getFileCount returns 0 for it.
            if (!entry.exists()) {
                continue;
            }
            int fileCount = 0;
            // Types 1, 2 and 3 count videos, audio or images in the directory through MediaUtils;
            // any other type counts the directory's direct children.
            if (next.getType() == 1) {
                // 视频
                fileCount = MediaUtils.listVideosInDirectory(entry.getFile()).size();
            } else if (next.getType() == 2) {
                // 音频
                fileCount = MediaUtils.listAudioInDirectory(entry.getFile()).size();
            } else if (next.getType() == 3) {
                // 图片
                fileCount = MediaUtils.listImagesInDirectory(entry.getFile()).size();
            } else {
                FileEntry2[] files = entry.listFiles();
                if (files != null) {
                    int count = 0;
                    for (FileEntry2 file : files) {
                        // With show-hidden off, a folder holding a.txt, .nomedia and one
                        // HideFileDb-hidden file counts 1.
                        if (file.getName().startsWith(".")
                                && !SettingsUtils.getShowHidden()) {
                            continue;
                        }
                        if (HideFileDb.getInstance().isHiddenPath(file.getAbsolutePath(), true)) {
                            continue;
                        }
                        count++;
                    }
                    fileCount = count;
                }
            }
            // If two favourites share a favourite time, the later one's count overwrites the
            // earlier one.
            itemCount.put(next.getFavoriteTime(), fileCount);
        }
        // The map is set before the list is submitted, so the adapter's first bind after the
        // update already sees the new counts.
        itemCounts = itemCount;
        submitFavorites(items);
    }

    /**
     * Returns 0 when counts have not loaded yet or the favourite time has no entry.
     */
    public int getFileCount(Long favoriteTime) {
        if (itemCounts != null && itemCounts.get(favoriteTime) != null) {
            return itemCounts.get(favoriteTime);
        }
        return 0;
    }

    private void submitFavorites(List<PathInfo> items) {
        // Skips the main-thread update when the fragment has been detached while loading ran.
        if (!isAlive()) {
            return;
        }
        MyApplication.getInstance().runOnMainThread(() -> updateAdapter(items));
    }

    private void updateAdapter(List items) {
        setRefreshing(false);
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    public InstallPermissionHelper getActivityResultHelper() {
        return activityResultHelper;
    }

    /**
     * Entry is null when selection starts from the menu, so the selection starts empty; from a row
     * it starts with that row.
     */
    public void startSelection(PathInfo entry) {
        selectMode = true;
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }
        if (entry != null) {
            selectedItems.add(entry);
        }
        if (adapter != null) {
            // The payload true asks rows to redraw in selection mode; clearSelection passes false
            // to leave it.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), true);
        }
        notifyFavoriteOn();
        startActionMode();
        updateTitle(selectedItems.size());
    }

    private void startActionMode() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            actionMode = ((SortedActivity) activity).startSelectionActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(com.managertask.phoenix.R.menu.select_all, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returns false because the menu holds only select-all and never needs
                    // updating.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    if (item.getItemId() == com.managertask.phoenix.R.id.select_all) {
                        selectAll();
                    }
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Clearing the field first makes the finishActionMode call inside
                    // clearSelection a no-op, so the mode is not finished twice.
                    actionMode = null;
                    clearSelection();
                }
            });
        }
    }


    /**
     * Works as a toggle: with 3 items all selected it clears to 0; with 2 of 3 selected it selects
     * all 3.
     */
    private void selectAll() {
        List<PathInfo> items = adapter.getItems();
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }
        if (selectedItems.containsAll(items)) {
            selectedItems.clear();
        } else {
            selectedItems.clear();
            selectedItems.addAll(items);
        }
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), true);
        updateTitle(selectedItems.size());
    }

    public void updateTitle(int size) {
        if (actionMode != null) {
            // Sets the action mode's title and also passes the count to the host, which forwards
            // it to listeners such as the controller bar.
            actionMode.setTitle(getString(com.managertask.phoenix.R.string._selected, size));
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).updateSelectedCount(size);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clears the menu first so entries added elsewhere do not stay next to the sort menu.
        menu.clear();
        inflater.inflate(com.managertask.phoenix.R.menu.sort_item_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The shared sort menu is reused, but search and sort are hidden on this screen.
        MenuItem search = menu.findItem(com.managertask.phoenix.R.id.search);
        if (search != null) {
            search.setVisible(false);
        }
        MenuItem sort = menu.findItem(com.managertask.phoenix.R.id.sort);
        if (sort != null) {
            sort.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == com.managertask.phoenix.R.id.select) {
            Analytics.logEvent("Myfavorite", "Select");
            PathInfo entry = null;
            startSelection(entry);
        } else if (item.getItemId() == com.managertask.phoenix.R.id.refresh) {
            Analytics.logEvent("Myfavorite", "RefreshClick");
            reloadFavorites();
        }
        return super.onOptionsItemSelected(item);
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public void clearSelection() {
        selectMode = false;
        // selectedItems is created in onViewInflated, so this assumes the view has been inflated.
        selectedItems.clear();
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), false);
        finishActionMode();
        notifyFavoriteOff();
    }

    private void notifyFavoriteOff() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).exitSelectionMode();
        }
    }

    private void notifyFavoriteOn() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).enterSelectionMode("favorite");
        }
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity(),
                RecyclerView.VERTICAL, false);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        if (adapter == null) {
            adapter = new FavoriteAdapter(this);
        }
        return adapter;
    }

    public List<PathInfo> getSelectedItems() {
        return selectedItems;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    @Override
    public boolean canDismiss() {
        // A dismiss (for example back) first leaves selection mode and reports it as handled;
        // outside selection mode it is not consumed.
        if (isSelectMode()) {
            clearSelection();
            return true;
        }
        return false;
    }

    @Override
    protected String getTitle2() {
        return getString(com.managertask.phoenix.R.string.my_favorite);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 判断是否激活 安装权限设置
        if (requestCode == activityResultHelper.getRequestCode()) {
            activityResultHelper.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Other results go to the unzip controller only while it can extract.
        if (actionPanel != null && actionPanel.canExtract()) {
            actionPanel.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Delivered on the main thread, so it can end the action mode and start a reload directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavoriteRemove(FavoriteRemovedEvent event) {
        if (actionMode != null) {
            actionMode.finish();
        }
        reloadFavorites();
    }

    public UnzipController getActionPanel() {
        // Created on first request with this fragment as both host and path callback.
        if (actionPanel == null) {
            actionPanel = new UnzipController(this,
                    this);
        }
        return actionPanel;
    }

    @Override
    public void onPathChosen(String folder) {
        // Navigation only happens while the fragment is alive, but the controller is released
        // either way and recreated by the next getActionPanel.
        if (isAlive()) {
            finishActionMode();
            Intent intent = new Intent(getContext(), FileExploreActivity.class);
            intent.putExtra("path", folder);
            startActivity(intent);
        }
        if (actionPanel != null) {
            actionPanel.release();
            actionPanel = null;
        }
    }

}
