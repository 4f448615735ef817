/*
 * Shows videos in a grid and handles multi-selection, name filtering and updates after file
 * operations. Inside VideoTabFragment it shows the whole video library; otherwise it shows the
 * videos of the directory passed as the mediaPath argument. Loads run in the background through
 * MyApplication and are sorted by the current video sort. applyList then pushes the result to the
 * adapter on the UI thread and shares it with the parent tab. Selection state (selecting,
 * selectedItems, actionMode) is kept in step with the host SortedActivity's selection mode and
 * with the parent tab's slide lock. EventBus events, a content observer on the video store and
 * onResume together decide when to reload or resort.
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
import filemanger.manager.iostudio.manager.func.video.MediaLoadTask;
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

public class VideoListFragment extends BaseRecyclerFragment implements
        ItemSelector, Dismissible, TextChangeListener {
    private VideoAdapter adapter;
    /**
     * Set by the first onResume, so later resumes check for staleness instead of loading from
     * scratch.
     */
    private boolean loaded;
    /**
     * Unfiltered list behind filtering, staleness checks and saved state. It is set by directory
     * loads, copyAndReload, setVideos and restored state, but not by the library branch of
     * loadVideos.
     */
    private List<FileEntry> items;
    /**
     * True from the first selectItem until clearSelection. canDismiss uses it to consume a dismiss
     * by clearing the selection.
     */
    private boolean selecting;
    private List<FileEntry> selectedItems;
    /**
     * Non-null while the selection action mode is shown, which stops startActionMode from opening
     * a second one.
     */
    private ActionMode actionMode;

    public boolean isSelectionMode() {
        return selecting;
    }

    public List<FileEntry> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Leaves selection mode. It empties the list and redraws every row with the partial-update
     * payload 102 instead of a full rebind. It then tells the host activity to exit selection mode
     * and lets the parent tab slide again.
     */
    public void clearSelection() {
        selecting = false;
        if (selectedItems != null) {
            selectedItems.clear();
        }
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(),
                102);
        updateActivityState();
        notifyParentCleared();
    }

    /**
     * Puts the host SortedActivity into selection mode, tagged with this fragment's name. Other
     * hosts are left alone.
     */
    private void setSortedTitle() {
        FragmentActivity activity = this.getActivity();
        if(activity instanceof SortedActivity) {
            ((SortedActivity)activity).enterSelectionMode("VideoListFragment");
        }
    }

    /**
     * Tells the host activity to leave selection mode. isMultiSelect also calls it.
     */
    private void updateActivityState () {
        FragmentActivity activity = this.getActivity();
        if(activity instanceof SortedActivity) {
            ((SortedActivity)activity).exitSelectionMode();
        }
    }
    /**
     * Forwards a drag-selection count to the drag-select view and blocks the parent tab from
     * sliding.
     */
    public void setDragSelectState(int added) {
        recyclerView.updateSelection(true, added);
        notifyParentChanged();
    }

    /**
     * Enters selection mode and, if given, adds one item; the null passed by deselectAll only
     * enters the mode. The order matters: startActionMode runs before updateSelectionTitle,
     * because the title lands on the action mode only once it exists.
     */
    public void selectItem(FileEntry item) {
        selecting = true;
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }
        if (item != null) {
            // No duplicate check is made, so adding an entry that is already present stores it
            // twice and the count includes both.
            selectedItems.add(item);
        }
        if (adapter != null) {
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(),
                    102);
        }
        setSortedTitle();
        notifyParentChanged();
        startActionMode();
        updateSelectionTitle(selectedItems.size());
    }

    /**
     * Opens the contextual action mode once, through the host SortedActivity. With any other host
     * no mode is created, and counts reach only the activity.
     */
    public void startActionMode() {
        if (this.actionMode != null) {
            return;
        }
        FragmentActivity activity = this.getActivity();
        if(activity instanceof SortedActivity) {
            // Ties selection and action mode together. Destroying the mode, for example through
            // finish in onReceiveRefreshSignal, clears the selection and resets the field so the
            // next selection opens a fresh mode.
            this.actionMode = ((SortedActivity)activity).startSelectionActionMode(new ActionMode.Callback() {
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.select_all, menu);
                    return true;
                }

                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false reports that the menu did not change, so it is not redrawn.
                    return false;
                }

                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    if(item.getItemId() == R.id.select_all) {
                        VideoListFragment.this.selectAll();
                    }

                    return true;
                }

                public void onDestroyActionMode(ActionMode mode) {
                    VideoListFragment.this.clearSelection();
                    VideoListFragment.this.actionMode = null;
                }
            });
        }
    }

    /**
     * Acts as a toggle over the adapter's shown list, so with a name filter active only matching
     * videos are affected. Example: with 3 shown and all 3 selected, the selection is cleared to
     * 0. With 3 shown and 1 selected, the selection becomes all 3.
     */
    public void selectAll() {
        List<FileEntry> values;
        if ((values = adapter.getVideos()) == null) {
            return;
        }
        if (selectedItems.containsAll(values)) {
            selectedItems.clear();
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(),
                    102);
        } else {
            selectedItems.clear();
            selectedItems.addAll(values);
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(),
                    102);
        }
        updateSelectionTitle(selectedItems.size());
    }

    /**
     * The count goes both to the action mode title, through the _selected format string, and to
     * the host activity.
     */
    public void updateSelectionTitle(int selectCount) {
        if (actionMode != null) {
            actionMode.setTitle(getString(R.string._selected, selectCount));
        }
        FragmentActivity activity = this.getActivity();
        if(activity instanceof SortedActivity) {
            ((SortedActivity)activity).updateSelectedCount(selectCount);
        }
    }

    /**
     * Lets the parent VideoTabFragment slide again. notifyParentChanged below is the counterpart
     * that blocks sliding during selection.
     */
    private void notifyParentCleared() {
        Fragment parent = this.getParentFragment();
        if(parent instanceof VideoTabFragment) {
            ((VideoTabFragment)parent).enableSlide();
        }
    }
    private void notifyParentChanged() {
        Fragment parent = this.getParentFragment();
        if(parent instanceof VideoTabFragment) {
            ((VideoTabFragment)parent).disableSlide();
        }
    }

    public void deselectAll() {
        selectItem(null);
    }

    /**
     * Behaves differently in the two modes. Inside the video tab, the cached library list is
     * dropped so loadVideos queries again. In directory mode it rescans the first item's folder,
     * so nothing happens when the list is empty or the host activity is busy loading.
     */
    public void reloadVideos() {
        Fragment parent = this.getParentFragment();
        if (parent instanceof VideoTabFragment) {
            FileListCache.getInstance().removeMedia(FileListCache.MediaType.VIDEO);
            loadVideos();
            return;
        }
        if (items == null || items.size() <= 0) {
            return;
        }
        if (this.isActivityLoading()) {
            return;
        }
        setRefreshing(true);
        // Scanning runs off the main thread, and refreshItemsInBackground posts finishLoading back
        // to it.
        MyApplication.getInstance().runInBackground(this::refreshItemsInBackground);
    }

    private void refreshItemsInBackground() {
        // The directory to rescan is the first item's parent folder.
        File freshlyFetched = items.get(0).source.getParentFile().getFile();
        items = MediaUtils.listVideosInDirectory(freshlyFetched);
        sortItems(items);
        MyApplication.getInstance().runOnMainThread(this::finishLoading);
    }

    private void finishLoading() {
        setRefreshing(false);
        showListOnUi(items);
        // Recorded so onResume can compare the folder's modification time against the last load.
        lastLoadTime = System.currentTimeMillis();
    }

    /**
     * Registers for dismiss and search-text callbacks with the host activity, with EventBus and
     * with the video content observer. onDestroyView undoes each registration.
     */
    @Override
    protected void onViewInflated(View view) {
        super.onViewInflated(view);
        FragmentActivity activity = this.getActivity();
        if(activity instanceof SortedActivity) {
            SortedActivity sortedActivity = (SortedActivity)activity;
            sortedActivity.addDismissible((Dismissible)this);
            sortedActivity.setTextChangeListener((TextChangeListener)this);
        }

        EventBus.getDefault().register(this);
        recyclerView.setOnDragSelectListener(new DragSelectView.OnDragSelectListener() {

            @Override
            public void onSelectionActivated(boolean isActivated) {

            }

            @Override
            public void onItemDragged(View view, int position) {
                if (view == null) return;
                // The row stores its checkbox as a tag under that id. Each row the drag passes
                // over has its checkbox toggled.
                Object holder = view.getTag(com.obrobex.rate.R.id.checkbox);
                if (holder instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) holder;
                    checkBox.toggle();
                }
            }
        });
        // The empty-view helper starts in the loading state only when items already exist and the
        // host activity is loading.
        helper = new EmptyViewObserver((ViewGroup) view, items != null && isActivityLoading(), true, adapter);
        scrollHeaderListener.setGradientVisible(false);
        scrollHeaderListener.setEnabled(true);
        Bundle args = getArguments();
        // A non-empty mediaPath puts loadVideos in directory mode when there is no video tab
        // parent.
        if (args != null) mediaPath = args.getString("mediaPath");
        mediaObserver = new ContentObserver(null) {
            public void onChange(boolean selfChange, Uri uri) {
                // Only flags a pending reload, and only while nothing is loaded. The next onResume
                // acts on the flag.
                if (items == null) needsReload = true;
            }

            @Override
            public boolean deliverSelfNotifications() {
                // Also reacts to changes that this app makes itself.
                return true;
            }
        };
        MyApplication.getInstance().getContentResolver().registerContentObserver(
                MediaUtils.getVideosUri(), true, mediaObserver);
    }

    /**
     * Handles a partially successful operation. Affected files, matched by absolute path, are
     * dropped from the selection and from the adapter list, then the count and the grid are
     * refreshed. Example: for targets /a.mp4 and /b.mp4 with /a.mp4 selected, the selection loses
     * /a.mp4 and the grid loses both.
     */
    private void notifyRemovedItems(List<FileEntry2> fileEntries) {
        List<FileEntry> videos;
        if ((videos = adapter.getVideos()) == null) {
            return;
        }
        ArrayList<FileEntry> removed = new ArrayList<>();

        List<FileEntry> imagesF = getSelectedItems();
        if (imagesF != null) {
            for (FileEntry file : imagesF) {
                for (FileEntry2 entry : fileEntries) {
                    if (TextUtils.equals(entry.getAbsolutePath(), file.getPath())) {
                        removed.add(file);
                    }
                }
            }
        }
        imagesF.removeAll(removed);
        updateSelectionTitle(imagesF.size());
        // The scratch list is reused for the grid pass, so it is emptied to keep the two passes
        // separate.
        removed.clear();

        for (FileEntry file : videos) {
            for (FileEntry2 entry : fileEntries) {
                if (TextUtils.equals(entry.getAbsolutePath(), file.getPath())) {
                    removed.add(file);
                }
            }
        }
        videos.removeAll(removed);
        adapter.notifyDataSetChanged();
    }

    private boolean needsReload;
    private EmptyViewObserver helper;
    /**
     * Runs on the main thread. MOVE and COPY, and DELETE after its in-place removal, fall through
     * to the shared tail that closes the action mode and reloads. PARTIAL_SUCCESS and RENAME
     * update in place and return early, and other operations are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveRefreshSignal(FileOperation operation) {
        switch (operation.operation) {
            case MOVE:
            case COPY:
                break;
            case PARTIAL_SUCCESS:
                if (operation.targets != null) {
                    notifyRemovedItems(operation.targets);
                }
                return;
            case DELETE: {
                if (items == null) {
                    break;
                }
                List<FileEntry> videos = adapter.getVideos();
                List<FileEntry2> targets = operation.targets;
                if (targets == null || targets.size() <= 0) break;
                // An iterator is used so entries can be removed while walking the adapter's own
                // list.
                for (Iterator<FileEntry> it = videos.iterator(); it.hasNext(); ) {
                    FileEntry item = it.next();
                    for (FileEntry2 target : targets) {
                        if (item.getPath().equals(target.getAbsolutePath())) {
                            it.remove();
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                notifyParentData();
            }

            break;
            case RENAME: {
                //one source only
                List<FileEntry> videos = adapter.getVideos();
                // targets holds the old entry first and the new entry second.
                FileEntry2 source = operation.targets.get(0);
                FileEntry2 renamed = operation.targets.get(1);
                // When the new target is not a file, patching one entry does not cover it, so the
                // whole list is reloaded.
                if (!renamed.isFile()) {
                    reloadVideos();
                    return;
                }
                int index = -1;
                for (FileEntry file : videos) {
                    if (file.getPath().equals(source.getAbsolutePath())) {
                        index = videos.indexOf(file);
                        break;
                    }
                }
                if (index >= 0) {
                    // Replaced at the same position, so the order is kept and only that row
                    // redraws.
                    videos.set(index, new FileEntry(renamed));
                    adapter.notifyItemChanged(index);
                }
                notifyParentData();
                return;
            }
            default:
                return;
        }
        // Finishing the mode triggers onDestroyActionMode, which clears the selection before the
        // reload.
        if (actionMode != null) {
            actionMode.finish();
        }
        reloadVideos();
    }

    /**
     * Hands the adapter's current list to the parent tab, so the tab sees the removals and renames
     * made here.
     */
    private void notifyParentData() {
        if (adapter.getVideos() != null && getParentFragment() instanceof VideoTabFragment)
            ((VideoTabFragment) getParentFragment()).setVideos(adapter.getVideos());
    }

    /**
     * Mirrors onViewInflated. The observer field is nulled after unregistering, so a repeated call
     * skips it.
     */
    public void onDestroyView() {
        super.onDestroyView();

        FragmentActivity activity = this.getActivity();
        if(activity instanceof SortedActivity) {
            SortedActivity sortedActivity = (SortedActivity)activity;
            sortedActivity.removeDismissible((Dismissible)this);
            sortedActivity.setTextChangeListener((TextChangeListener)null);
        }
        EventBus.getDefault().unregister(this);
        if (helper != null) helper.detach();
        if (mediaObserver != null) {
            MyApplication.getInstance().getContentResolver().unregisterContentObserver(mediaObserver);
            mediaObserver = null;
        }
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each new view gets a fresh selection list, so selections do not carry over across view
        // recreation.
        this.selectedItems = new ArrayList<>();
        if (savedInstanceState != null) {
            // Restores the list written by onSaveInstanceState. The first onResume then resorts it
            // instead of loading.
            items = (List<FileEntry>) savedInstanceState.getSerializable("key_data_list");
            String title = savedInstanceState.getString("key_current_title");
            if (!TextUtils.isEmpty(title) && getActivity() instanceof SortedActivity) {
                getActivity().setTitle(title);
                ((SortedActivity) getActivity()).setCurrentFragment((Fragment) this);
            }
        }
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only lists of 1 to 499 entries are saved. For larger or empty lists items stays null
        // after restore, and onResume loads afresh.
        if (items != null && items.size() > 0 && items.size() < 500) {
            outState.putSerializable("key_data_list", (Serializable) items);
        }
        if (getActivity() instanceof SortedActivity) {
            outState.putString("key_current_title", getActivity().getTitle().toString());
        }
    }

    /**
     * Sets only the backing list; nothing is redrawn until a later load or filter uses it.
     */
    public void setVideos(List<FileEntry> videos) {
        items = videos;
    }

    /**
     * Inside the video tab it reuses the shared cache when present; otherwise it queries the media
     * store through MediaLoadTask. In directory mode it scans mediaPath in the background.
     */
    private void loadVideos() {
        setRefreshing(true);
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof VideoTabFragment) {
            List<FileEntry> fromCache = FileListCache.getInstance().getMedia(FileListCache.MediaType.VIDEO);
            if (fromCache == null) {
                MediaLoadTask mediaLoadTask = new MediaLoadTask(new LoadCallback<FileEntry>() {
                    @Override
                    public void onCountChanged(int count) {

                    }

                    @Override
                    public void onLoaded(List<FileEntry> fileEntries) {
                    }

                    @Override
                    public void onLoadedFrom(List<FileEntry> fileEntries, DataSource dataSource) {
                        // Sorting and caching are moved off the callback's thread, and
                        // showListOnUi then hands the result to the UI thread.
                        MyApplication.getInstance().runInBackground(() -> notifyLoaded(fileEntries));
                    }

                    private void notifyLoaded(List<FileEntry> entries) {
                        sortItems(entries);
                        // The cache holds the sorted list until reloadVideos removes it to force a
                        // fresh query.
                        FileListCache.getInstance().putMedia(FileListCache.MediaType.VIDEO, entries);
                        showListOnUi(entries);
                    }
                });
                mediaLoadTask.load();
            } else {
                MyApplication.getInstance().runInBackground(() -> processAndShow(fromCache));
            }
        } else if (!TextUtils.isEmpty(mediaPath)) {
            MyApplication.getInstance().runInBackground(this::loadFromFile);
        }
    }

    private void processAndShow(List<FileEntry> video) {
        sortItems(video);
        showListOnUi(video);
    }

    private void loadFromFile() {
        items = MediaUtils.listVideosInDirectory(new File(mediaPath));
        sortItems(items);
        MyApplication.getInstance().runOnMainThread(this::finishFileLoad);
    }

    private void finishFileLoad() {
        setRefreshing(false);
        showListOnUi(items);
        lastLoadTime = System.currentTimeMillis();
    }
    private String mediaPath;

    /**
     * Callable from background threads. It returns if the fragment is no longer alive and
     * otherwise posts applyList to the UI thread.
     */
    private void showListOnUi(List<FileEntry> fileBeans) {
        if (!isAlive()) {
            return;
        }
        getActivity().runOnUiThread(() -> applyList(fileBeans));
    }

    /**
     * Updates only the adapter and the parent tab; items is left unchanged.
     */
    private void applyList(List<FileEntry> video) {
        setRefreshing(false);
        adapter.setVideos(video);
        adapter.notifyDataSetChanged();
        notifyParentData();
    }

    /**
     * Posted to the RecyclerView so the payload-101 redraw of one row runs on the UI thread, and
     * only if the fragment was alive when called.
     */
    public void refreshItemThumb(final int position) {
        if (!isAlive()) {
            return;
        }
        recyclerView.post(new Runnable() {
            public void run() {
                recyclerView.removeCallbacks(this);
                adapter.notifyItemChanged(position, 101);
            }
        });
    }

    private ContentObserver mediaObserver;
    private long lastLoadTime;
    /**
     * On the first resume it either resorts restored items in the background or loads. On later
     * resumes it reloads if a change was flagged or the folder is newer than the last load, and
     * otherwise resorts if a sort event arrived. A reload clears only needsReload, so sortChanged
     * stays set for a later resume.
     */
    public void onResume() {
        super.onResume();
        if (loaded) {
            if (items != null && !isActivityLoading() && items.size() > 0) {
                long fileLastModifyTime = items.get(0).source.getParentFile().getLastModified();
                // Example: with lastLoadTime 1000 and the folder modified at 1500, a reload is
                // flagged; if the folder was modified at 900, none is.
                if (fileLastModifyTime > lastLoadTime) {
                    needsReload = true;
                }
            }
            if (needsReload) {
                reloadVideos();
                needsReload = false;
            }else if(sortChanged){
                reloadSorted();
                sortChanged = false;
            }
        } else {
            if (items != null) {
                MyApplication.getInstance().runInBackground(this::copyAndReload);
            } else {
                loadVideos();
            }
            loaded = true;
        }
    }

    /**
     * Sorts a copy rather than the restored list itself, swaps it in on the background thread,
     * then posts the UI update.
     */
    private void copyAndReload() {
        ArrayList<FileEntry> copied = new ArrayList<>(items);
        sortItems(copied);
        this.items = copied;
        showListOnUi(this.items);
        lastLoadTime = System.currentTimeMillis();
    }

    /**
     * Returns true when it consumed the dismiss by leaving selection mode, or false to let the
     * host handle it.
     */
    public boolean canDismiss() {
        if (isSelectionMode()) {
            this.clearSelection();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false for any host other than SortedActivity.
     */
    private boolean isActivityLoading() {
        return getActivity() instanceof SortedActivity ? ((SortedActivity)this.getActivity()).isLoading() : false;
    }

    /**
     * Maps each selected entry to its FileEntry2 source, in selection order. It returns null only
     * when the selection list has not been created.
     */
    public List<FileEntry2> getSelectedFiles() {
        List<FileEntry2> selected;

        if(this.selectedItems != null) {
            selected = new ArrayList<>();
            Iterator iterator = this.selectedItems.iterator();

            while(iterator.hasNext()) {
                FileEntry fileBean = (FileEntry)iterator.next();
                selected.add(fileBean.source);
            }

            return selected;
        } else {
            selected = null;
        }

        return selected;

    }

    @Override
    public List<FileEntry2> getItems() {
        return getSelectedFiles();
    }

    /**
     * Reports single-select and, as a side effect, tells the host activity to leave selection
     * mode.
     */
    @Override
    public boolean isMultiSelect() {
        updateActivityState();
        return false;
    }

    @Override
    public FileEntry2 getFirstItem() {
        // getItems builds a new list on each call. A null or an empty result both yield null.
        return getItems() == null || getItems().isEmpty() ? null : getItems().get(0);
    }

    @Override
    public void swapItems(FileEntry2 copy, FileEntry2 toRemove) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * An empty query restores the full unfiltered list; any other text narrows it through
     * filterByName.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (TextUtils.isEmpty(s)) {
            adapter.setVideos(items);
            adapter.notifyDataSetChanged();
            return;
        }
        filterByName(s.toString());
    }

    /**
     * Does a case-insensitive substring match of the display name, always against items and not
     * the shown list, so each keystroke filters from the full set. Example: "Trip" matches
     * trip_01.mp4 and My TRIP.mp4. Nothing changes while items is null.
     */
    private void filterByName(String name) {
        if(items != null) {
            ArrayList<FileEntry> filteredList = new ArrayList<>();
            for (FileEntry fileBean : items) {
                if(fileBean.getName().toLowerCase().contains(name.toLowerCase())) {
                    filteredList.add(fileBean);
                }
            }
            adapter.setVideos(filteredList);
            adapter.notifyDataSetChanged();
        }
    }
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSpanCount(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Replaces the spacing decoration and sets 7 columns in landscape or 4 in portrait, the same
     * counts getSpanCount uses at creation.
     */
    private void updateSpanCount(boolean isLand) {
        int currDecorationCount = recyclerView.getItemDecorationCount();
        for (int i = 0; i < currDecorationCount; i++) {
            recyclerView.removeItemDecorationAt(i);
        }
        recyclerView.addItemDecoration(createItemDecoration());
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanCount(isLand ? 7 : 4);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(getActivity(), getSpanCount(), GridLayoutManager.VERTICAL, false);
    }

    private int getSpanCount() {
        return isLandscape() ? 7 : 4;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new GridEdgeDecoration(15, 15,  25,  15, 10);
    }

    /**
     * Created once and reused, so the same adapter serves every view this fragment creates.
     */
    @Override
    protected RecyclerView.Adapter createAdapter() {
        if (adapter == null) {
            adapter = new VideoAdapter(this);
        }
        return adapter;
    }

    /**
     * Returns a sorted copy of what the adapter shows, or an empty list when there is nothing. The
     * list the adapter is drawing is not sorted in place.
     */
    private List<FileEntry> copyAndSortVideos() {
        if (adapter == null||adapter.getVideos() == null) {
            return new ArrayList<>();
        }
        ArrayList<FileEntry> reed = new ArrayList<>(adapter.getVideos());
        sortItems(reed);
        return reed;
    }

    /**
     * Sorts in place by the current primary and secondary video sort.
     */
    private void sortItems(List<FileEntry> fileBeans) {
        SortUtils.sortFileBeans(SortUtils.getVideoSort(), SortUtils.getVideoSubSort(), fileBeans);
    }
    /**
     * Resorts the shown list in the background and applies it on the main thread, without
     * rescanning storage.
     */
    public void reloadSorted() {
        setRefreshing(true);
        MyApplication.getInstance().runInBackground(this::reloadSelectedFiles);
    }


    private void reloadSelectedFiles(){
        List<FileEntry> list = copyAndSortVideos();
        MyApplication.getInstance().runOnMainThread(()->applyReloadedList(list));
    }

    private void applyReloadedList(List<FileEntry> list){
        setRefreshing(false);
        if (adapter != null) {
            adapter.setVideos(list);
            adapter.notifyDataSetChanged();
        }
    }
    private boolean sortChanged;
    /**
     * Only records the change. onResume applies it through reloadSorted.
     */
    @Subscribe
    public void onSortVideo(CategoryFilter category){
        if (category.type == CategoryFilter.MediaType.VIDEO) {
            sortChanged = true;
        }
    }

}
