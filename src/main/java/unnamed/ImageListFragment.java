/*
 * Shows images in a grid under date headers. It works in one of two modes: the whole image library
 * when the parent is an ImageTabFragment, backed by FileListCache, or one folder, given through
 * setDataList or the "mediaPath" argument. Every list goes through displayList, which groups and
 * sorts on a background thread and then posts a flat mix of Long date keys and FileEntry rows to
 * the adapter on the main thread. Selection mode keeps selectedItems, an action mode, the hosting
 * SortedActivity and the parent tab in step. EventBus file operations, onResume checks, a
 * ContentObserver and search text decide when the shown list is edited, refiltered or reloaded,
 * and the listeners registered in onViewInflated are removed in onDestroyView.
 */
package unnamed;

import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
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

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.utils.CommonUtils;
import filemanger.manager.iostudio.manager.utils.MediaUtils;
import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.EmptyViewObserver;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImageListFragment extends BaseRecyclerFragment implements ItemSelector, Dismissible, TextChangeListener {
    /**
     * Unsorted source list for folder mode. When it is null and the parent is an ImageTabFragment,
     * getSearchSource uses the cached library list instead. It is written to the instance state
     * only when it holds 1 to 499 entries.
     */
    private List<FileEntry> items;

    /**
     * Created once in createAdapter. Its item list mixes Long date keys, which are header rows,
     * with FileEntry rows, so most code here filters by type before use.
     */
    private ImageListAdapter adapter;
    /**
     * Set only when the activity is a SortedActivity. It is cleared in onDestroyActionMode, so a
     * null value means no action mode is showing.
     */
    private ActionMode actionMode;
    private List<FileEntry> selectedItems;
    private boolean selectionMode;
    /**
     * False until the first onResume has either shown a list or started the initial load. Later
     * resumes only check whether the list is stale.
     */
    private boolean initialized;
    /**
     * Raised by the staleness check in onResume or by the media observer, and consumed and reset
     * on the next onResume.
     */
    private boolean pendingReload;
    /**
     * Time of the last folder scan. onResume compares it with the folder's last-modified time.
     */
    private long lastLoadTime;

    private EmptyViewObserver selectionHelper;
    private ContentObserver mediaObserver;
    private String mediaPath;

    /**
     * Enters selection mode with an empty selection.
     */
    public void startSelection() {
        startSelectionWith(null);
    }

    /**
     * In library mode the cache entry is dropped so that loadInitialData has to query the media
     * store again. In folder mode the folder of the first item is rescanned off the main thread.
     * Nothing happens when the list is null or empty, or while the activity reports it is loading.
     */
    public void reloadData() {
        Fragment parent = getParentFragment();
        if (parent instanceof ImageTabFragment) {
            // drop the cached image list and load it again
            FileListCache.getInstance().removeMedia(FileListCache.MediaType.IMAGE);
            loadInitialData();
        } else {
            if (items != null && items.size() > 0 && !isActivityLoading()) {
                setRefreshing(true);
                MyApplication.getInstance().runInBackground(this::loadFilesInBackground);
            }
        }
    }

    /**
     * Runs on a background thread. The folder comes from the first item's parent, so this relies
     * on reloadData having checked that items is not empty. The new list is handed back to the
     * main thread for display.
     */
    private void loadFilesInBackground() {
        items = MediaUtils.listImagesInDirectory(items.get(0).source.getParentFile().getFile());
        MyApplication.getInstance().runOnMainThread(this::onFilesLoaded);
    }

    /**
     * Stamps lastLoadTime so that a later onResume can tell whether the folder changed after this
     * scan.
     */
    private void onFilesLoaded() {
        setRefreshing(false);
        displayList(items);
        lastLoadTime = System.currentTimeMillis();
    }

    public List<FileEntry> getSelectedItems() {
        return selectedItems;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Undoes startSelectionWith: it empties the selection, redraws the checkboxes, lets the parent
     * tab slide again and tells the activity to leave selection mode. It is also reached through
     * onDestroyActionMode when the action mode closes.
     */
    public void exitSelectionMode() {
        selectionMode = false;
        if (selectedItems != null) {
            selectedItems.clear();
        }
        adapter.notifyDataSetChanged();
        notifyParentSelectionCleared();
        refreshActivityMenu();
    }

    /**
     * selectedItems is created before the adapter redraws and before updateSelectionCount reads
     * its size. firstItem, when not null, becomes the first entry in the selection list.
     */
    public void startSelectionWith(FileEntry firstItem) {
        selectionMode = true;
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }
        if (firstItem != null) {
            selectedItems.add(firstItem);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        registerWithActivity();
        notifyParentSelectionChanged();
        // The title can be set only once the action mode exists, so updateSelectionCount comes
        // after startActionMode.
        startActionMode();
        updateSelectionCount(selectedItems.size());
    }

    /**
     * Only a SortedActivity can host the action mode. Under any other activity, actionMode stays
     * null and title updates are skipped.
     */
    private void startActionMode() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            actionMode = ((SortedActivity) activity).startSelectionActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.select_all, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the framework that the menu was not changed.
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
                    // Cleared before exitSelectionMode, so finishActionMode will not call finish
                    // on a mode that is already destroyed.
                    actionMode = null;
                    exitSelectionMode();
                }
            });
        }
    }

    /**
     * Works as a toggle. If every shown image is already selected, the selection is emptied;
     * otherwise it becomes exactly the shown images. Example: with 10 images shown, 10 selected
     * becomes 0, and 3 selected becomes 10. With no images shown, containsAll of an empty list is
     * true, so the selection is cleared.
     */
    private void selectAll() {
        List<FileEntry> dataItems = getDataItems();
        if (selectedItems.containsAll(dataItems)) {
            selectedItems.clear();
        } else {
            selectedItems.clear();
            selectedItems.addAll(dataItems);
        }
        adapter.notifyDataSetChanged();
        updateSelectionCount(selectedItems.size());
    }

    private boolean isActivityLoading() {
        if (getActivity() instanceof SortedActivity) {
            SortedActivity activity = (SortedActivity) getActivity();
            return activity.isLoading();
        }
        return false;
    }

    /**
     * Reduces the adapter's mixed list to FileEntry rows and drops the Long date headers. Returns
     * an empty list when the adapter has no data.
     */
    private List<FileEntry> getDataItems() {
        List<FileEntry> result = new ArrayList<>();
        List<Object> data = adapter.getItems();
        if (data != null) {
            for (Object obj : data) {
                if (obj instanceof FileEntry) {
                    result.add((FileEntry) obj);
                }
            }
        }
        return result;
    }

    /**
     * Puts the count into the action mode title through the _selected string and also passes it to
     * a SortedActivity.
     */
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
     * Identifies this fragment to the activity by a fixed string.
     */
    private void registerWithActivity() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).enterSelectionMode("ImageListFragment");
        }
    }

    private void refreshActivityMenu() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).exitSelectionMode();
        }
    }

    private void notifyParentSelectionCleared() {
        Fragment parent = getParentFragment();
        if (parent instanceof ImageTabFragment) {
            ((ImageTabFragment) parent).enableSlide();
        }
    }

    /**
     * Calls disableSlide on a parent ImageTabFragment. Under any other parent it has no effect.
     */
    private void notifyParentSelectionChanged() {
        Fragment parent = getParentFragment();
        if (parent instanceof ImageTabFragment) {
            ((ImageTabFragment) parent).disableSlide();
        }
    }

    /**
     * Takes effect for display only when called before the first onResume, which then shows this
     * list directly instead of calling loadInitialData.
     */
    public void setDataList(List<FileEntry> items) {
        this.items = items;
    }

    @Override
    protected void onViewInflated(View view) {
        super.onViewInflated(view);
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            SortedActivity sortedActivity = (SortedActivity) activity;
            sortedActivity.addDismissible((Dismissible) this);
            sortedActivity.setTextChangeListener((TextChangeListener) this);
        }
        EventBus.getDefault().register(this);
        // The second argument is true only when a list was given and the activity reports it is
        // loading.
        selectionHelper = new EmptyViewObserver((ViewGroup) view, items != null && isActivityLoading(), true, adapter);
        scrollHeaderListener.setGradientVisible(false);
        scrollHeaderListener.setEnabled(true);
        // While the user drags across the grid, each touched cell's checkbox, stored as a view
        // tag, is toggled. Views without that tag are ignored.
        recyclerView.setOnDragSelectListener(new DragSelectView.OnDragSelectListener() {
            @Override
            public void onSelectionActivated(boolean activated) {
            }

            @Override
            public void onItemDragged(View view, int position) {
                if (view == null) {
                    return;
                }
                Object tag = view.getTag(com.obrobex.rate.R.id.checkbox);
                if (tag instanceof CheckBox) {
                    ((CheckBox) tag).toggle();
                }
            }
        });
        Bundle arguments = getArguments();
        if (arguments != null) {
            mediaPath = arguments.getString("mediaPath");
        }
        // With a null Handler the callback is not posted to the main thread, so it only sets a
        // flag that onResume reads later.
        mediaObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Acts only when no folder list is held. The actual reload waits for the next
                // onResume.
                if (items == null) {
                    pendingReload = true;
                }
            }

            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }
        };
        // notifyForDescendants is true, so changes under any URI below the images URI are
        // reported.
        MyApplication.getInstance().getContentResolver().registerContentObserver(
                MediaUtils.getImagesUri(), true, mediaObserver);
    }

    /**
     * Marks the row at position through the drag-select view and stops the parent tab from
     * sliding.
     */
    public void setItemChecked(int position) {
        recyclerView.updateSelection(true, position);
        notifyParentSelectionChanged();
    }

    /**
     * Handles partly successful operations. Every entry whose path equals an affected file's
     * absolute path is removed from both the selection and the shown list, and the count is
     * refreshed. The work is done on a copy of the FileEntry rows, and displayList rebuilds the
     * date headers. Nothing happens when the adapter list is null or empty.
     */
    private void removeFilesFromList(List<FileEntry2> filesToRemove) {
        List<FileEntry> currentItems = null;
        List<Object> allItems = adapter.getItems();
        if (allItems != null && !allItems.isEmpty()) {
            currentItems = new ArrayList<>();
            for (Object obj : allItems) {
                if (obj instanceof FileEntry) {
                    currentItems.add((FileEntry) obj);
                }
            }
        }
        if (currentItems != null) {
            List<FileEntry> toRemove = new ArrayList<>();
            List<FileEntry> selected = getSelectedItems();
            if (selected != null) {
                for (FileEntry selectedItem : selected) {
                    for (FileEntry2 removed : filesToRemove) {
                        if (TextUtils.equals(removed.getAbsolutePath(), selectedItem.getPath())) {
                            toRemove.add(selectedItem);
                        }
                    }
                }
            }
            selected.removeAll(toRemove);
            updateSelectionCount(selected.size());
            toRemove.clear();
            for (FileEntry item : currentItems) {
                for (FileEntry2 removed : filesToRemove) {
                    if (TextUtils.equals(removed.getAbsolutePath(), item.getPath())) {
                        toRemove.add(item);
                    }
                }
            }
            currentItems.removeAll(toRemove);
            displayList(currentItems);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveRefreshSignal(FileOperation operation) {
        List<Object> currentItems;
        List<FileEntry> newItems;
        switch (operation.operation) {
            case COPY:
            case MOVE:
                reloadData();
                finishActionMode();
                break;
            // Removal is applied both to the shown copy and, through removeDeletedFromSource, to
            // the search source, so clearing a query or searching again does not bring deleted
            // images back.
            case DELETE:
                currentItems = adapter.getItems();
                if (currentItems != null) {
                    currentItems = new ArrayList<>(currentItems);
                    // drop the deleted entries and the date headers; headers are rebuilt on display
                    List<Object> toRemove = new ArrayList<>();
                    for (Object item : currentItems) {
                        if (!(item instanceof FileEntry)) {
                            toRemove.add(item);
                            continue;
                        }
                        for (FileEntry2 deleted : operation.targets) {
                            if (((FileEntry) item).getPath().equals(deleted.getAbsolutePath())) {
                                toRemove.add(item);
                            }
                        }
                    }
                    // This edits a copy; the adapter's list is replaced when the rebuilt list is posted.
                    currentItems.removeAll(toRemove);
                    newItems = new ArrayList<>();
                    for (Object obj : currentItems) {
                        // Every remaining row is a FileEntry, because all other rows were
                        // collected into toRemove above.
                        newItems.add((FileEntry) obj);
                    }
                    displayList(newItems);
                }
                removeDeletedFromSource(operation.targets);
                finishActionMode();
                break;
            case PARTIAL_SUCCESS:
                if (operation.targets != null) {
                    removeFilesFromList(operation.targets);
                }
                break;
            case RENAME:
                currentItems = adapter.getItems();
                // For RENAME, targets holds the old file at index 0 and the new file at index 1.
                FileEntry2 oldFile = operation.targets.get(0);
                FileEntry2 newFile = operation.targets.get(1);
                if (newFile.isFile()) {
                    // find the renamed entry by its old path and replace it in place
                    int index = -1;
                    for (Object item : currentItems) {
                        if (item instanceof FileEntry && ((FileEntry) item).getPath().equals(oldFile.getAbsolutePath())) {
                            index = currentItems.indexOf(item);
                            break;
                        }
                    }
                    // The renamed file keeps its row position and date group. Only that row is
                    // redrawn, and the parent tab receives the updated list.
                    if (index >= 0) {
                        FileEntry newEntry = new FileEntry(newFile);
                        currentItems.set(index, newEntry);
                        adapter.notifyItemChanged(index);
                        notifyParentSelection();
                    }
                } else {
                    // not a plain file, reload everything
                    reloadData();
                }
                break;
        }
    }

    /**
     * Passes the parent tab the current FileEntry rows in display order, without date headers.
     * Only an ImageTabFragment parent with a non-null adapter list is updated.
     */
    private void notifyParentSelection() {
        if (adapter.getItems() != null && getParentFragment() instanceof ImageTabFragment) {
            List<FileEntry> result = new ArrayList<>();
            for (Object obj : adapter.getItems()) {
                if (obj instanceof FileEntry) {
                    result.add((FileEntry) obj);
                }
            }
            ((ImageTabFragment) getParentFragment()).setItems(result);
        }
    }

    /**
     * In library mode with no folder list, the cached full image list is the source. Otherwise it
     * is items, which may be null.
     */
    private List<FileEntry> getSearchSource() {
        if (items == null && getParentFragment() instanceof ImageTabFragment) {
            return FileListCache.getInstance().getMedia(FileListCache.MediaType.IMAGE);
        }
        return items;
    }

    /**
     * Rebuilds the source without the deleted paths and stores the result where the source came
     * from: items in folder mode, the cache otherwise. Example: a source of 5 entries with 2
     * matching deleted paths leaves 3. A null source is left alone.
     */
    private void removeDeletedFromSource(List<FileEntry2> deletedFiles) {
        List<FileEntry> source = getSearchSource();
        if (source == null) return;
        ArrayList<FileEntry> remaining = new ArrayList<>();
        for (FileEntry entry : source) {
            boolean deleted = false;
            for (FileEntry2 file : deletedFiles) {
                if (entry.getPath().equals(file.getAbsolutePath())) deleted = true;
            }
            if (!deleted) remaining.add(entry);
        }
        if (items != null) {
            items = remaining;
        } else {
            FileListCache.getInstance().putMedia(FileListCache.MediaType.IMAGE, remaining);
        }
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            SortedActivity sortedActivity = (SortedActivity) activity;
            sortedActivity.removeDismissible((Dismissible) this);
            sortedActivity.setTextChangeListener((TextChangeListener) null);
        }
        EventBus.getDefault().unregister(this);
        if (selectionHelper != null) {
            selectionHelper.detach();
        }
        if (mediaObserver != null) {
            MyApplication.getInstance().getContentResolver().unregisterContentObserver(mediaObserver);
            mediaObserver = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selectedItems = new ArrayList<>();
        if (savedInstanceState != null) {
            items = (List<FileEntry>) savedInstanceState.getSerializable("key_data_list");
            String title = savedInstanceState.getString("key_current_title");
            if (!TextUtils.isEmpty(title) && getActivity() instanceof SortedActivity) {
                getActivity().setTitle(title);
                ((SortedActivity) getActivity()).setCurrentFragment((Fragment) this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only lists of 1 to 499 entries are saved. For larger or empty lists nothing is stored
        // under key_data_list, so the restored fragment starts with no list.
        if (items != null && items.size() > 0 && items.size() < 500) {
            outState.putSerializable("key_data_list", (Serializable) items);
        }
        if (getActivity() instanceof SortedActivity) {
            outState.putString("key_current_title", getActivity().getTitle().toString());
        }
    }

    /**
     * In library mode the cache is read; on a miss the media store is queried asynchronously and
     * the result is cached by saveAndShow. In folder mode mediaPath is scanned in the background.
     * Refreshing is switched on first and turned off by updateAdapterData or onMediaPathLoaded.
     */
    private void loadInitialData() {
        setRefreshing(true);
        Fragment parent = getParentFragment();
        if (parent instanceof ImageTabFragment) {
            List<FileEntry> cached = FileListCache.getInstance().getMedia(FileListCache.MediaType.IMAGE);
            if (cached == null) {
                MediaUtils.loadImagesAsync(this::saveAndShow);
            } else {
                // Even a cached list is handed to a background task, and displayList then
                // schedules the grouping as a further background task.
                MyApplication.getInstance().runInBackground(() -> showList(cached));
            }
        } else if (!TextUtils.isEmpty(mediaPath)) {
            MyApplication.getInstance().runInBackground(this::loadFromMediaPath);
        }
    }

    private void saveAndShow(ArrayList<FileEntry> images) {
        FileListCache.getInstance().putMedia(FileListCache.MediaType.IMAGE, images);
        displayList(images);
    }

    private void showList(List<FileEntry> images) {
        displayList(images);
    }

    /**
     * Runs on a background thread and replaces items with the scan of mediaPath before switching
     * back to the main thread.
     */
    private void loadFromMediaPath() {
        items = MediaUtils.listImagesInDirectory(new File(mediaPath));
        MyApplication.getInstance().runOnMainThread(this::onMediaPathLoaded);
    }

    /**
     * Stamps lastLoadTime like onFilesLoaded, so onResume checks staleness against this scan.
     */
    private void onMediaPathLoaded() {
        setRefreshing(false);
        displayList(items);
        lastLoadTime = System.currentTimeMillis();
    }

    /**
     * Groups entries by the value CommonUtils.getStartOfDay returns for each entry's
     * getLastModified(); entries with equal keys share one list. Returns null for a null input
     * list.
     */
    private Map<Long, List<FileEntry>> groupByDate(List<FileEntry> items) {
        if (items != null) {
            HashMap<Long, List<FileEntry>> groups = new HashMap<>();
            for (FileEntry entry : items) {
                Long dateKey = CommonUtils.getStartOfDay(entry.getLastModified());
                if (groups.containsKey(dateKey)) {
                    groups.get(dateKey).add(entry);
                } else {
                    List<FileEntry> group = new ArrayList<>();
                    group.add(entry);
                    groups.put(dateKey, group);
                }
            }
            return groups;
        }
        return null;
    }

    /**
     * Every display path ends here. Grouping and sorting run off the main thread, and the adapter
     * is touched only on the main thread.
     */
    private void displayList(List<FileEntry> items) {
        MyApplication.getInstance().runInBackground(() -> sortAndDisplay(items));
    }

    // builds the adapter list: each date key (newest first) followed by its entries
    private void sortAndDisplay(List<FileEntry> items) {
        Map<Long, List<FileEntry>> groups = groupByDate(items);
        ArrayList<Map.Entry<Long, List<FileEntry>>> entries = new ArrayList<>(groups.entrySet());
        Collections.sort(entries, (left, right) -> compareGroupsDesc(left, right));
        ArrayList<Object> output = new ArrayList<>();
        for (Map.Entry<Long, List<FileEntry>> entry : entries) {
            // The Long key becomes a header row, which the span lookup stretches across the whole
            // row. Example: two days give [laterKey, its images..., earlierKey, its images...].
            output.add(entry.getKey());
            List<FileEntry> sorted = entry.getValue();
            // Sorts each group in place. The group lists are new lists built by groupByDate, so
            // the order of the caller's list is not changed.
            MediaUtils.sortMediaItems(sorted, true);
            output.addAll(sorted);
        }
        // If the view was destroyed during the background work, the result is dropped instead of
        // being posted to the adapter.
        if (!isViewAlive()) return;
        MyApplication.getInstance().runOnMainThread(() -> updateAdapterData(output));
    }

    /**
     * Larger keys come first. Keys 200 and 100 compare as -1, which puts 200 before 100. A null
     * entry sorts after any non-null one.
     */
    private static int compareGroupsDesc(Map.Entry<Long, List<FileEntry>> left, Map.Entry<Long, List<FileEntry>> right) {
        if (left == null) return 1;
        if (right == null) return -1;
        if (left == right) {
            return 0;
        }
        if (left.getKey() < right.getKey()) {
            return 1;
        }
        if (left.getKey() > right.getKey()) {
            return -1;
        }
        return 0;
    }

    /**
     * Main thread only. Swaps the adapter's list, redraws the grid and then passes the new
     * FileEntry rows to a parent tab.
     */
    private void updateAdapterData(ArrayList<Object> items) {
        setRefreshing(false);
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        notifyParentSelection();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!initialized) {
            if (items != null) {
                displayList(items);
                lastLoadTime = System.currentTimeMillis();
            } else {
                loadInitialData();
            }
            initialized = true;
            return;
        }
        if (items != null && !isActivityLoading() && items.size() > 0) {
            FileEntry2 directory = items.get(0).source.getParentFile();
            if (directory.getLastModified() > lastLoadTime) {
                pendingReload = true;
            }
        }
        if (pendingReload) {
            reloadData();
            // Reset after reloadData, so one change causes one reload.
            pendingReload = false;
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

    /**
     * Maps the selected entries to their source files in selection order. Returns null only while
     * selectedItems has not been created.
     */
    public List<FileEntry2> collectSelectedFiles() {
        if (selectedItems != null) {
            List<FileEntry2> result = new ArrayList<>();
            for (FileEntry item : selectedItems) {
                result.add(item.source);
            }
            return result;
        }
        return null;
    }

    @Override
    public List<FileEntry2> getItems() {
        return collectSelectedFiles();
    }

    @Override
    public boolean isMultiSelect() {
        exitSelectionMode();
        refreshActivityMenu();
        return false;
    }

    @Override
    public FileEntry2 getFirstItem() {
        List<FileEntry> items = getSelectedItems();
        if (items != null && !items.isEmpty()) {
            return items.get(0).source;
        }
        return null;
    }

    @Override
    public void swapItems(FileEntry2 oldFile, FileEntry2 newFile) {
    }

    @Override
    public void afterTextChanged(Editable query) {
        if (TextUtils.isEmpty(query)) {
            List<FileEntry> source = getSearchSource();
            if (source != null) {
                displayList(source);
            }
            return;
        }
        filterByName(query.toString());
    }

    /**
     * Case-insensitive substring match on the file name, so the query "IMG" matches "img_01.jpg".
     * The source list itself is not changed.
     */
    private void filterByName(String query) {
        List<FileEntry> source = getSearchSource();
        if (source != null) {
            ArrayList<FileEntry> filtered = new ArrayList<>();
            for (FileEntry item : source) {
                if (item.getName().toLowerCase().contains(query.toLowerCase())) {
                    filtered.add(item);
                }
            }
            displayList(filtered);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration config) {
        super.onConfigurationChanged(config);
        boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        applyGridLayout(landscape);
    }

    /**
     * Adds a new decoration from createItemDecoration and sets 7 columns in landscape or 4 in
     * portrait. It then installs a span lookup in which a date header row fills the whole row.
     */
    private void applyGridLayout(boolean landscape) {
        int decorationCount = recyclerView.getItemDecorationCount();
        for (int i = 0; i < decorationCount; i++) {
            recyclerView.removeItemDecorationAt(i);
        }
        recyclerView.addItemDecoration(createItemDecoration());
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanCount(landscape ? 7 : 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                List<Object> dataItems = adapter.getItems();
                if (dataItems == null) return 1;
                if (position < 0) return 1;
                if (dataItems.size() <= position) return 1;
                // getSpanCount reads the current resources, so a Long header row spans 7 or 4
                // cells to match the orientation.
                return dataItems.get(position) instanceof Long ? getSpanCount() : 1;
            }
        });
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // The initial span count follows the current orientation. applyGridLayout installs an
        // equivalent span lookup again after rotation.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getSpanCount(), RecyclerView.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                List<Object> items = adapter.getItems();
                // A missing list, or a position outside it, falls back to a single cell.
                if (items == null) return 1;
                if (position < 0) return 1;
                if (items.size() <= position) return 1;
                // date divider
                return items.get(position) instanceof Long ? getSpanCount() : 1;
            }
        });
        return layoutManager;
    }

    private int getSpanCount() {
        return isLandscape() ? 7 : 4;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Built once and returned again on later calls, so the adapter field and the RecyclerView
        // share the same object.
        if (adapter == null) {
            adapter = new ImageListAdapter(this);
        }
        return adapter;
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new SectionGridDecoration(15, 15, 4, 20, 12);
    }
}
