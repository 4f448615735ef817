/*
 * Shows the device's documents in a list, sorted by the saved document sort settings and kept in
 * step with file operations that arrive on the event bus. Files come from a shared category cache
 * when present, otherwise from an asynchronous scan whose sorted result is written back to that
 * cache. An instance given a list through setAllFiles acts as a search view: it filters that list
 * by name as the host activity's search text changes, and it edits the list directly instead of
 * rescanning. Selection mode is shared with the host activity and an action mode, and
 * onViewInflated must run before any selection call because it creates the selection list.
 */
package unnamed;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.MediaLoadListener;
import filemanger.manager.iostudio.manager.utils.MediaUtils;
import filemanger.manager.iostudio.manager.utils.SortUtils;
import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.EmptyViewObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DocumentsFragment extends BaseRecyclerFragment
        implements ItemSelector, Dismissible, TextChangeListener {

    /**
     * True from startSelection until exitSelectMode; canDismiss reads it to decide whether a
     * dismissal is consumed.
     */
    private boolean selectMode;
    /**
     * Set only when the host is a SortedActivity, and cleared in onDestroyActionMode, so it stays
     * null otherwise.
     */
    private ActionMode actionMode;
    private DocumentsAdapter adapter;
    /**
     * Null until onViewInflated creates it, so every selection method depends on the view having
     * been inflated first.
     */
    private List<FileEntry2> selectedFiles;
    /**
     * Non-null only for the search instance; its presence switches onResume, file events,
     * filtering and text changes to that instance's behaviour.
     */
    private List<FileEntry2> allFiles;
    /**
     * Told in onViewInflated whether this is the search instance, and detached in onDestroyView.
     */
    private EmptyViewObserver dragSelectHelper;
    /**
     * Set by media change events and consumed in onResume, so a reload waits until the fragment is
     * visible again.
     */
    private boolean mediaChanged;

    /**
     * Must be called before the view is inflated, because onViewInflated passes whether this list
     * is present to the observer it builds.
     */
    public void setAllFiles(List<FileEntry2> files) {
        allFiles = files;
    }

    public List<FileEntry2> getSelectedFiles() {
        return selectedFiles;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreen("Documents");
        // Only the main instance reloads; the flag is reset afterwards, so several media events
        // while away still cause one reload.
        if (mediaChanged && !hasAllFiles()) {
            reloadFiles();
            mediaChanged = false;
        }
    }

    private boolean hasAllFiles() {
        return allFiles != null;
    }

    private String getSearchText() {
        // Returns null when the host is not a SortedActivity.
        FragmentActivity activity = getActivity();
        return activity instanceof SortedActivity
                ? ((SortedActivity) activity).getSearchQuery()
                : null;
    }

    /**
     * A null file enters selection mode with nothing selected, as the Select menu item does. The
     * action mode is started before the count is set, so the count can reach its title.
     */
    public void startSelection(FileEntry2 file) {
        selectMode = true;
        if (file != null) {
            selectedFiles.add(file);
        }
        adapter.notifyDataSetChanged();
        bindActivityFragment();
        startActionMode();
        updateSelectionCount(selectedFiles.size());
    }

    /**
     * Starts selection mode on the host activity only; onPrepareActionMode returns false, so the
     * menu inflated in onCreateActionMode is not rebuilt.
     */
    private void startActionMode() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof SortedActivity)) {
            return;
        }
        SortedActivity sortedActivity = (SortedActivity) activity;
        actionMode = sortedActivity.startSelectionActionMode(
                new ActionMode.Callback() {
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
                            toggleSelectAll();
                        }
                        return true;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // The field is cleared before exitSelectMode, so closing the action mode
                        // by its own button or by finish() both leave selection mode.
                        actionMode = null;
                        exitSelectMode();
                    }
                });
    }

    /**
     * Updates the selection count in the action mode title.
     * @param count The number of selected items.
     */
    public void updateSelectionCount(int count) {
        // The title is set only while an action mode exists, but the activity's own counter is
        // updated in either case.
        if (actionMode != null) {
            actionMode.setTitle(getString(R.string._selected, count));
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            SortedActivity sortedActivity = (SortedActivity) activity;
            sortedActivity.updateSelectedCount(count);
        }
    }

    /**
     * If every listed item is already selected the selection is emptied, otherwise it becomes
     * exactly the listed items. Example: 3 items with 1 selected gives 3 selected; the next call
     * gives 0. An empty list counts as fully selected and just clears.
     */
    public void toggleSelectAll() {
        List<FileEntry2> items = adapter.getItems();
        if (selectedFiles.containsAll(items)) {
            selectedFiles.clear();
        } else {
            selectedFiles.clear();
            selectedFiles.addAll(items);
        }
        adapter.notifyDataSetChanged();
        updateSelectionCount(selectedFiles.size());
    }

    /**
     * Reached from the action mode's destroy callback, canDismiss and isMultiSelect, and always
     * leaves the selection empty.
     */
    public void exitSelectMode() {
        selectMode = false;
        selectedFiles.clear();
        adapter.notifyDataSetChanged();
        clearActivityState();
    }

    public void bindActivityFragment() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            SortedActivity sortedActivity = (SortedActivity) activity;
            // Tells the host activity which fragment holds the selection, using a fixed tag.
            sortedActivity.enterSelectionMode("DocumentsFragment");
        }
    }

    public void clearActivityState() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            SortedActivity sortedActivity = (SortedActivity) activity;
            sortedActivity.exitSelectionMode();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing first keeps items from an earlier inflation from being added a second time.
        menu.clear();
        inflater.inflate(R.menu.sort_item_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.search) {
            openFilteredFragment();
        } else if (item.getItemId() == R.id.select) {
            startSelection(null);
            Analytics.logEvent("DocumentShortcutManage", "Select");
        } else if (item.getItemId() == R.id.refresh) {
            reloadFiles();
            Analytics.logEvent("DocumentShortcutManage", "RefreshClick");
        } else if (item.getItemId() == R.id.sort) {
            showSortDialog();
        }
        // Each handled item still falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void reloadFiles() {
        // Dropping the cached document list makes loadFiles miss the cache and rescan.
        FileListCache.getInstance().removeCategory(FileListCache.FileCategory.DOC);
        refreshFiles();
    }

    private void showSortDialog() {
        View dialogView =
                LayoutInflater.from(getContext()).inflate(R.layout.dialog_sort, null, false);
        RadioGroup sortByGroup = dialogView.findViewById(R.id.sort_by);
        RadioGroup sortOrderGroup = dialogView.findViewById(R.id.sort_by_order);
        RadioButton ascButton = dialogView.findViewById(R.id.sort_by_asc);
        RadioButton descButton = dialogView.findViewById(R.id.sort_by_desc);

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sort_by)
                .setView(dialogView)
                .setPositiveButton(
                        R.string.ok,
                        (dialog, which) ->
                                applySortSettings(sortByGroup, sortOrderGroup, dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .show();

        // The listener is attached before the saved values are checked, so restoring the sort key
        // also sets the order buttons' labels; the saved order is then checked again on the next
        // line.
        sortByGroup.setOnCheckedChangeListener(
                (group, checkedId) ->
                        updateSortLabels(
                                ascButton, descButton, sortOrderGroup, group, checkedId));
        int[] saved = loadSortSettings();
        sortByGroup.check(toRadioId(saved[0]));
        sortOrderGroup.check(toRadioId(saved[1]));
    }

    /**
     * Saves both choices, then re-sorts the list the adapter is currently showing. The fragment
     * check covers a dialog confirmed after the fragment is gone.
     */
    private void applySortSettings(
            RadioGroup sortByGroup, RadioGroup orderGroup, DialogInterface dialog, int which) {
        if (!isFragmentAlive()) {
            return;
        }
        int checkedId = sortByGroup.getCheckedRadioButtonId();
        // Example: the name button gives code 1 and the ascending button gives code 4.
        int sortBy = toSortCode(checkedId);
        SortUtils.setDocSort(sortBy);
        int orderCheckedId = orderGroup.getCheckedRadioButtonId();
        int sortOrder = toSortCode(orderCheckedId);
        SortUtils.setDocSubSort(sortOrder);
        List<FileEntry2> items = adapter.getItems();
        sortFiles(sortBy, sortOrder, items);
        adapter.notifyDataSetChanged();
    }

    /**
     * The wording of the ascending and descending buttons changes with the sort key; the saved
     * order, or ascending when none is saved, is then re-checked.
     */
    private void updateSortLabels(RadioButton ascButton, RadioButton descButton,
            RadioGroup sortOrderGroup,
            RadioGroup sortByGroup, int checkedId) {
        if (checkedId == R.id.sort_by_name) {
            ascButton.setText(R.string.sort_by_name_toast);
            descButton.setText(R.string.sort_by_name_toast_desc);

        } else if (checkedId == R.id.sort_by_size) {
            ascButton.setText(R.string.sort_by_size_toast);
            descButton.setText(R.string.sort_by_size_toast_desc);

        } else if (checkedId == R.id.sort_by_date) {
            ascButton.setText(R.string.sort_by_date_toast);
            descButton.setText(R.string.sort_by_date_toast_desc);
        }
        int order = SortUtils.getDocSubSort();
        if (order == SortUtils.TYPE_NONE) {
            order = SortUtils.TYPE_SORT_BY_ASC;
        }
        int idRes = toRadioId(order);
        sortOrderGroup.check(idRes);
    }

    /**
     * A stored TYPE_NONE means no setting has been saved, which falls back to date and ascending.
     */
    private int[] loadSortSettings() {
        int sortBy = SortUtils.getDocSort();
        if (sortBy == SortUtils.TYPE_NONE) {
            sortBy = SortUtils.TYPE_DATE;
        }
        int order = SortUtils.getDocSubSort();
        if (order == SortUtils.TYPE_NONE) {
            order = SortUtils.TYPE_SORT_BY_ASC;
        }
        // Index 0 holds the sort key code and index 1 the order code.
        return new int[]{sortBy, order};
    }

    /**
     * Order code 4, the ascending button, picks one flag for each sort call and any other code
     * picks the other. Example: sortBy 2 with order 5 calls sortEntriesByDate with false. Key
     * codes outside 1 to 3, such as -1, leave the list as it was.
     */
    private void sortFiles(int sortBy, int order, List<FileEntry2> files) {
        switch (sortBy) {
            case 1:
                if (order == 4) {
                    SortUtils.sortEntriesByName(files, false);
                } else {
                    SortUtils.sortEntriesByName(files, true);
                }
                break;
            case 2:
                if (order == 4) {
                    SortUtils.sortEntriesByDate(files, true);
                } else {
                    SortUtils.sortEntriesByDate(files, false);
                }
                break;
            case 3:
                if (order == 4) {
                    SortUtils.sortEntriesByLastModified(files, true);
                } else {
                    SortUtils.sortEntriesByLastModified(files, false);
                }
                break;
            default:
                break;
        }
    }

    // Maps a radio button id of the sort dialog to its stored sort code.
    private int toSortCode(int checkedId) {
        // Sort key ids are tested first, then order ids; any other id, including -1 when no button
        // is checked, maps to -1.
        if (checkedId == R.id.sort_by_name) {
            return 1;
        } else if (checkedId == R.id.sort_by_size) {
            return 3;
        } else if (checkedId == R.id.sort_by_date) {
            return 2;
        }
        switch (checkedId) {
            case R.id.sort_by_asc:
                return 4;
            case R.id.sort_by_desc:
                return 5;
        }
        return -1;
    }

    /**
     * Reverses toSortCode for codes 1 to 5; any other code gives 0.
     */
    private int toRadioId(int sortCode) {
        switch (sortCode) {
            case 1:
                return R.id.sort_by_name;
            case 3:
                return R.id.sort_by_size;
            case 2:
                return R.id.sort_by_date;
            case 4:
                return R.id.sort_by_asc;
            case 5:
                return R.id.sort_by_desc;
        }
        return 0;
    }

    /**
     * Opens a search instance over the items shown now, so searching filters only within them;
     * nothing opens when the list is null or empty.
     */
    protected void openFilteredFragment() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof SortedActivity)) {
            return;
        }
        SortedActivity sortedActivity = (SortedActivity) activity;
        DocumentsFragment newFragment = new DocumentsFragment();

        List<FileEntry2> items = adapter.getItems();
        if (items == null || items.size() == 0) {
            return;
        }
        newFragment.setAllFiles(adapter.getItems());
        sortedActivity.showFragment(newFragment);
        sortedActivity.setSearchMode(true);
    }

    @Override
    protected String getTitle2() {
        return getString(R.string.documents);
    }

    /**
     * Registers with the host activity and creates the selection list before loading and before
     * subscribing to events, since event handling uses that list.
     */
    @Override
    protected void onViewInflated(View rootView) {
        super.onViewInflated(rootView);
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            SortedActivity sortedActivity = (SortedActivity) activity;
            sortedActivity.addDismissible(this);
            sortedActivity.setTextChangeListener(this);
        }
        selectedFiles = new ArrayList<>();
        recyclerView.setOnDragSelectListener(new DragSelectView.OnDragSelectListener() {
            @Override
            public void onSelectionActivated(boolean selected) {

            }

            @Override
            public void onItemDragged(View view, int pos) {
                // A drag can report a position that has no view.
                if (view == null) {
                    return;
                }
                // Toggles the checkbox that the row stored as a tag, if it has one.
                Object tag = view.getTag(com.obrobex.rate.R.id.checkbox);
                if (tag instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) tag;
                    checkBox.toggle();
                }
            }
        });
        loadFiles(true);
        EventBus.getDefault().register(this);
        dragSelectHelper = new EmptyViewObserver((ViewGroup) rootView, allFiles != null, true,
                adapter);
    }

    /**
     * Matches files by comparing each target's path with each item's absolute path. The selection
     * is pruned first and its count refreshed, then the same scratch list is cleared and reused
     * for the items on screen.
     */
    private void removeFilesFromLists(List<FileEntry2> targets) {
        List<FileEntry2> items = adapter.getItems();
        if (items == null) {
            return;
        }
        ArrayList<FileEntry2> removedItems = new ArrayList<>();
        List<FileEntry2> selectedFiles = getSelectedFiles();
        if (selectedFiles != null) {
            for (FileEntry2 item : selectedFiles) {
                for (FileEntry2 deletedItem : targets) {
                    if (TextUtils.equals(deletedItem.getPath(), item.getAbsolutePath())) {
                        removedItems.add(item);
                    }
                }
            }
        }
        selectedFiles.removeAll(removedItems);
        updateSelectionCount(selectedFiles.size());
        removedItems.clear();
        for (FileEntry2 item : items) {
            for (FileEntry2 deletedItem : targets) {
                if (TextUtils.equals(deletedItem.getPath(), item.getAbsolutePath())) {
                    removedItems.add(item);
                }
            }
        }
        items.removeAll(removedItems);
        adapter.notifyDataSetChanged();
    }

    public void setLayoutColumns(int spanCount) {
        // Passes the column count to the recycler view's updateSelection.
        recyclerView.updateSelection(true, spanCount);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveRefreshEvent(FileOperation event) {
        // Copies the targets, so this handler works on its own list.
        ArrayList<FileEntry2> targets = new ArrayList<>(event.targets);
        switch (event.operation) {
            case RENAME:
                // Check if there at least two files (original and renamed)
                if (targets.size() < 2) {
                    return;
                }
                // Targets hold the original file at index 0 and the renamed one at index 1. If the
                // renamed file exists it replaces the original at the same index, keeping its
                // place; otherwise the whole list is reloaded. An original not found in the list
                // changes nothing.
                List<FileEntry2> items = adapter.getItems();
                FileEntry2 originalFile = targets.get(0);
                FileEntry2 renamedFile = targets.get(1);
                if (renamedFile.exists()) {
                    int replaceIdx = -1;
                    for (FileEntry2 item : items) {
                        if (item.getAbsolutePath().equals(originalFile.getPath())) {
                            replaceIdx = items.indexOf(item);
                            break;
                        }
                    }
                    if (replaceIdx >= 0) {
                        items.set(replaceIdx, renamedFile);
                        adapter.notifyItemChanged(replaceIdx);
                    }
                } else {
                    reloadFiles();
                }
                break;
            case DELETE:
            case COPY:
            case MOVE:
                // Finishing the action mode also leaves selection mode through its destroy
                // callback, before the list changes.
                ActionMode actionMode = this.actionMode;
                if (actionMode != null) {
                    actionMode.finish();
                }
                // The main instance rescans; the search instance removes entries whose path equals
                // a target's path from its own list, shows it, then filters it again by the
                // current search text.
                if (allFiles == null) {
                    reloadFiles();
                } else {
                    if (targets.size() == 0) {
                        return;
                    }
                    Iterator<FileEntry2> iterator = allFiles.iterator();
                    while (iterator.hasNext()) {
                        FileEntry2 item = iterator.next();
                        for (FileEntry2 deletedItem : targets) {
                            if (deletedItem.getPath().equals(item.getPath())) {
                                iterator.remove();
                            }
                        }
                    }
                    adapter.setItems(allFiles);
                    adapter.notifyDataSetChanged();
                    filterFiles(getSearchText());
                }
                break;
            // Removes the affected files from the shown list and the selection without a rescan.
            case PARTIAL_SUCCESS:
                if (event.targets != null) {
                    removeFilesFromLists(event.targets);
                }
                break;
        }
    }

    /**
     * A cache miss starts a scan; a hit is sorted on a background thread and shown, then rescanned
     * only when refreshInBackground is true.
     */
    private void loadFiles(boolean refreshInBackground) {
        setRefreshing(true);
        List<FileEntry2> cachedFiles = FileListCache.getInstance()
                .getCategory(FileListCache.FileCategory.DOC);
        if (cachedFiles == null) {
            scanDocuments();
        } else {
            MyApplication.getInstance().runInBackground(
                    () -> processLoadedFiles(cachedFiles, refreshInBackground));
        }
    }

    private void processLoadedFiles(List<FileEntry2> cachedFiles, boolean refreshInBackground) {
        // Applies the saved sort order off the main thread before handing the list over for
        // display.
        applySortOrder(cachedFiles);
        MyApplication.getInstance().runOnMainThread(() -> displayFiles(cachedFiles));
        if (refreshInBackground) {
            scanDocuments();
        }
    }

    private void displayFiles(List<FileEntry2> files) {
        setRefreshing(false);
        adapter.setItems(files);
        adapter.notifyDataSetChanged();
        // Only the search instance with search text re-applies its filter, so a refresh does not
        // wipe an active search.
        if (hasAllFiles() && !TextUtils.isEmpty(getSearchText())) {
            filterFiles(getSearchText());
        }
    }

    private void refreshFiles() {
        // Passes false so the cached list is shown without a follow-up scan.
        loadFiles(false);
    }

    private void scanDocuments() {
        // The scan result is passed to saveAndShowFiles.
        MediaUtils.loadDocumentsAsync(
                (MediaLoadListener<FileEntry2>) files -> saveAndShowFiles(files));
    }

    private void saveAndShowFiles(ArrayList<FileEntry2> docFiles) {
        // A scan can finish after the fragment is gone, so the result is dropped then.
        if (!isFragmentAlive()) {
            return;
        }
        applySortOrder(docFiles);
        // The list is sorted before it is cached, so a later cache hit is already ordered.
        FileListCache.getInstance().putCategory(FileListCache.FileCategory.DOC, docFiles);
        MyApplication.getInstance().runOnMainThread(() -> updateFileList(docFiles));
    }

    private void updateFileList(ArrayList<FileEntry2> files) {
        setRefreshing(false);
        adapter.setItems(files);
        adapter.notifyDataSetChanged();
        // Re-applies the search filter on the search instance in the same way as displayFiles.
        if (hasAllFiles() && !TextUtils.isEmpty(getSearchText())) {
            filterFiles(getSearchText());
        }
    }

    private void applySortOrder(List<FileEntry2> files) {
        // Reads the saved key and order, with their defaults, each time it runs.
        int[] sortSettings = loadSortSettings();
        sortFiles(sortSettings[0], sortSettings[1], files);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Orientation 1 is LinearLayoutManager.VERTICAL, and the list is not reversed.
        return new LinearLayoutManager(getActivity(), 1, false);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Created once and reused, so the field and the recycler view always share the same
        // adapter.
        if (adapter == null) {
            adapter = new DocumentsAdapter(this);
        }
        return adapter;
    }

    @Override
    public void onDestroyView() {
        // Undoes each registration made in onViewInflated, so no events or text changes reach a
        // fragment without a view.
        super.onDestroyView();
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            SortedActivity sortedActivity = (SortedActivity) activity;
            sortedActivity.removeDismissible(this);
            sortedActivity.setTextChangeListener(null);
        }
        EventBus.getDefault().unregister(this);
        if (dragSelectHelper != null) {
            dragSelectHelper.detach();
        }
    }

    @Override
    public List<FileEntry2> getItems() {
        // Returns the selection, not the list on screen.
        return selectedFiles;
    }

    @Override
    public boolean isMultiSelect() {
        // Leaves selection mode as a side effect and reports false.
        exitSelectMode();
        return false;
    }

    @Override
    public FileEntry2 getFirstItem() {
        // Returns the first selected file, or null when nothing is selected.
        List<FileEntry2> selectedFiles = getSelectedFiles();
        if (selectedFiles != null && !selectedFiles.isEmpty()) {
            return selectedFiles.get(0);
        }
        return null;
    }

    @Override
    public void swapItems(FileEntry2 source, FileEntry2 target) {
    }

    @Override
    public boolean canDismiss() {
        if (isSelectMode()) {
            exitSelectMode();
            return true;
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty text restores the full list; any other text filters it.
        if (TextUtils.isEmpty(s)) {
            adapter.setItems(allFiles);
            adapter.notifyDataSetChanged();
            return;
        }
        filterFiles(s.toString());
    }

    /**
     * Does nothing on the main instance. Matching is a case-insensitive substring test on file
     * names; example: query "Rep" keeps "annual_report.pdf".
     */
    public void filterFiles(String query) {
        if (allFiles == null) {
            return;
        }
        ArrayList<FileEntry2> filteredFiles = new ArrayList<>();

        for (FileEntry2 file : allFiles) {
            if (file.getName().toLowerCase().contains(query.toLowerCase())) {
                filteredFiles.add(file);
            }
        }
        adapter.setItems(filteredFiles);
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the posting thread, as no thread mode is set; it only sets the flag that onResume
     * checks.
     */
    @Subscribe
    public void onMediaFileChange(MediaFileChangedEvent event) {
        mediaChanged = true;
    }
}
