/*
 * Shows audio files in a grid: the whole audio library when hosted in AudioFragment, or the audio
 * of one folder named by the "mediaPath" argument. Loading runs on a background thread through
 * MyApplication and sorts the list with the audio sort settings. postListToUi then copies the list
 * into the adapter's own item list on the UI thread and hands that list to the parent. Selection
 * state (selectionMode, selectedList, actionMode) is kept in step with the hosting
 * SortedActivity's action mode, title and count. EventBus file-operation events and a media-store
 * ContentObserver mark the list stale, and onResume chooses between a full reload and a re-sort.
 */
package unnamed;

import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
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
import filemanger.manager.iostudio.manager.func.video.audio.AudioLoader;
import filemanger.manager.iostudio.manager.utils.MediaUtils;
import filemanger.manager.iostudio.manager.utils.SortUtils;
import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.EmptyViewObserver;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AudioListFragment extends BaseRecyclerFragment implements ItemSelector, Dismissible, TextChangeListener {
    /**
     * Created once in createAdapter. Its item list is the displayed list, and filtering, deletes
     * and renames edit that list in place.
     */
    private AudioListAdapter adapter;
    private boolean selectionMode;
    private ActionMode actionMode;
    /**
     * Set by a sort-change event. The next onResume then re-sorts the current items instead of
     * reloading them.
     */
    private boolean needsReload;
    /**
     * False until the first onResume, which does the initial load; later resumes only check
     * whether the list is stale.
     */
    private boolean hasResumed;
    /**
     * Set by the content observer or by a folder modified after lastLoadTime; the next onResume
     * calls refreshList and then resets it.
     */
    private boolean mediaStoreChanged;
    private ContentObserver contentObserver;
    private EmptyViewObserver contentStateHelper;
    /**
     * Unfiltered list that name filtering reads from, set by folder loads, setDataList or saved
     * state; loading under AudioFragment does not assign it.
     */
    private List<FileEntry> dataList;
    private List<FileEntry> selectedList;
    /**
     * Time in milliseconds of the last folder load, which onResume compares with the folder's
     * last-modified time.
     */
    private long lastLoadTime;
    private String mediaPath;

    public void enterSelectionMode() {
        startSelection(null);
    }

    /**
     * Under AudioFragment, drops the cached audio list so that loadAudioList queries again.
     * Otherwise it rescans a folder, which needs a non-empty dataList, and does nothing while the
     * activity reports loading.
     */
    public void refreshList() {
        if (getParentFragment() instanceof AudioFragment) {
            FileListCache.getInstance().removeMedia(FileListCache.MediaType.AUDIO);
            loadAudioList();
            return;
        }
        if (dataList != null && dataList.size() > 0 && !isActivityBusy()) {
            setRefreshing(true);
            MyApplication.getInstance().runInBackground(() -> {
                // The folder to rescan is the parent of the first loaded entry.
                List<FileEntry> newList = MediaUtils.listAudioInDirectory(dataList.get(0).source.getParentFile().getFile());
                dataList = newList;
                persistList(newList);
                MyApplication.getInstance().runOnMainThread(() -> {
                    setRefreshing(false);
                    postListToUi(dataList);
                    lastLoadTime = System.currentTimeMillis();
                });
            });
        }
    }

    /**
     * Re-sorts the adapter's displayed items in place.
     */
    private void saveCurrentList() {
        if (adapter != null) {
            persistList(adapter.getItems());
        }
    }

    /**
     * Sorts the given list in place by the audio sort key and the secondary order from SortUtils;
     * it stores nothing.
     */
    private void persistList(List<FileEntry> list) {
        SortUtils.sortFileBeans(
                SortUtils.getAudioSort(),
                SortUtils.getAudioSubSort(),
                list);
    }

    /**
     * Re-sorts the displayed items off the main thread, then redraws every row; onResume uses it
     * after a sort-change event.
     */
    public void startRefresh() {
        setRefreshing(true);
        MyApplication.getInstance().runInBackground(() -> {
            saveCurrentList();
            MyApplication.getInstance().runOnMainThread(() -> {
                setRefreshing(false);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * Does nothing until the fragment reports ready. Otherwise it queues a partial rebind of one
     * row with payload 101 on the recycler view's message queue.
     */
    public void notifyItemUpdated(int item) {
        if (!isReady())
            return;
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.removeCallbacks(this);
                adapter.notifyItemChanged(item, 101);
            }
        });

    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public List<FileEntry> getSelectedItems() {
        return selectedList;
    }

    /**
     * The adapter must already exist. Payload 102 rebinds every row so that checkboxes drop their
     * checked state, then the activity menu and the parent's tabs are restored.
     */
    public void clearSelection() {
        selectionMode = false;
        if (selectedList != null)
            selectedList.clear();
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 102);
        resetActivityMenu();
        notifyParentDeselected();
    }

    private void updateActivityTitle() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity)
            ((SortedActivity) activity).enterSelectionMode("AudioListFragment");
    }

    private void resetActivityMenu() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity)
            ((SortedActivity) activity).exitSelectionMode();
    }

    /**
     * Steps run in this order: create the selection list if needed, add the item, rebind rows,
     * update the activity, hide the parent's tabs, and open the action mode. updateSelectionCount
     * comes last so the new action mode gets its title. A null item enters selection mode with
     * nothing selected.
     */
    public void startSelection(@Nullable FileEntry item) {
        selectionMode = true;
        if (selectedList == null)
            selectedList = new ArrayList<>();
        if (item != null)
            selectedList.add(item);
        if (adapter != null)
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 102);
        updateActivityTitle();
        notifyParentSelected();
        startActionMode();
        updateSelectionCount(selectedList.size());
    }

    /**
     * Only a SortedActivity host gets an action mode; closing it by back or done clears the whole
     * selection through onDestroyActionMode.
     */
    public void startActionMode() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            actionMode = ((SortedActivity) activity).startSelectionActionMode(
                    new androidx.appcompat.view.ActionMode.Callback() {
                        @Override
                        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
                            mode.getMenuInflater().inflate(R.menu.select_all, menu);
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
                            // Returning false tells the framework the menu was not changed.
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
                            if (item.getItemId() == R.id.select_all) {
                                toggleSelectAll();
                            }
                            return true;
                        }

                        @Override
                        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
                            actionMode = null;
                            clearSelection();
                        }
                    });
        }
    }

    /**
     * If every displayed item is already selected, empties the selection; otherwise the selection
     * becomes exactly the displayed items. Example: 10 shown and 3 selected gives 10 selected, and
     * a second press gives 0. Selected items hidden by a filter are dropped in both cases.
     */
    private void toggleSelectAll() {
        List<FileEntry> items = adapter.getItems();
        if (selectedList.containsAll(items)) {
            selectedList.clear();
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 102);
        } else {
            selectedList.clear();
            selectedList.addAll(items);
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 102);
        }
        updateSelectionCount(selectedList.size());
    }

    /**
     * Sets the action-mode title from the _selected string formatted with count, and passes the
     * same count to the activity.
     */
    public void updateSelectionCount(int count) {
        if (actionMode != null)
            actionMode.setTitle(getString(R.string._selected, count));
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).updateSelectedCount(count);
        }
    }

    private void notifyParentDeselected() {
        Fragment parent = getParentFragment();
        if (parent instanceof AudioFragment) {
            ((AudioFragment) parent).showTabs();
        }
    }

    private void notifyParentSelected() {
        Fragment parent = getParentFragment();
        if (parent instanceof AudioFragment) {
            ((AudioFragment) parent).hideTabs();
        }
    }

    /**
     * Set before the first onResume to skip loading: that resume then sorts and shows this list
     * instead.
     */
    public void setDataList(List<FileEntry> list) {
        dataList = list;
    }

    /**
     * Runs after super.onViewInflated, which has already built the adapter through createAdapter,
     * so the EmptyViewObserver gets a non-null adapter.
     */
    @Override
    protected void onViewInflated(View view) {
        super.onViewInflated(view);
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).addDismissible(this);
            ((SortedActivity) activity).setTextChangeListener(this);
        }
        contentStateHelper = new EmptyViewObserver((ViewGroup) view, dataList != null && isActivityBusy(), true, adapter);
        // Registered here and unregistered in onDestroyView, so both FileOperation handlers only
        // run while the view exists.
        EventBus.getDefault().register(this);
        scrollHeaderListener.setEnabled(false);
        scrollHeaderListener.setGradientVisible(true);
        recyclerView.setOnDragSelectListener(new DragSelectView.OnDragSelectListener() {
            @Override
            public void onItemDragged(View view, int position) {
                if (view == null)
                    return;
                // Each row keeps its checkbox as a view tag, so dragging across a row toggles that
                // checkbox.
                Object tag = view.getTag(com.obrobex.rate.R.id.checkbox);
                if (tag instanceof CheckBox)
                    ((CheckBox) tag).toggle();
            }

            @Override
            public void onSelectionActivated(boolean selected) {
            }
        });
        Bundle args = getArguments();
        if (args != null)
            mediaPath = args.getString("mediaPath");
        // With a null Handler, onChange is called directly on the notifying thread rather than
        // posted to the main thread.
        contentObserver = new ContentObserver(null) {
            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Only flags a change while no list is held; with a folder list, onResume compares
                // the folder's modification time instead.
                if (dataList == null)
                    mediaStoreChanged = true;
            }
        };
        MyApplication.getInstance().getContentResolver()
                .registerContentObserver(MediaUtils.getAudioUri(), true, contentObserver);
    }

    public void highlightPosition(int position) {
        recyclerView.updateSelection(true, position);
        notifyParentSelected();
    }

    /**
     * Reverses each registration made in onViewInflated: the activity hooks, EventBus, the
     * empty-view observer and the content observer.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).removeDismissible(this);
            ((SortedActivity) activity).setTextChangeListener(null);
        }
        EventBus.getDefault().unregister(this);
        if (contentStateHelper != null)
            contentStateHelper.detach();
        if (contentObserver != null) {
            MyApplication.getInstance().getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    /**
     * Matches entries by comparing each target's absolute path with the entry path. Matches are
     * removed first from the selection, then from the displayed list, so the count and the rows
     * stay consistent.
     */
    private void removeDeletedItems(List<FileEntry2> targets) {
        List<FileEntry> items = adapter.getItems();
        if (items == null) {
            return;
        }
        List<FileEntry> removedItems = new ArrayList<>();
        List<FileEntry> selectedItems = getSelectedItems();
        if (selectedItems != null) {
            for (FileEntry path : selectedItems)
                for (FileEntry2 target : targets) {
                    if (TextUtils.equals(target.getAbsolutePath(), path.getPath())) {
                        removedItems.add(path);
                    }
                }
        }
        selectedItems.removeAll(removedItems);
        updateSelectionCount(selectedItems.size());
        removedItems.clear();
        for (FileEntry path : items) {
            for (FileEntry2 target : targets) {
                if (TextUtils.equals(target.getAbsolutePath(), path.getPath())) {
                    removedItems.add(path);
                }
            }
        }
        items.removeAll(removedItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * PARTIAL_SUCCESS removes only the listed files and keeps selection mode. DELETE, COPY and
     * MOVE end in a reload, close the action mode and clear the selection. RENAME of a file swaps
     * one row in place. Any other operation is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveRefreshSignal(FileOperation event) {
        List<FileEntry2> list = new ArrayList<FileEntry2>(event.targets);
        switch (event.operation) {
            case PARTIAL_SUCCESS:
                if (event.targets != null) {
                    removeDeletedItems(event.targets);
                }
                return;
            case DELETE:
                if (dataList != null) {
                    List<FileEntry> displayed = adapter.getItems();
                    if (list.size() > 0) {
                        // An explicit iterator lets entries be removed while walking the displayed
                        // list.
                        for (Iterator<FileEntry> iterator = displayed.iterator(); iterator.hasNext(); ) {
                            FileEntry path = iterator.next();
                            for (FileEntry2 target : list) {
                                if (path.getPath().equals(target.getAbsolutePath())) {
                                    iterator.remove();
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        notifyParentList();
                    }
                }
                break;
            case COPY:
            case MOVE:
                break;
            case RENAME:
                // For a rename the targets hold the old file at index 0 and the new file at index
                // 1. A folder, or a file with no matching row, falls through to a full refresh.
                if (list.size() > 1) {
                    List<FileEntry> displayed = adapter.getItems();
                    FileEntry2 fileInfo = list.get(0);
                    FileEntry2 item = list.get(1);
                    if (item.isFile()) {
                        for (int j = 0; j < displayed.size(); j++) {
                            if (displayed.get(j).getPath().equals(fileInfo.getAbsolutePath())) {
                                displayed.set(j, new FileEntry(item));
                                adapter.notifyItemChanged(j);
                                break;
                            }
                        }
                        notifyParentList();
                        return;
                    }
                }
                refreshList();
                return;
            default:
                return;
        }
        // Reached only by DELETE, COPY and MOVE.
        refreshList();
        if (actionMode != null)
            actionMode.finish();
        clearSelection();
    }

    /**
     * Starts each new view with an empty selection, and restores the saved list and activity title
     * when the fragment is recreated.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selectedList = new ArrayList<>();
        if (savedInstanceState != null) {
            dataList = (List<FileEntry>) savedInstanceState
                    .getSerializable("key_data_list");
            CharSequence titleTag = savedInstanceState.getString("key_current_title");
            if (!TextUtils.isEmpty(titleTag) && getActivity() instanceof SortedActivity) {
                getActivity().setTitle(titleTag);
                ((SortedActivity) getActivity()).setCurrentFragment(AudioListFragment.this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lists of 500 or more entries are not saved; after recreation dataList is then null and
        // onResume loads again.
        if (dataList != null && dataList.size() > 0 && dataList.size() < 500)
            outState.putSerializable("key_data_list", (Serializable) dataList);
        if (getActivity() instanceof SortedActivity)
            outState.putString("key_current_title", getActivity().getTitle().toString());

    }

    /**
     * Three paths: a cached library list is re-sorted and shown, an uncached library is queried
     * through AudioLoader and cached, or the mediaPath folder is scanned. The spinner is turned
     * off when the result reaches updateAdapterList.
     */
    private void loadAudioList() {
        setRefreshing(true);
        if (getParentFragment() instanceof AudioFragment) {
            List<FileEntry> loadedList = FileListCache.getInstance()
                    .getMedia(FileListCache.MediaType.AUDIO);
            if (loadedList == null) {
                AudioLoader audioListLoader = new AudioLoader(new LoadCallback<FileEntry>() {
                    @Override
                    public void onCountChanged(int count) {
                    }

                    @Override
                    public void onLoadedFrom(List<FileEntry> list, LoadCallback.DataSource from) {
                        Log.i("AudioListFragment", "count: " + list.size() + "====type: " + from.ordinal());

                        MyApplication.getInstance().runInBackground(() -> {
                            persistList(list);
                            FileListCache.getInstance().putMedia(FileListCache.MediaType.AUDIO, list);
                            postListToUi(list);
                        });
                    }

                    @Override
                    public void onLoaded(List<FileEntry> list) {
                    }
                });
                audioListLoader.load();
            } else {
                MyApplication.getInstance().runInBackground(() -> {
                    persistList(loadedList);
                    postListToUi(loadedList);
                });
            }
        } else if (!TextUtils.isEmpty(mediaPath)) {
            MyApplication.getInstance().runInBackground(() -> {
                dataList = MediaUtils.listAudioInDirectory(new File(mediaPath));
                persistList(dataList);
                MyApplication.getInstance().runOnMainThread(() -> {
                    setRefreshing(false);
                    postListToUi(dataList);
                    lastLoadTime = System.currentTimeMillis();
                });
            });
        }
    }

    /**
     * Dropped when the fragment is not ready, so late background results do not touch a destroyed
     * view.
     */
    private void postListToUi(List<FileEntry> list) {
        if (!isReady())
            return;
        getActivity().runOnUiThread(() -> updateAdapterList(list));
    }

    /**
     * Copies into the adapter's existing list rather than replacing it, because notifyParentList
     * hands that same list object to the parent.
     */
    private void updateAdapterList(List<FileEntry> list) {
        setRefreshing(false);
        List<FileEntry> items = adapter.getItems();
        if (items == null) {
            adapter.setItems(new ArrayList<>());
        } else {
            items.clear();
            items.addAll(list);
        }
        adapter.notifyDataSetChanged();
        notifyParentList();
    }

    /**
     * Gives the parent AudioFragment the adapter's live item list, so later in-place edits show up
     * there too.
     */
    private void notifyParentList() {
        if (adapter.getItems() != null && getParentFragment() instanceof AudioFragment) {
            ((AudioFragment) getParentFragment()).setSongs(adapter.getItems());
        }
    }

    /**
     * First resume: a preset dataList is sorted as a copy and shown, otherwise loadAudioList runs.
     * Later resumes refresh when the media store changed or the folder was modified after
     * lastLoadTime. If neither, they re-sort only when a sort event arrived.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (hasResumed) {
            if (dataList != null && !isActivityBusy() && dataList.size() > 0
                    && dataList.get(0).source.getParentFile().getLastModified() > lastLoadTime) {
                mediaStoreChanged = true;
            }
            if (mediaStoreChanged) {
                refreshList();
                mediaStoreChanged = false;
            } else {
                if (needsReload)
                    startRefresh();
                needsReload = false;
            }
        } else {
            if (dataList != null) {
                MyApplication.getInstance().runInBackground(() -> {
                    List<FileEntry> newList = new ArrayList<>(dataList);
                    persistList(newList);
                    postListToUi(newList);
                    lastLoadTime = System.currentTimeMillis();
                });
            } else
                loadAudioList();
            hasResumed = true;
        }
    }

    /**
     * Has no threadMode, so it runs on the posting thread; it only sets a flag that onResume
     * reads.
     */
    @Subscribe
    public void onSortAudio(CategoryFilter event) {
        if (event.type == CategoryFilter.MediaType.AUDIO) {
            needsReload = true;
        }
    }

    /**
     * Receives the same FileOperation events as onReceiveRefreshSignal and passes deletes to
     * onFilesUpdated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveRefreshEvent(FileOperation event) {
        if (event.operation == FileOperation.OperationType.DELETE && event.targets != null)
            onFilesUpdated(event.targets);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Non-empty text filters the list; empty text puts the full dataList back, and nothing changes
     * when no dataList is held.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (!TextUtils.isEmpty(s))
            filterByName(s.toString());
        else if (dataList != null) {
            List<FileEntry> displayed = adapter.getItems();
            if (displayed == null) {
                adapter.setItems(dataList);
            } else {
                displayed.clear();
                displayed.addAll(dataList);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Case-insensitive substring match on the name, so "ROCK" matches "rock_song.mp3". It reads a
     * copy of dataList and rewrites the displayed list in place.
     */
    private void filterByName(String name) {
        if (dataList != null) {
            List<FileEntry> found = new ArrayList<>();
            List<FileEntry> originalList = new ArrayList<>(dataList);
            for (FileEntry folderBean : originalList) {
                if (folderBean.getName().toLowerCase().contains(name.toLowerCase())) {
                    found.add(folderBean);
                }
            }
            List<FileEntry> displayed = adapter.getItems();
            displayed.clear();
            displayed.addAll(found);
            adapter.notifyDataSetChanged();
        }
    }

    public void onFilesUpdated(List<FileEntry2> target) {
    }


    @Override
    public void swapItems(FileEntry2 oldItem, FileEntry2 newItem) {

    }

    /**
     * While selecting, the first dismiss request only clears the selection and is reported as
     * handled.
     */
    @Override
    public boolean canDismiss() {
        if (isSelectionMode()) {
            clearSelection();
            return true;
        }
        return false;
    }

    /**
     * False when the host is not a SortedActivity.
     */
    private boolean isActivityBusy() {
        if (getActivity() instanceof SortedActivity)
            return ((SortedActivity) getActivity()).isLoading();
        return false;
    }

    /**
     * Returns the underlying file of each selected entry and skips null entries; returns null when
     * no selection list exists.
     */
    public List<FileEntry2> getSelectedFileInfos() {
        if (selectedList != null) {
            List<FileEntry2> selectedfileInfo = new ArrayList<>();
            for (FileEntry imageItem : selectedList) {
                if (imageItem == null) continue;
                selectedfileInfo.add(imageItem.source);
            }
            return selectedfileInfo;
        }
        return null;
    }

    @Override
    public List<FileEntry2> getItems() {
        return getSelectedFileInfos();
    }

    /**
     * Clears any selection and resets the activity menu before answering false.
     */
    @Override
    public boolean isMultiSelect() {
        clearSelection();
        resetActivityMenu();
        return false;
    }

    @Override
    public FileEntry2 getFirstItem() {
        List<FileEntry> selectedItems = getSelectedItems();
        if (selectedItems == null || selectedItems.isEmpty())
            return null;
        return selectedItems.get(0).source;
    }

    /**
     * Uses 7 columns in landscape and 4 in portrait.
     */
    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(getActivity(), getSpanCount(), RecyclerView.VERTICAL, false);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateGridLayout(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Removes the existing item decorations and adds a new one, then sets 7 or 4 columns to match
     * the new orientation.
     */
    private void updateGridLayout(boolean isLandscape) {
        int decorationCount = recyclerView.getItemDecorationCount();
        for (int i = 0; i < decorationCount; i++) {
            recyclerView.removeItemDecorationAt(i);
        }
        recyclerView.addItemDecoration(createItemDecoration());
        ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(isLandscape ? 7 : 4);
    }

    private int getSpanCount() {
        return isLandscape() ? 7 : 4;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Built only on the first call and reused on later calls, so the same item list survives view
     * recreation.
     */
    @Override
    protected RecyclerView.Adapter createAdapter() {
        if (adapter == null) {
            adapter = new AudioListAdapter(this);
            adapter.setItems(new ArrayList<>());
        }
        return adapter;
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new GridEdgeDecoration(15, 15, 25, 15, 10);
    }
}
