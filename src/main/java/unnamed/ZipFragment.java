/*
 * Fragment that lists archive files in a drag-select RecyclerView backed by a ZipAdapter. Loading
 * shows the ZIP list from FileListCache when present, sorted off the main thread by the saved zip
 * sort, then reloads from MediaUtils, sorts again and stores the result back in the cache before
 * the adapter gets it on the main thread. A copy of this fragment given sourceItems acts as the
 * search view and filters them by name. EventBus file operation events trim, rename or reload
 * entries, while media change events only set a flag that onResume acts on.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.FileUtils;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.utils.FileIntents;
import filemanger.manager.iostudio.manager.utils.MediaUtils;
import filemanger.manager.iostudio.manager.utils.SortUtils;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;
import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.EmptyViewObserver;
import filemanger.manager.iostudio.manager.view.UnzipController;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZipFragment extends LargeFileFragment {

    private SwipeRefreshLayout refreshLayout;

    private DragSelectView dragSelectView2;

    private ZipAdapter fileAdapter5;

    private ScrollGradientListener gradientListener;

    private EmptyViewObserver fastScroller;

    /**
     * Set by onMediaFileChange and cleared in onResume after the reload it triggers.
     */
    private boolean mediaFileChanged;

    @Override
    public void selectPosition(int position) {
        this.dragSelectView2.updateSelection(true, position);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logEvent("Archives");
        // Only the plain list reloads; while source items exist the flag stays set.
        if (this.mediaFileChanged && !this.hasSourceItems()) {
            this.refreshAll();
            this.mediaFileChanged = false;
        }

    }

    /**
     * Drops entries whose absolute path equals a target's getPath() from the getItems2 list,
     * reports that list's new size through updateSelectionCount, then drops matches from the
     * adapter list and redraws. Matches are gathered first and removed with one removeAll, so
     * neither list changes while it is being iterated.
     */
    private void removeItems(List list) {
        List<FileEntry2> shownItems = this.fileAdapter5.getItems();
        if (shownItems != null) {
            ArrayList matched = new ArrayList();
            List items2 = this.getItems2();
            if (items2 != null) {
                Iterator itemIterator = items2.iterator();

                while (itemIterator.hasNext()) {
                    FileEntry2 entry = (FileEntry2) itemIterator.next();
                    Iterator removedIterator = list.iterator();

                    while (removedIterator.hasNext()) {
                        FileEntry2 removed = (FileEntry2) removedIterator.next();
                        if (TextUtils.equals(removed.getPath(), entry.getAbsolutePath())) {
                            matched.add(entry);
                        }
                    }
                }
            }

            items2.removeAll(matched);
            this.updateSelectionCount(items2.size());
            // The same buffer is reused for the adapter pass, so it must be emptied first.
            matched.clear();
            Iterator shownIterator = shownItems.iterator();

            while (shownIterator.hasNext()) {
                FileEntry2 shown = (FileEntry2) shownIterator.next();
                Iterator removedIterator = list.iterator();

                while (removedIterator.hasNext()) {
                    FileEntry2 removed = (FileEntry2) removedIterator.next();
                    if (TextUtils.equals(removed.getPath(), shown.getAbsolutePath())) {
                        matched.add(shown);
                    }
                }
            }

            shownItems.removeAll(matched);
            this.fileAdapter5.notifyDataSetChanged();
        }

    }

    @Override
    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onReceiveRefreshEvent(FileOperation fileOperation) {
        // Targets are copied so later changes to the event's own list cannot affect the loops
        // below.
        ArrayList arrayList = fileOperation.targets == null ? null : new ArrayList(fileOperation.targets);
        switch (fileOperation.operation) {
            case PARTIAL_SUCCESS:
                if (arrayList != null) {
                    this.removeItems(arrayList);
                }
                break;
            case COPY:
            case MOVE:
            case DELETE:
                // Selection mode ends first. In the plain list any of these operations reloads
                // everything; in the search copy, entries in sourceItems whose path equals a
                // target's path are removed in place and the current query is applied again. An
                // event without targets leaves the search copy unchanged.
                this.finishActionMode();
                if (this.sourceItems == null) {
                    this.refreshAll();
                } else {
                    if (arrayList == null || arrayList.isEmpty()) {
                        return;
                    }

                    Iterator sourceIterator = this.sourceItems.iterator();

                    while (sourceIterator.hasNext()) {
                        FileEntry2 fileEntry = (FileEntry2) sourceIterator.next();
                        Iterator changedIterator = arrayList.iterator();

                        while (changedIterator.hasNext()) {
                            FileEntry2 changed = (FileEntry2) changedIterator.next();
                            if (changed.getPath().equals(fileEntry.getPath())) {
                                // Removal goes through the iterator so sourceItems can shrink
                                // during the loop.
                                sourceIterator.remove();
                            }
                        }
                    }

                    this.fileAdapter5.setItems(this.sourceItems);
                    this.fileAdapter5.notifyDataSetChanged();
                    this.filterItems(this.getSearchQuery());
                }
                break;
            case RENAME:
                // A rename event carries the old entry first and the new entry second; fewer than
                // two targets are ignored. If the new entry exists, the first shown item whose
                // absolute path equals the old path is replaced at its index and only that row
                // redraws, and nothing changes if no item matches. If it does not exist, the whole
                // list reloads.
                if (arrayList != null && arrayList.size() >= 2) {
                    List items = this.fileAdapter5.getItems();
                    FileEntry2 oldEntry = (FileEntry2) arrayList.get(0);
                    FileEntry2 newEntry = (FileEntry2) arrayList.get(1);
                    if (newEntry.exists()) {
                        int i = -1;
                        Iterator itemIterator = items.iterator();

                        while (itemIterator.hasNext()) {
                            FileEntry2 item = (FileEntry2) itemIterator.next();
                            if (item.getAbsolutePath().equals(oldEntry.getPath())) {
                                i = items.indexOf(item);
                                break;
                            }
                        }

                        if (i >= 0) {
                            items.set(i, newEntry);
                            this.fileAdapter5.notifyItemChanged(i);
                        }
                    } else {
                        this.refreshAll();
                    }
                }
        }

    }

    @Override
    protected void clearCache() {
        // Drops the cached ZIP list, so the next loadData goes straight to loadFilesFromStorage.
        FileListCache.getInstance().removeCategory(FileListCache.FileCategory.ZIP);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.recyclerview_2;
    }

    @Override
    protected void onViewInflated(View view) {
        this.refreshLayout = view.findViewById(R.id.refresh);
        // The swipe gesture is disabled; the layout only serves as a loading spinner driven
        // through setRefreshing.
        this.refreshLayout.setEnabled(false);
        this.refreshLayout.setColorSchemeColors(ThemeUtils.getThemeColorOrDefault(R.attr.color_theme));
        this.refreshLayout.setProgressBackgroundColorSchemeColor(ThemeUtils.getThemeColorOrDefault(R.attr.color_dialog_background));
        this.dragSelectView2 = view.findViewById(R.id.recyclerview);
        // 1 is RecyclerView's vertical orientation, with no reversed layout.
        this.dragSelectView2.setLayoutManager(new LinearLayoutManager(this.getContext(), 1, false));
        this.fileAdapter5 = new ZipAdapter(this);
        this.dragSelectView2.setAdapter(this.fileAdapter5);
        this.dragSelectView2.setOnDragSelectListener(new DragSelectView.OnDragSelectListener() {
            public void onItemDragged(View itemView, int position) {
                if (itemView == null) {
                    return;
                }
                // Each row keeps its CheckBox as a view tag under the checkbox id, so dragging
                // over a row toggles that box; rows without such a tag are skipped.
                Object tag = itemView.getTag(com.obrobex.rate.R.id.checkbox);
                if (tag instanceof CheckBox) {
                    ((CheckBox) tag).toggle();
                }

            }

            public void onSelectionActivated(boolean activated) {
            }
        });
        View gradientView = view.findViewById(R.id.gradient);
        this.gradientListener = new ScrollGradientListener(gradientView);
        this.dragSelectView2.addOnScrollListener(this.gradientListener);
        // Shows the cached list at once if there is one, and in both cases asks storage for a
        // fresh list.
        this.loadData(true);
        EventBus.getDefault().register(this);
        this.fastScroller = new EmptyViewObserver((ViewGroup) view, this.sourceItems != null, true, this.fileAdapter5);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the scroll listener, EventBus registration and observer set up in onViewInflated,
        // so a destroyed view gets no further events.
        this.dragSelectView2.removeOnScrollListener(this.gradientListener);
        EventBus.getDefault().unregister(this);
        EmptyViewObserver observer = this.fastScroller;
        if (observer != null) {
            observer.detach();
        }

    }

    @Override
    protected String getTitle2() {
        return this.getString(R.string.archives);
    }

    @Override
    protected void openSelectedFragment() {
        // Opens a search copy of this fragment seeded with the items now shown; nothing opens when
        // that list is empty or the host is not a SortedActivity.
        FragmentActivity activity = this.getActivity();
        if (activity instanceof SortedActivity) {
            ZipFragment fileFragment = new ZipFragment();
            if (this.fileAdapter5.getItems() == null || this.fileAdapter5.getItems().size() == 0) {
                return;
            }
            fileFragment.setSourceItems(this.fileAdapter5.getItems());
            SortedActivity sortedActivity = (SortedActivity) activity;
            sortedActivity.showFragment((Fragment) fileFragment);
            sortedActivity.setSearchMode(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only sort opens a dialog here; select and refresh are only logged, and the base class
        // still receives every item.
        if (item.getItemId() == R.id.sort) {
            this.loadLargeFiles();
        } else if (item.getItemId() == R.id.select) {
            Analytics.logEvent("ArchiveShortcutManage", "Select");
        } else if (item.getItemId() == R.id.refresh) {
            Analytics.logEvent("ArchiveShortcutManage", "RefreshClick");
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPrepareOptionsMenu(@NonNull Menu menu) {
    }

    @Override
    public void notifyActivitySelection() {
        Object activity = this.getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).enterSelectionMode("ZipFragment");
        }

    }

    /**
     * Builds the sort dialog. The sort-by listener is attached before the saved values are
     * checked, so the first check already relabels the order buttons and checks the saved order;
     * the last line then sets the order from getSortSettings.
     */
    private void loadLargeFiles() {
        final View contentView = LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_sort, null, false);
        RadioGroup sortByGroup = contentView.findViewById(R.id.sort_by);
        RadioGroup orderGroup = contentView.findViewById(R.id.sort_by_order);
        final RadioButton ascButton = contentView.findViewById(R.id.sort_by_asc);
        final RadioButton descButton = contentView.findViewById(R.id.sort_by_desc);
        (new AlertDialog.Builder(this.getActivity()))
                .setTitle(R.string.sort_by)
                .setView(contentView)
                .setPositiveButton(R.string.ok, (d, w) -> onSortConfirmed(sortByGroup, orderGroup, d, w))
                .setNegativeButton(R.string.cancel, null)
                .show();
        sortByGroup.setOnCheckedChangeListener((r, id) -> onSortByChanged(ascButton, descButton, orderGroup, r, id));
        int[] setting = getSortSettings();
        sortByGroup.check(this.idFromSortType(setting[0]));
        orderGroup.check(this.idFromSortType(setting[1]));
    }


    /**
     * Saves both choices and sorts the shown list in place. For example, name with descending
     * gives sortBy 1 and sortOrder 5, so sortEntriesByName receives true; with nothing checked a
     * group maps to -1, and a sortBy of -1 leaves the order unchanged.
     */
    private void onSortConfirmed(RadioGroup sortByGroup, RadioGroup orderGroup, DialogInterface dialog, int which) {
        if (!isAlive()) {
            return;
        }
        int sortBy = this.sortTypeFromId(sortByGroup.getCheckedRadioButtonId());
        SortUtils.setZipSort(sortBy);
        int sortOrder = this.sortTypeFromId(orderGroup.getCheckedRadioButtonId());
        SortUtils.setZipSubSort(sortOrder);
        this.applySort(sortBy, sortOrder, this.fileAdapter5.getItems());
        this.fileAdapter5.notifyDataSetChanged();
    }

    /**
     * Relabels the ascending and descending buttons to match the chosen key, e.g. sort_by_size
     * gives the size wording, while any other id keeps the old labels. The order choice then
     * resets to the saved order, not the one picked earlier in this dialog.
     */
    private void onSortByChanged(RadioButton ascButton, RadioButton descButton, RadioGroup orderGroup, RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.sort_by_date:
                ascButton.setText(R.string.sort_by_date_toast);
                descButton.setText(R.string.sort_by_date_toast_desc);
                break;
            case R.id.sort_by_name:
                ascButton.setText(R.string.sort_by_name_toast);
                descButton.setText(R.string.sort_by_name_toast_desc);
                break;
            case R.id.sort_by_size:
                ascButton.setText(R.string.sort_by_size_toast);
                descButton.setText(R.string.sort_by_size_toast_desc);
        }

        int sortOrder = SortUtils.getZipSubSort();
        // TYPE_NONE means unset. For example, an unset order checks sort_by_asc.
        orderGroup.check(this.idFromSortType(sortOrder == SortUtils.TYPE_NONE ? SortUtils.TYPE_SORT_BY_ASC : sortOrder));
    }

    /**
     * Returns {sortBy, sortOrder} with defaults TYPE_DATE and TYPE_SORT_BY_ASC when unset, so an
     * unset preference becomes date, ascending.
     */
    private int[] getSortSettings() {
        int savedSortBy = SortUtils.getZipSort();
        int sortBy = savedSortBy == SortUtils.TYPE_NONE ? SortUtils.TYPE_DATE : savedSortBy;
        int savedSortOrder = SortUtils.getZipSubSort();
        int sortOrder = savedSortOrder == SortUtils.TYPE_NONE ? SortUtils.TYPE_SORT_BY_ASC : savedSortOrder;
        return new int[]{sortBy, sortOrder};
    }

    /**
     * Sorts in place. Name passes sortOrder != 4, while date and size pass sortOrder == 4, so the
     * flag's sense differs between keys. An unknown key leaves the order unchanged.
     */
    private void applySort(int sortBy, int sortOrder, List arrayList) {
        switch (sortBy) {
            // With sortOrder 5 for descending, name receives true while date and size receive
            // false.
            case 1:
                SortUtils.sortEntriesByName(arrayList, sortOrder != 4);
                break;
            case 2:
                SortUtils.sortEntriesByDate(arrayList, sortOrder == 4);
                break;
            case 3:
                SortUtils.sortEntriesBySize(arrayList, sortOrder == 4);
        }

    }

    /**
     * Sorts the list in place with the saved settings; when called from loadItems this runs on a
     * background thread.
     */
    private void showItems(List list) {
        int[] setting = this.getSortSettings();
        this.applySort(setting[0], setting[1], list);
    }

    @Override
    protected void loadData(boolean reloadFromStorage) {
        // Turns the spinner on; updateList or applyLoadedItems turns it off. Without a cached ZIP
        // list it loads from storage and ignores reloadFromStorage; with a cache the list is
        // sorted in the background and shown, then refreshed from storage only when
        // reloadFromStorage is true.
        this.refreshLayout.setRefreshing(true);
        List cached = FileListCache.getInstance().getCategory(FileListCache.FileCategory.ZIP);
        if (cached == null) {
            this.loadFilesFromStorage();
        } else {
            MyApplication.getInstance().runInBackground(() -> this.loadItems(cached, reloadFromStorage));
        }

    }

    /**
     * Runs on a background thread: the cached list is sorted there, shown on the main thread, and
     * the storage reload is started from this same thread.
     */
    private void loadItems(List list, boolean reloadFromStorage) {
        this.showItems(list);
        MyApplication.getInstance().runOnMainThread(() -> this.updateList(list));
        if (reloadFromStorage) {
            this.loadFilesFromStorage();
        }

    }

    private void updateList(List list) {
        this.refreshLayout.setRefreshing(false);
        this.fileAdapter5.setItems(list);
        this.fileAdapter5.notifyDataSetChanged();
        // A search copy with a non-empty query applies the filter again, so the adapter shows
        // matches rather than the full list just set.
        if (this.hasSourceItems() && !TextUtils.isEmpty(this.getSearchQuery())) {
            this.filterItems(this.getSearchQuery());
        }

    }

    private void loadFilesFromStorage() {
        // The loaded list is cast to ArrayList for cacheItems, so the loader must deliver one.
        MediaUtils.loadArchivesAsync(list -> this.cacheItems((ArrayList) list));
    }

    /**
     * Sorts before caching so the cache holds the saved order; nothing happens once the fragment
     * is no longer alive.
     */
    private void cacheItems(ArrayList list) {
        if (!this.isAlive()) {
            return;
        }
        this.showItems(list);
        FileListCache.getInstance().putCategory(FileListCache.FileCategory.ZIP, list);
        MyApplication.getInstance().runOnMainThread(() -> this.applyLoadedItems(list));
    }

    private void applyLoadedItems(ArrayList list) {
        this.refreshLayout.setRefreshing(false);
        this.fileAdapter5.setItems(list);
        this.fileAdapter5.notifyDataSetChanged();
        if (this.hasSourceItems() && !TextUtils.isEmpty(this.getSearchQuery())) {
            this.filterItems(this.getSearchQuery());
        }

    }

    @Override
    public void clearSelection() {
        // Leaves selection mode, empties the selected items and lets restoreActivityState return
        // the host to its normal state.
        this.inSelectMode = false;
        this.items.clear();
        this.fileAdapter5.notifyDataSetChanged();
        this.restoreActivityState();
    }

    @Override
    public void toggleSelectAll() {
        // When every shown item is already selected, including when none are shown, the selection
        // is emptied; otherwise it becomes exactly the shown items. For example, with 3 shown and
        // 1 selected the count becomes 3, and a second press makes it 0.
        List shownItems = this.fileAdapter5.getItems();
        if (this.items.containsAll(shownItems)) {
            this.items.clear();
        } else {
            this.items.clear();
            this.items.addAll(shownItems);
        }

        this.fileAdapter5.notifyDataSetChanged();
        this.updateSelectionCount(this.items.size());
    }

    @Override
    public void selectItem(FileEntry2 fileEntry) {
        // A null entry still switches to selection mode and starts the action mode, with nothing
        // added.
        this.inSelectMode = true;
        if (fileEntry != null) {
            this.items.add(fileEntry);
        }

        this.fileAdapter5.notifyDataSetChanged();
        this.notifyActivitySelection();
        this.startActionMode();
        this.updateSelectionCount(this.items.size());
    }

    @Override
    public void swapItems(FileEntry2 fileEntry, FileEntry2 otherEntry) {
    }

    public void openFile(File file) {
        // Nothing happens unless the host is a SortedActivity with an unzip controller. The
        // controller's output path is set to the archive's own path, and a new SortedActivity
        // starts with type 13, code 4 and a one-element list holding that path.
        UnzipController controller = this.getActivity() instanceof SortedActivity
                ? ((SortedActivity) this.getActivity()).getUnzipController() : null;
        if (controller == null) {
            return;
        }

        controller.setOutputPath(file.getAbsolutePath());
        Analytics.logEvent("OpenFileFormat", FileUtils.getFileExtension(file.getAbsolutePath()));
        ArrayList paths = new ArrayList();
        paths.add(file.getAbsolutePath());
        Intent intent = FileIntents.createAppIntent(this.getContext(), SortedActivity.class)
                .putExtra("type", 13).putExtra("code", 4).putStringArrayListExtra("list", paths);
        this.startActivity(intent);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // An empty query restores the full sourceItems list; anything else filters it.
        if (TextUtils.isEmpty(editable)) {
            this.fileAdapter5.setItems(this.sourceItems);
            this.fileAdapter5.notifyDataSetChanged();
        } else {
            this.filterItems(editable.toString());
        }

    }

    @Override
    protected void filterItems(String query) {
        // Matching is a case-insensitive substring test on the entry name, e.g. query ZIP matches
        // backup.zip. Results go to a new list so sourceItems stays whole, and outside a search
        // copy nothing happens.
        if (this.sourceItems == null) {
            return;
        }

        ArrayList matches = new ArrayList();
        Iterator sourceIterator = this.sourceItems.iterator();

        while (sourceIterator.hasNext()) {
            FileEntry2 entry = (FileEntry2) sourceIterator.next();
            if (entry.getName().toLowerCase().contains(query.toLowerCase())) {
                matches.add(entry);
            }
        }

        this.fileAdapter5.setItems(matches);
        this.fileAdapter5.notifyDataSetChanged();
    }

    @Override
    @Subscribe
    public void onMediaFileChange(MediaFileChangedEvent changedEvent) {
        this.mediaFileChanged = true;
    }

    /**
     * Maps dialog radio ids to the sort codes saved through SortUtils: name 1, date 2, size 3,
     * ascending 4, descending 5, and -1 for any other id.
     */
    private int sortTypeFromId(int id) {
        int sortType;
        switch (id) {
            case R.id.sort_by_asc:
                sortType = 4;
                break;
            case R.id.sort_by_date:
                sortType = 2;
                break;
            case R.id.sort_by_desc:
                sortType = 5;
                break;
            case R.id.sort_by_name:
                sortType = 1;
                break;
            case R.id.sort_by_size:
                sortType = 3;
                break;
            default:
                sortType = -1;
        }
        return sortType;
    }

    /**
     * Inverse of sortTypeFromId, e.g. 5 gives sort_by_desc; any other code gives 0.
     */
    private int idFromSortType(int sortType) {
        int id;
        switch (sortType) {
            case 1:
                id = R.id.sort_by_name;
                break;
            case 2:
                id = R.id.sort_by_date;
                break;
            case 3:
                id = R.id.sort_by_size;
                break;
            case 4:
                id = R.id.sort_by_asc;
                break;
            case 5:
                id = R.id.sort_by_desc;
                break;
            default:
                id = 0;
        }
        return id;
    }
}
