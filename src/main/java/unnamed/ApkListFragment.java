/*
 * Shows the APK files found on the device as a grid, with drag and action-mode selection and a
 * search variant. Data comes from FileListCache or, on a cache miss, from MediaUtils.loadApkAsync;
 * it is sorted off the main thread and then copied into the adapter on the main thread by
 * showApps. A non-null filteredApps, given through setFilteredApps before the view is built, turns
 * an instance into a search page that filters that list by the host's query. EventBus events
 * either change the list at once (file operations) or set pending flags that onResume applies.
 */
package unnamed;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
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
import filemanger.manager.iostudio.manager.bean.FileLoadListener;
import filemanger.manager.iostudio.manager.utils.InstallPermissionHelper;
import filemanger.manager.iostudio.manager.utils.MediaUtils;
import filemanger.manager.iostudio.manager.utils.SortUtils;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;
import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.EmptyViewObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ApkListFragment extends BaseFragment implements ItemSelector, Dismissible, TextChangeListener {
  private DragSelectView recyclerView;
  /**
   * Current selection, created in onViewCreated; methods that clear or count it expect the view to
   * exist. Its contents are what ItemSelector.getItems returns to the host.
   */
  private List<FileEntry2> selectedApps;
  private AppsAdapter adapter;
  private boolean selectionMode;
  private SwipeRefreshLayout swipeRefresh;
  private InstallPermissionHelper sortHelper;
  private boolean loaded;
  private ScrollGradientListener gradientScrollListener;
  private EmptyViewObserver scrollFabHelper;
  /**
   * Source list for a search page; null on the normal tab. It is left intact when a query narrows
   * the adapter to a subset.
   */
  private List<FileEntry2> filteredApps;

  public void setFilteredApps(List<FileEntry2> apps) {
    this.filteredApps = apps;
  }

  public List<FileEntry2> getAdapterApps(){
    if (adapter != null)
      return adapter.getItems();
    return new ArrayList<>();
  }

  public List<FileEntry2> getSelectedApps() {
    return selectedApps;
  }

  public boolean isSelectionMode() {
    return selectionMode;
  }

  /**
   * A null initialItem enters selection mode with nothing selected, which is how refreshApps is
   * used. The Boolean.TRUE payload lets bound rows switch to their selection state without a full
   * rebind. The parent's tabs are locked first so paging can't happen mid-selection.
   */
  public void startSelection(FileEntry2 initialItem) {
    selectionMode = true;

    if (selectedApps == null) {
      selectedApps = new ArrayList<>();
    }
    if (initialItem != null) {
      selectedApps.add(initialItem);
    }

    if (adapter != null) {
      adapter.notifyItemRangeChanged(0, adapter.getItemCount(), Boolean.TRUE);
    }
    updateParentSelectOff();
    notifySelectStart();
    startActionMode();
    updateSelectionCount(selectedApps.size());
  }

  private ActionMode actionMode;

  private void startActionMode() {
    FragmentActivity activity = getActivity();
    if (activity instanceof SortedActivity) {
      // Closing the action mode by any route reaches onDestroyActionMode, which ends selection.
      // That is why other code only needs actionMode.finish() to clear the selection.
      actionMode = ((SortedActivity) activity).startSelectionActionMode(new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
          mode.getMenuInflater().inflate(R.menu.select_all, menu);
          return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
          return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
          if (item.getItemId() == R.id.select_all) {
            selectAllApps();
          }
          return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
          endSelection();
          actionMode = null;
        }
      });
    }
  }

  /**
   * Works as a toggle. With 3 items and all 3 selected, it clears the selection; with 2 of 3
   * selected, it selects all 3. The count shown in the title follows either way.
   */
  private void selectAllApps() {
    List<FileEntry2> apps = adapter.getItems();
    if (selectedApps.containsAll(apps)) {
      selectedApps.clear();
    } else {
      selectedApps.clear();
      selectedApps.addAll(apps);
    }
    adapter.notifyDataSetChanged();
    updateSelectionCount(selectedApps.size());
  }

  /**
   * Both the action mode title and the host activity's counter are updated, so each caller passes
   * the new size once.
   */
  public void updateSelectionCount(int count) {
    if (actionMode != null) {
      actionMode.setTitle(getString(R.string._selected, count));
    }

    FragmentActivity activity = getActivity();
    if (activity instanceof SortedActivity) {
      SortedActivity a = (SortedActivity) activity;
      a.updateSelectedCount(count);
    }
  }

  /**
   * Undoes startSelection: it clears the list, sends the Boolean.FALSE payload to rows, unlocks
   * the parent's tabs and tells the host. It does not finish the action mode itself;
   * onDestroyActionMode calls it for that case.
   */
  public void endSelection() {
    selectionMode = false;
    selectedApps.clear();
    adapter.notifyItemRangeChanged(0, adapter.getItemCount(), Boolean.FALSE);
    updateParentSelect();
    notifySelectEnd();
  }

  private boolean hasFilter() {
    return filteredApps != null;
  }

  private String getSearchQuery() {
    if (getActivity() instanceof SortedActivity) {
      return ((SortedActivity) getActivity()).getSearchQuery();
    }
    return null;
  }

  private void notifySelectStart() {
    FragmentActivity activity = getActivity();
    if (activity instanceof SortedActivity) {
      ((SortedActivity) activity).enterSelectionMode("ApkListFragment");
    }
  }

  private void notifySelectEnd() {
    FragmentActivity activity = getActivity();
    if (activity instanceof SortedActivity) {
      SortedActivity a = (SortedActivity) activity;
      a.exitSelectionMode();
    }
  }

  private void updateParentSelect() {
    Fragment parent = getParentFragment();
    if (parent instanceof AppsTabFragment) {
      ((AppsTabFragment) parent).enableSwipe();
    }
  }

  private void updateParentSelectOff() {
    Fragment parent = getParentFragment();
    if (parent instanceof AppsTabFragment) {
      ((AppsTabFragment) parent).disableSwipe();
    }
  }

  /**
   * Registers with the host for search text and back-press dismissal here, and onDestroyView
   * removes both, so only a fragment with a live view receives them.
   */
  @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                               @Nullable Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();
    if (activity instanceof SortedActivity) {
      SortedActivity a = (SortedActivity) activity;
      a.setTextChangeListener(this);
      a.addDismissible(this);
    }

    return inflater.inflate(R.layout.recyclerview_2, container, false);
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    FragmentActivity activity = getActivity();
    if (activity instanceof SortedActivity) {
      SortedActivity a = (SortedActivity) activity;
      a.setTextChangeListener(null);
      a.removeDismissible(this);
    }
    recyclerView.removeOnScrollListener(gradientScrollListener);
    if (scrollFabHelper != null) {
      scrollFabHelper.detach();
    }
    // Pairs with the register call at the end of onViewCreated, so events stop once the view is
    // gone.
    EventBus.getDefault().unregister(this);
  }

  /**
   * Matches a target's absolute path against each item's getPath. Matches are dropped from the
   * selection first, then from the adapter's own list in place. The collection happens before
   * removeAll so that nothing is removed from a list while it is being iterated.
   */
  private void removeTargets(List<FileEntry2> targets) {
    List<FileEntry2> apps = adapter.getItems();
    if (apps != null) {
      // remove selected, if any
      ArrayList<FileEntry2> toBeDeleted = new ArrayList<>();
      List<FileEntry2> selectedApps = getSelectedApps();
      if (selectedApps != null) {
        for (FileEntry2 selectedApp : selectedApps) {
          for (FileEntry2 entry : targets) {
            if (TextUtils.equals(entry.getAbsolutePath(), selectedApp.getPath())) {
              toBeDeleted.add(selectedApp);
            }
          }
        }
      }

      selectedApps.removeAll(toBeDeleted);
      // update selection count
      updateSelectionCount(selectedApps.size());

      // remove them from adapter
      toBeDeleted.clear();
      for (FileEntry2 app : apps) {
        for (FileEntry2 entry : targets) {
          if (TextUtils.equals(entry.getAbsolutePath(), app.getPath())) {
            toBeDeleted.add(app);
          }
        }
      }
      apps.removeAll(toBeDeleted);
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Delivered on the main thread, so the adapter can be changed directly. For MOVE, COPY and
   * DELETE, the normal tab drops the cache and reloads, while a search page removes matching paths
   * from its source list and re-applies the query. RENAME expects targets[0] to be the old entry
   * and targets[1] the new one.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onReceiveRefreshEvent(FileOperation event) {
    ArrayList<FileEntry2> targets = new ArrayList<>(event.targets);
    switch (event.operation) {
      case MOVE:
      case COPY:
      case DELETE:
        if (filteredApps == null) {
          clearAndReload();
          break;
        }
        // An empty target list leaves a search page as it is, including any selection.
        if (targets.size() == 0) return;
        Iterator<FileEntry2> app = filteredApps.iterator();
        while (app.hasNext()) {
          FileEntry2 f = app.next();
          for (FileEntry2 target : targets) {
            if (target.getAbsolutePath().equals(f.getAbsolutePath())) {
              app.remove();
            }
          }
        }
        adapter.setItems(filteredApps);
        adapter.notifyDataSetChanged();
        // apply filter if exists
        filterApps(getSearchQuery());
        // clear selection
        if (actionMode != null) actionMode.finish();
        break;
      case RENAME:
        List<FileEntry2> allItems = adapter.getItems();
        FileEntry2 oldFile = targets.get(0);
        FileEntry2 newFile = targets.get(1);
        if (newFile.isFile()) {
          for (int i = 0; i < allItems.size(); i++) {
            FileEntry2 file = allItems.get(i);
            if (file.getAbsolutePath().equals(oldFile.getAbsolutePath())) {
              // Only the first item whose path matches is replaced, and only that row is redrawn.
              // If nothing matches, the list stays unchanged.
              allItems.set(i, newFile);
              adapter.notifyItemChanged(i);
              break;
            }
          }
        } else {
          // not a file: reload everything
          clearAndReload();
        }
        break;
      case PARTIAL_SUCCESS:
        if (event.targets != null) {
          removeTargets(event.targets);
        }
        break;
    }
  }

  /**
   * 7 columns in landscape and 4 in portrait, the same values updateGridLayout uses on rotation.
   */
  private int getColumnCount() {
    return isLandscape() ? 7 : 4;
  }

  private boolean isLandscape() {
    return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  @Override public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
    updateGridLayout(landscape);
  }

  private void updateGridLayout(boolean isLandscape) {
    int decorationCount = recyclerView.getItemDecorationCount();
    for (int i = 0; i < decorationCount; i++) { //clear the decorations
      recyclerView.removeItemDecorationAt(i);
    }
    // A fresh decoration is added only after the old ones are removed, so repeated rotations don't
    // stack spacing.
    recyclerView.addItemDecoration(new GridEdgeDecoration(15, 15, 25, 15, 10)); //re-add the decoration
    ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(isLandscape ? 7 : 4);
  }

  @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    selectedApps = new ArrayList<>();
    recyclerView = view.findViewById(R.id.recyclerview);
    recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getColumnCount(), RecyclerView.VERTICAL, false));
    recyclerView.addItemDecoration(new GridEdgeDecoration(15, 15, 25, 15, 10));
    adapter = new AppsAdapter(this);
    adapter.setItems(new ArrayList<>());
    recyclerView.setAdapter(adapter);
    // The drag-select view reports each row it passes over. The row keeps its CheckBox as a tag
    // under the checkbox id, and toggling it applies the same change a tap would.
    recyclerView.setOnDragSelectListener(new DragSelectView.OnDragSelectListener() {
      @Override public void onItemDragged(View v, int pos) {
        if (v == null) {
          return;
        }
        Object t = v.getTag(com.obrobex.rate.R.id.checkbox);
        if (t instanceof CheckBox) {
          ((CheckBox) t).toggle();
        }
      }

      @Override public void onSelectionActivated(boolean activated) {
      }
    });

    swipeRefresh = view.findViewById(R.id.refresh);
    // The pull gesture is off. The widget is kept only as the loading spinner that loadApps turns
    // on and showApps turns off.
    swipeRefresh.setEnabled(false);
    swipeRefresh.setColorSchemeColors(ThemeUtils.getThemeColorOrDefault(R.attr.color_theme));
    swipeRefresh.setProgressBackgroundColorSchemeColor(ThemeUtils.getThemeColorOrDefault(R.attr.color_dialog_background));
    sortHelper = new InstallPermissionHelper(this);

    gradientScrollListener = new ScrollGradientListener(view.findViewById(R.id.gradient));
    recyclerView.addOnScrollListener(gradientScrollListener);
    gradientScrollListener.setEnabled(false);
    gradientScrollListener.setGradientVisible(true);

    // Told whether this is a search page, and bound to the adapter. onDestroyView detaches it.
    scrollFabHelper = new EmptyViewObserver((ViewGroup) view, filteredApps != null, true, adapter);

    EventBus.getDefault().register(this);
  }

  /**
   * Hands the position to the drag-select view to start a selection there, and locks the parent's
   * tabs as startSelection does.
   */
  public void scrollToPosition(int position) {
    recyclerView.updateSelection(true, position);
    updateParentSelectOff();
  }

  public InstallPermissionHelper getSortHelper() {
    return sortHelper;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    sortHelper.onActivityResult(requestCode, resultCode, data);
  }

  private void reloadApps() {
    loadApps(false);
  }

  /**
   * On a cache miss, the list is loaded asynchronously and cached by storeAndShow. On a hit, the
   * cached list is shown from a background thread, and with shimmer true (first resume only) a
   * fresh load also runs and replaces both the cache and the display.
   */
  private void loadApps(boolean shimmer) {
    if (swipeRefresh != null) {
      swipeRefresh.setRefreshing(true);
    }
    List<FileEntry2> apps = FileListCache.getInstance().getCategory(FileListCache.FileCategory.APK);
    if (apps == null) {
      MediaUtils.loadApkAsync((FileLoadListener<FileEntry2>) applist -> storeAndShow(applist));
    } else {
      MyApplication.getInstance().runInBackground(() -> processApps(apps, shimmer));
    }

  }

  private void storeAndShow(ArrayList<FileEntry2> apps) {
    FileListCache.getInstance().putCategory(FileListCache.FileCategory.APK, apps);
    sortAndShow(apps);
  }

  private void processApps(List<FileEntry2> apps, boolean shimmer) {
    sortAndShow(apps);
    // reload the list as well and refresh the cache
    if (shimmer) {
      MediaUtils.loadApkAsync((FileLoadListener<FileEntry2>) applist -> cacheAndShow(applist));
    }
  }

  private void cacheAndShow(ArrayList<FileEntry2> apkList) {
    FileListCache.getInstance().putCategory(FileListCache.FileCategory.APK, apkList);
    sortAndShow(apkList);
  }

  private void applySortToAdapter() {
    if (adapter != null) sortApps(adapter.getItems());
  }

  /**
   * Sorts in place. Type 1 sorts by name, 2 by date and 3 by size. Subtype 4 flips the flag: for
   * name it passes false, for date and size it passes true. Any other type leaves the order
   * unchanged.
   */
  private void sortApps(List<FileEntry2> apps) {
    final int sortType = SortUtils.getAppSort();
    final int sortSubType = SortUtils.getAppSubSort();
    switch (sortType) {
      case 1:
        SortUtils.sortEntriesByName(apps, sortSubType != 4);
        break;
      case 2:
        SortUtils.sortEntriesByDate(apps, sortSubType == 4);
        break;
      case 3:
        SortUtils.sortEntriesBySize(apps, sortSubType == 4);
        break;
    }
  }

  public void refreshSorted() {
    applySortToAdapter();
    if (adapter != null) adapter.notifyDataSetChanged();
  }

  public void refreshApps() {
    startSelection(null);
  }

  public void clearAndReload() {
    FileListCache.getInstance().removeCategory(FileListCache.FileCategory.APK);
    reloadApps();
  }

  /**
   * The sort runs on the calling thread, often a background one. Only showApps is posted to the
   * main thread, and a fragment that is no longer active shows nothing.
   */
  private void sortAndShow(List<FileEntry2> apps) {
    if (!isActive()) {
      return;
    }
    sortApps(apps);
    MyApplication.getInstance().runOnMainThread(() -> showApps(apps));
  }

  /**
   * The new contents are copied into the adapter's existing list when it has one, so the reference
   * that removeTargets and RENAME change stays the same. Finishing the action mode drops any
   * selection that may no longer match the new list.
   */
  private void showApps(List<FileEntry2> apps) {
    swipeRefresh.setRefreshing(false);
    List<FileEntry2> items = adapter.getItems();
    if (items == null) {
      adapter.setItems(apps);
    } else {
      items.clear();
      items.addAll(apps);
    }
    adapter.notifyDataSetChanged();
    if (actionMode != null) actionMode.finish();
    // A search page with a non-empty query is narrowed again, so a reload does not undo the user's
    // filter.
    if (hasFilter() && !TextUtils.isEmpty(getSearchQuery())) {
      filterApps(getSearchQuery());
    }
  }

  /**
   * Set by the EventBus subscribers below and used only in onResume, so sort and media changes
   * made elsewhere are applied when this page is shown again.
   */
  private boolean pendingSort, pendingMediaRefresh;

  @Override public void onResume() {
    super.onResume();
    if (loaded) {
      // A media refresh wins over a pending sort. A search page never reloads here and leaves
      // pendingMediaRefresh set, so a pending sort still runs on that page.
      if (pendingMediaRefresh && !hasFilter()) {
        clearAndReload();
        pendingMediaRefresh = false;
      } else if (pendingSort) {
        refreshSorted();
        pendingSort = false;
      }
    } else {
      // The first resume loads the list. Passing true shows any cached list at once and then
      // refreshes it from disk.
      loadApps(true);
      loaded = true;
    }
  }

  @Override public List<FileEntry2> getItems() {
    return selectedApps;
  }

  /**
   * Always false, so the host treats this selection as single-select.
   */
  @Override public boolean isMultiSelect() {
    return false;
  }

  @Override public FileEntry2 getFirstItem() {
    List<FileEntry2> apps = getItems();
    return apps != null && !apps.isEmpty() ? apps.get(0) : null;
  }

  @Override public void swapItems(FileEntry2 from, FileEntry2 to) {
    // do nothing
  }

  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  /**
   * Clearing the query restores the full filtered list on a search page; a non-search page keeps
   * its list.
   */
  @Override public void afterTextChanged(Editable s) {
    if (TextUtils.isEmpty(s)) {
      if (!hasFilter()) return;
      adapter.setItems(filteredApps);
      adapter.notifyDataSetChanged();
    } else {
      filterApps(s.toString());
    }
  }

  /**
   * Case-insensitive substring match on the name, so the query "cam" keeps "Camera.apk". Each call
   * builds a new list from filteredApps and never from the current adapter list.
   */
  private void filterApps(String query) {
    if (filteredApps == null) return;
    ArrayList<FileEntry2> apkList = new ArrayList<>();
    for (FileEntry2 a : filteredApps) {
      if (a.getName().toLowerCase().contains(query.toLowerCase())) {
        apkList.add(a);
      }
    }
    adapter.setItems(apkList);
    adapter.notifyDataSetChanged();
  }

  /**
   * Returns true, so a back press is used up, only while selection mode is on; otherwise the host
   * goes on with its own dismissal.
   */
  @Override public boolean canDismiss() {
    // ends selection mode if it is active
    if (isSelectionMode()) {
      endSelection();
      return true;
    }
    return false;
  }

  @Subscribe
  public void onSortApp(CategoryFilter filter) {
    // Only APP sort events count. The new order is applied on the next resume through
    // refreshSorted.
    if (filter.type == CategoryFilter.MediaType.APP) pendingSort = true;
  }

  @Subscribe
  public void onMediaFileChange(MediaFileChangedEvent event) {
    // Any media change marks the list stale. onResume on the normal tab drops the cache and
    // reloads.
    pendingMediaRefresh = true;
  }
}
