/*
 * Shows a list of large files in a RecyclerView and lets the user select, search and refresh them.
 * Data comes from the LARGE category of FileListCache or from MediaUtils.loadLargeFilesAsync into
 * cacheItems, then reaches LargeFileAdapter through showItems or applyLoadedItems. The same class
 * doubles as a search screen: openSelectedFragment creates a second instance whose sourceItems is
 * the adapter's current list, and typed text filters that list by name. Selected entries live in
 * items, and SortedActivity is kept in step through enterSelectionMode, updateSelectedCount and
 * exitSelectionMode. EventBus FileOperation and MediaFileChangedEvent events drive removal and
 * reload.
 */
package unnamed;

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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.utils.InstallPermissionHelper;
import filemanger.manager.iostudio.manager.utils.MediaUtils;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;
import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.EmptyViewObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LargeFileFragment extends BaseTitledFragment implements ItemSelector, Dismissible, TextChangeListener {

    /**
     * True from selectItem until clearSelection; canDismiss checks it to decide whether to consume
     * a dismiss.
     */
    protected boolean inSelectMode;
    /**
     * Selected entries. It is created in onCreateView, so selection methods rely on the view
     * having been created.
     */
    protected List<FileEntry2> items;
    /**
     * Non-null only in a search instance made by openSelectedFragment; it is the list filterItems
     * searches and DELETE events prune.
     */
    protected List<FileEntry2> sourceItems;

    /**
     * Set by onMediaFileChange and consumed in onResume, so the reload waits until the fragment
     * resumes.
     */
    private boolean needsRefresh;
    private DragSelectView dragSelectView;
    private SwipeRefreshLayout swipeRefresh;
    private ScrollGradientListener gradientListener;
    private LargeFileAdapter adapter;
    private ActionMode actionMode;
    private EmptyViewObserver contentHelper;
    private InstallPermissionHelper helper;

    protected void setSourceItems(List<FileEntry2> sourceItems) {
        this.sourceItems = sourceItems;
    }

    public List<FileEntry2> getItems2() {
        return items;
    }

    public boolean isInSelectMode() {
        return inSelectMode;
    }

    /**
     * A null argument, as from enterSelectionMode, enters select mode without selecting anything.
     * A non-null entry is appended even if already present, so a repeat raises the count.
     */
    public void selectItem(FileEntry2 fileEntry) {
        inSelectMode = true;
        if (fileEntry != null) {
            items.add(fileEntry);
        }
        adapter.notifyDataSetChanged();
        notifyActivitySelection();
        startActionMode();
        updateSelectionCount(items.size());
    }

    /**
     * Does nothing outside SortedActivity. Inside it, select_all toggles the whole visible list
     * and closing the mode clears the selection.
     */
    public void startActionMode() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof SortedActivity)) {
            return;
        }
        actionMode = ((SortedActivity) activity).startSelectionActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.select_all, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells ActionMode the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.select_all) {
                    toggleSelectAll();
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Cleared first so a later finishActionMode does not try to finish this ended
                // mode.
                LargeFileFragment.this.actionMode = null;
                clearSelection();
            }
        });
    }

    public void updateSelectionCount(int count) {
        if (actionMode != null) {
            actionMode.setTitle(getString(R.string._selected, count));
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).updateSelectedCount(count);
        }
    }

    /**
     * If every visible adapter entry is already selected, the selection is emptied; otherwise it
     * is replaced by the visible list. For example, 3 of 5 shown selected becomes all 5, and 5 of
     * 5 becomes 0. Selected entries that are not visible are dropped either way.
     */
    public void toggleSelectAll() {
        List<FileEntry2> items = adapter.getItems();
        if (this.items.containsAll(items)) {
            this.items.clear();
        } else {
            this.items.clear();
            this.items.addAll(items);
        }
        adapter.notifyDataSetChanged();
        updateSelectionCount(this.items.size());
    }

    /**
     * Does not finish actionMode itself; finishActionMode does that, and onDestroyActionMode then
     * calls back here.
     */
    public void clearSelection() {
        inSelectMode = false;
        items.clear();
        adapter.notifyDataSetChanged();
        restoreActivityState();
    }

    public void notifyActivitySelection() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).enterSelectionMode("LargeFileFragment");
        }
    }

    public void restoreActivityState() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).exitSelectionMode();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing first replaces any items already in the menu with sort_item_menu.
        menu.clear();
        inflater.inflate(R.menu.sort_item_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.search) {
            openSelectedFragment();
        } else if (item.getItemId() == R.id.select) {
            enterSelectionMode();
        } else if (item.getItemId() == R.id.refresh) {
            refreshAll();
        }
        // The superclass call runs for every item, including the three handled above.
        return super.onOptionsItemSelected(item);
    }

    protected void enterSelectionMode() {
        selectItem(null);
    }

    protected void refreshAll() {
        clearCache();
        refreshSilently();
    }

    protected void clearCache() {
        FileListCache.getInstance().removeCategory(FileListCache.FileCategory.LARGE);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        menu.findItem(R.id.sort).setVisible(false);
    }

    /**
     * Opens a search instance only inside SortedActivity and only when the adapter has entries.
     * The new fragment receives the adapter's list as sourceItems, and then the activity is
     * switched to search mode.
     */
    protected void openSelectedFragment() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof SortedActivity)) {
            return;
        }
        LargeFileFragment fragment = new LargeFileFragment();
        if (adapter.getItems() == null || adapter.getItems().size() == 0) {
            return;
        }
        fragment.setSourceItems(adapter.getItems());
        ((SortedActivity) activity).showFragment(fragment);
        ((SortedActivity) activity).setSearchMode(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            SortedActivity activity1 = (SortedActivity) activity;
            activity1.addDismissible(this);
            activity1.setTextChangeListener(this);
        }
        items = new ArrayList<>();
        helper = new InstallPermissionHelper(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public InstallPermissionHelper getHelper() {
        return helper;
    }

    @Override
    protected String getTitle2() {
        return getString(R.string.large_file);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.large_file_layout;
    }

    @Override
    protected void onViewInflated(View view) {
        ((TextView) view.findViewById(R.id.hint)).setText(getString(R.string.large_hint, 50));
        dragSelectView = view.findViewById(R.id.recyclerview);
        dragSelectView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new LargeFileAdapter(this);
        dragSelectView.setAdapter(adapter);
        gradientListener = new ScrollGradientListener(view.findViewById(R.id.gradient));
        dragSelectView.addOnScrollListener(gradientListener);
        dragSelectView.setOnDragSelectListener(new DragSelectView.OnDragSelectListener() {
            @Override
            public void onSelectionActivated(boolean activated) {

            }

            @Override
            public void onItemDragged(View view, int position) {
                if (view == null) {
                    return;
                }
                // Rows carry their CheckBox as a view tag under the checkbox id. Dragging over a
                // row toggles that box, and any other tag is ignored.
                Object cb = view.getTag(com.obrobex.rate.R.id.checkbox);
                if (cb instanceof CheckBox) {
                    ((CheckBox) cb).toggle();
                }
            }
        });
        swipeRefresh = view.findViewById(R.id.refresh);
        // The pull gesture is disabled, so the spinner only appears when loadData sets it.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setColorSchemeColors(ThemeUtils.getThemeColorOrDefault(R.attr.color_theme));
        swipeRefresh.setProgressBackgroundColorSchemeColor(ThemeUtils.getThemeColorOrDefault(R.attr.color_dialog_background));
        // The first load passes true, so a rescan follows even when cached data is shown.
        loadData((true));
        // Paired with the unregister call in onDestroyView.
        EventBus.getDefault().register(this);
        // The observer is passed sourceItems != null, telling it whether this is a search
        // instance.
        contentHelper = new EmptyViewObserver(view.findViewById(com.obrobex.rate.R.id.content), sourceItems != null, true, adapter);
    }

    public void selectPosition(int position) {
        dragSelectView.updateSelection(true, position);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logPage("LargeFiles");
        // Search instances skip the deferred reload because they show a fixed sourceItems list.
        if (needsRefresh && !hasSourceItems()) {
            refreshAll();
            needsRefresh = false;
        }
    }

    protected boolean hasSourceItems() {
        return sourceItems != null;
    }

    protected String getSearchQuery() {
        if (getActivity() instanceof SortedActivity) {
            return ((SortedActivity) getActivity()).getSearchQuery();
        }
        return null;
    }

    /**
     * Drops every entry whose getPath equals a removed entry's absolute path, first from the
     * selection and then from the adapter list, and updates the count in between. Matches are
     * collected first because removing inside a for-each loop over an ArrayList throws
     * ConcurrentModificationException. For example, removing /a/x.mp4 from the selection [x.mp4,
     * y.mp4] leaves [y.mp4] and a count of 1.
     */
    private void removeItems(List<FileEntry2> removedItems) {
        List<FileEntry2> adapterItems = adapter.getItems();
        if (adapterItems != null) {
            List<FileEntry2> removed = new ArrayList<>();
            List<FileEntry2> items = getItems2();
            if (items != null) {
                for (FileEntry2 entry : items) {
                    for (FileEntry2 removedItem : removedItems) {
                        if (TextUtils.equals(removedItem.getAbsolutePath(), entry.getPath())) {
                            removed.add(entry);
                        }
                    }
                }
            }
            items.removeAll(removed);
            updateSelectionCount(items.size());
            removed.clear();
            for (FileEntry2 entry : adapterItems) {
                for (FileEntry2 removedItem : removedItems) {
                    if (TextUtils.equals(removedItem.getAbsolutePath(), entry.getPath())) {
                        removed.add(entry);
                    }
                }
            }
            adapterItems.removeAll(removed);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * ThreadMode.MAIN makes EventBus deliver this on the main thread. PARTIAL_SUCCESS removes only
     * the listed targets. MOVE reloads from the cache and scans only if the cache is empty. DELETE
     * closes the action mode first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveRefreshEvent(FileOperation refreshEvent) {
        if (refreshEvent.operation == FileOperation.OperationType.PARTIAL_SUCCESS) {
            if (refreshEvent.targets != null) {
                removeItems(refreshEvent.targets);
            }
        } else if (refreshEvent.operation == FileOperation.OperationType.MOVE) {
            refreshSilently();
        } else if (refreshEvent.operation == FileOperation.OperationType.DELETE) {
            finishActionMode();
            ArrayList<FileEntry2> targets = new ArrayList<>(refreshEvent.targets);
            // The main instance clears the cache and rescans. A search instance instead prunes its
            // own sourceItems by absolute path and reapplies the current query.
            if (sourceItems == null) {
                refreshAll();
            } else {
                if (targets.size() == 0) {
                    return;
                }
                // Iterator.remove drops entries during traversal without a
                // ConcurrentModificationException.
                Iterator<FileEntry2> itr = sourceItems.iterator();
                while (itr.hasNext()) {
                    FileEntry2 src = itr.next();
                    for (FileEntry2 target : targets) {
                        if (target.getAbsolutePath().equals(src.getAbsolutePath())) {
                            itr.remove();
                        }
                    }
                }
                adapter.setItems(sourceItems);
                adapter.notifyDataSetChanged();
                filterItems(getSearchQuery());
            }
        }
    }

    protected void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Undoes the registrations from onCreateView and onViewInflated so the activity and EventBus
     * stop calling into this fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            SortedActivity activity1 = (SortedActivity) activity;
            activity1.removeDismissible(this);
            activity1.setTextChangeListener(null);
        }
        if (dragSelectView != null) {
            dragSelectView.removeOnScrollListener(gradientListener);
        }
        EventBus.getDefault().unregister(this);
        if (contentHelper != null) {
            contentHelper.detach();
        }
    }

    protected void refreshSilently() {
        loadData(false);
    }

    /**
     * With no cached LARGE list it only scans. With a cached list it shows that list first and
     * scans afterwards only if forceRefresh is true. refreshAll clears the cache, so its false
     * argument still leads to a scan.
     */
    protected void loadData(boolean forceRefresh) {
        swipeRefresh.setRefreshing(true);
        List cached = FileListCache.getInstance().getCategory(FileListCache.FileCategory.LARGE);
        if (cached == null) {
            loadLargeFiles();
        } else {
            MyApplication.getInstance().runInBackground(() -> loadItems(cached, forceRefresh));
        }
    }

    /**
     * Called through runInBackground. showItems is posted through runOnMainThread before the
     * optional scan starts.
     */
    private void loadItems(List cached, boolean refresh) {
        MyApplication.getInstance().runOnMainThread(() -> showItems(cached));
        if (refresh) {
            loadLargeFiles();
        }
    }

    private void showItems(List cached) {
        swipeRefresh.setRefreshing(false);
        adapter.setItems(cached);
        adapter.notifyDataSetChanged();
        // filterItems searches sourceItems, so in this case the adapter ends up showing matches
        // from sourceItems rather than the loaded list.
        if (hasSourceItems() && !TextUtils.isEmpty(getSearchQuery())) {
            filterItems(getSearchQuery());
        }
    }

    private void loadLargeFiles() {
        MediaUtils.loadLargeFilesAsync(this::cacheItems);
    }

    /**
     * Callback for loadLargeFilesAsync. If isStoragePermissionGranted returns false the result is
     * neither cached nor shown. Otherwise it is cached, and posted to the adapter only once
     * onViewInflated has created the adapter.
     */
    private void cacheItems(ArrayList apps) {
        if (!isStoragePermissionGranted()) {
            return;
        }
        FileListCache.getInstance().putCategory(FileListCache.FileCategory.LARGE, apps);
        if (adapter != null) {
            MyApplication.getInstance().runOnMainThread(() -> applyLoadedItems(apps));
        }
    }

    private void applyLoadedItems(ArrayList apps) {
        swipeRefresh.setRefreshing(false);
        adapter.setItems(apps);
        adapter.notifyDataSetChanged();
        if (hasSourceItems() && !TextUtils.isEmpty(getSearchQuery())) {
            filterItems(getSearchQuery());
        }
    }

    /**
     * Returns true only when it has just left select mode, consuming that dismiss.
     */
    @Override
    public boolean canDismiss() {
        if (isInSelectMode()) {
            clearSelection();
            return true;
        }
        return false;
    }

    @Override
    public List<FileEntry2> getItems() {
        return items;
    }

    /**
     * Clears any selection each time it is asked, and always reports false.
     */
    @Override
    public boolean isMultiSelect() {
        clearSelection();
        return false;
    }

    @Override
    public void swapItems(FileEntry2 first, FileEntry2 second) {

    }

    /**
     * First selected entry, or null when the selection is null or empty.
     */
    @Override
    public FileEntry2 getFirstItem() {
        List<FileEntry2> items = getItems();
        return items == null || items.isEmpty() ? null : items.get(0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty query hands sourceItems to the adapter as is, restoring the unfiltered list.
        if (TextUtils.isEmpty(s)) {
            adapter.setItems(sourceItems);
            adapter.notifyDataSetChanged();
        } else {
            String query = s.toString();
            filterItems(query);
        }
    }

    /**
     * Case-insensitive substring match on entry names; for example, the query MP4 keeps clip.mp4
     * and MP4_notes.txt. Returns without change when sourceItems is null, as in the main instance.
     */
    protected void filterItems(String query) {
        if (sourceItems == null) {
            return;
        }
        ArrayList<FileEntry2> filters = new ArrayList<>();
        for (FileEntry2 entry : sourceItems) {
            String name = entry.getName().toLowerCase();
            if (name.contains(query.toLowerCase())) {
                filters.add(entry);
            }
        }
        adapter.setItems(filters);
        adapter.notifyDataSetChanged();
    }

    /**
     * Without a threadMode, EventBus calls this on the posting thread; it only flags a reload for
     * the next onResume.
     */
    @Subscribe
    public void onMediaFileChange(MediaFileChangedEvent event) {
        needsRefresh = true;
    }

}
