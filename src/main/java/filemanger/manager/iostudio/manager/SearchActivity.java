/*
 * File search screen. Each query runs on a worker thread through SearchTask, either as a
 * breadth-first walk of the storage roots (or of a given rootPath) or as a name lookup through
 * MediaUtils. Results come back through onSearchResults onto the UI thread and into
 * SearchResultAdapter. A support ActionMode plus a CommonControlFragment provide selection, and
 * the ItemSelector methods turn the selected paths into FileEntry2 objects. EventBus events for
 * delete, rename, move, copy, hiding and media removal either edit the result list in place or set
 * a flag that re-runs the search in onResume.
 */
package filemanger.manager.iostudio.manager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import filemanger.manager.iostudio.manager.bean.MyDiskInfo;
import filemanger.manager.iostudio.manager.utils.CommonUtils;
import filemanger.manager.iostudio.manager.utils.DiskUtils;
import filemanger.manager.iostudio.manager.utils.InstallPermissionHelper;
import filemanger.manager.iostudio.manager.utils.MediaUtils;
import filemanger.manager.iostudio.manager.utils.SettingsUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;
import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.EmptyViewObserver;
import filemanger.manager.iostudio.manager.view.UnzipController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.Analytics;
import unnamed.CommonControlFragment;
import unnamed.FileEntry2;
import unnamed.StringListModel;
import unnamed.FileOperation;
import unnamed.HideFileDb;
import unnamed.ItemSelector;
import unnamed.JavaFileEntry;
import unnamed.LabelModel;
import unnamed.ScrollGradientListener;
import unnamed.SearchResultAdapter;

public class SearchActivity extends BaseActivity implements TextWatcher, View.OnClickListener, View.OnKeyListener, ItemSelector, UnzipController.PathCallback {

    private EditText searchInput;
    private ProgressBar progressBar;
    private View clearButton;
    private SearchResultAdapter adapter;
    private EmptyViewObserver fileList;
    private ScrollGradientListener gradientScrollListener;
    private DragSelectView dragSelectView;
    private UnzipController pathPicker;
    private InstallPermissionHelper resultHandler;
    /**
     * Worker for the latest search; startSearch interrupts the previous one before replacing this
     * reference.
     */
    private Thread searchThread;
    private ActionMode actionMode;
    private SelectionListener selectionListener;
    /**
     * Child-entry counts keyed by directory path from the last delivered result set; read by
     * getResultCount.
     */
    private Map<String, Integer> resultCounts;
    /**
     * Optional search root taken from the launching Intent; when it is non-empty, every search
     * walks only beneath it, recursively.
     */
    private String rootPath;
    /**
     * Set by rename, move and copy events; onResume consumes it and re-runs the search.
     */
    private boolean needsRefresh = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setTheme(ThemeUtils.getCurrentThemeStyle());
        initViews();

        setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_back);


        rootPath = getIntent().getStringExtra("rootPath");
        fileList = new EmptyViewObserver((ViewGroup) findViewById(R.id.content_pane), true, isInDownloads(rootPath), adapter);
        // Tapping the hint hides it and re-runs the current text as a deep search; onKey is what
        // shows the hint after a quick search.
        fileList.setHintClickListener(v -> {
            onClearClicked(v);
        });

        dragSelectView.setOnDragSelectListener(new DragSelectView.OnDragSelectListener() {
            @Override
            public void onSelectionActivated(boolean activated) {

            }

            @Override
            public void onItemDragged(View itemView, int position) {
                // Each row keeps its CheckBox as a tag under R.id.checkbox, and toggling it is how
                // drag-selection marks rows; rows without that tag are ignored.
                if (itemView == null) return;
                Object holder = itemView.getTag(R.id.checkbox);
                if (holder instanceof CheckBox)
                    ((CheckBox) holder).toggle();
            }
        });

        resultHandler = new InstallPermissionHelper(this);
        // Registered here and unregistered in onDestroy, so the activity receives events only
        // while it exists.
        EventBus.getDefault().register(this);

    }

    private void onClearClicked(View v) {
        fileList.setHintVisibility(View.GONE);
        startSearch(searchInput.getText().toString(), true);
    }

    public void startDragSelect(int position) {
        dragSelectView.updateSelection(true, position);
    }


    private String getDownloadsPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * Null-safe prefix test against the absolute path of the public Downloads directory.
     */
    private boolean isInDownloads(String path) {
        return path != null  && path.startsWith(getDownloadsPath());
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * Opens the ActionMode and shows the shared control fragment; ending the ActionMode later
     * clears the selection and removes that fragment through setupToolbar.
     */
    public void enterSelectionMode() {
        startSelection();
        showCommonFragment();
    }

    private void showCommonFragment() {
        final String TAG = "common";
        FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by the common tag keeps repeated calls from stacking a second
        // control fragment.
        Fragment fragment = fm.findFragmentByTag(TAG);
        if (fragment != null)
            return;
        fragment = new CommonControlFragment();
        ((CommonControlFragment) fragment).setFragmentTag(getClass().getName());
        fm.beginTransaction().replace(R.id.fragment_container, fragment, TAG).commitAllowingStateLoss();
    }

    public void setupToolbar() {

        // Called when the ActionMode is destroyed: clears the adapter's selection and removes the
        // common control fragment if it is showing.
        adapter.clearSelection();
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("common");
        if (null != fragment) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
         }
    }


    /**
     * Pushes the count both to the ActionMode title, when a mode is open, and to the registered
     * listener.
     */
    public void updateSelectionCount(int selected) {

        if (actionMode != null)
            actionMode.setTitle(getString(R.string._selected, selected));

        if (selectionListener != null)
            selectionListener.onSelectionCountChanged(selected);
    }

    public void startSelection() {
        actionMode = this.startSupportActionMode(new ActionMode.Callback() {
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
                if (item.getItemId() == R.id.select_all)
                    adapter.toggleSelectAll();
                // Returning false here leaves the mode open after Select all has been toggled.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing the field before cleanup means a later closeActionMode call returns
                // false instead of finishing a mode that is already gone.
                actionMode = null;
                setupToolbar();
            }
        });
    }

    /**
     * Returns true only when an ActionMode was open, which lets onBackPressed end selection
     * instead of leaving the screen.
     */
    public boolean closeActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (closeActionMode())
            return;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down what onCreate and initViews set up: the result helper, the text watcher, the
        // EventBus subscription, the empty-view observer, the scroll listener and any path picker.
        resultHandler.clear();
        if (searchThread != null)
            searchThread.interrupt();
        searchInput.removeTextChangedListener(this);
        EventBus.getDefault().unregister(this);
        if (null != fileList)
            fileList.detach();
        if (null != dragSelectView)
            dragSelectView.removeOnScrollListener(gradientScrollListener);
        if (pathPicker != null)
            pathPicker.release();
    }

    public InstallPermissionHelper getResultHandler() {
        return resultHandler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results matching the install helper's request code go to that helper; any other result
        // reaches the path picker only when a picker exists and reports it can extract.
        if (requestCode == resultHandler.getRequestCode()) {
            resultHandler.onActivityResult(requestCode, resultCode, data);
        } else if (pathPicker != null && pathPicker.canExtract()) {
            pathPicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initViews() {

        progressBar = findViewById(R.id.progress);
        searchInput = findViewById(R.id.edit);
        searchInput.setOnKeyListener(this);
        searchInput.addTextChangedListener(this);

        clearButton = findViewById(R.id.clear);
        clearButton.setOnClickListener(this);

        searchInput.requestFocus();
        searchInput.postDelayed(this::focusSearchInput, 200);

        dragSelectView = findViewById(com.managertask.phoenix.R.id.recyclerview);
        gradientScrollListener = new ScrollGradientListener(findViewById(R.id.gradient));
        dragSelectView.addOnScrollListener(gradientScrollListener);

        dragSelectView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new SearchResultAdapter(this);
        // The adapter's deep-search trigger re-runs the current text with deepSearch set to true.
        adapter.setDeepSearchListener(this::searchCurrentText);
        dragSelectView.setAdapter(adapter);

    }

    private void focusSearchInput() {
        CommonUtils.setSoftInputVisible(searchInput, true);
    }

    private void searchCurrentText() {
        startSearch(searchInput.getText().toString(), true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        searchInput.setText("");
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter on key release runs a quick search (deepSearch false), shows the hint that offers
        // a deep search, and hides the keyboard; returning true consumes the key.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
            fileList.setHintVisibility(View.VISIBLE);
            startSearch(searchInput.getText().toString(), false);
            CommonUtils.setSoftInputVisible(searchInput, false);
            return true;
        }
        return false;
    }

    /**
     * A non-empty rootPath overrides the deepSearch flag and always produces a recursive walk
     * under that root. Otherwise deepSearch chooses between walking all disks and the MediaUtils
     * lookup. Interrupting the old thread only sets its interrupt flag, which the recursive loop
     * checks between files.
     */
    public void startSearch(String text, boolean deepSearch) {
        progressBar.setVisibility(View.VISIBLE);
        Thread oldThread = searchThread;
        if (oldThread != null)
            oldThread.interrupt();
        SearchTask searchTask = TextUtils.isEmpty(rootPath) ? new SearchTask(text, this, deepSearch) : new SearchTask(text, this, true, rootPath);
        searchThread = new Thread(searchTask);
        searchThread.start();

    }

    /**
     * Called from the worker thread, so the adapter update is posted to the UI thread.
     */
    public void onSearchResults(final List<String> files, final boolean deepSearch, Map<String, Integer> counts) {
        final Thread worker = Thread.currentThread();
        runOnUiThread(() -> {
            if (worker == searchThread)
                showResults(deepSearch, files, counts);
        });
    }

    private void showResults(boolean deepSearch, List<String> files, Map<String, Integer> counts) {
        progressBar.setVisibility(View.GONE);
        // Non-empty quick results get an extra empty-string entry appended after the real paths;
        // deep results and empty quick results never get it.
        if (!deepSearch && files.size() > 0)
            files.add("");
        adapter.setItems(files);
        adapter.notifyDataSetChanged();
        // Counts are swapped in together with the item list, so getResultCount matches the rows
        // now shown.
        resultCounts = counts;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button is visible only while the field holds text; clicking it empties the
        // field, and this callback then hides the button again.
        clearButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    /**
     * Wraps each selected path in a JavaFileEntry; returns null rather than an empty list when
     * nothing is selected, so callers of getItems receive null in that case.
     */
    private ArrayList<FileEntry2> getSelectedItems() {
        List<String> selected = adapter.getSelected();
        if (!selected.isEmpty()) {
            ArrayList<FileEntry2> selectedFiles = new ArrayList<>();
            for (String path : selected) {
                selectedFiles.add(new JavaFileEntry(path));
            }
            return selectedFiles;
        }
        return null;
    }

    @Override
    public List<FileEntry2> getItems() {
        return getSelectedItems();
    }

    @Override
    public FileEntry2 getFirstItem() {
        // Returns an entry only when exactly one path is selected; no selection or several
        // selections give null.
        List<FileEntry2> selected = getSelectedItems();
        if (selected != null && selected.size() == 1)
            return selected.get(0);
        return null;
    }

    @Override
    public void swapItems(FileEntry2 source, FileEntry2 target) {
        //Do nothing
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveRefreshEvent(FileOperation re) {
        // Runs on the main thread. Delete removes every target path from both the items and the
        // selection, then refreshes the count. Rename expects exactly two targets, the old path
        // followed by the new path. Move, copy and rename all set needsRefresh so that onResume
        // reloads the results.
        List<FileEntry2> targetFiles = re.targets;
        List<String> allItems = adapter.getItems();
        switch (re.operation) {
            case DELETE: {
                closeActionMode();
                if (targetFiles != null && !targetFiles.isEmpty() && allItems != null) {
                    List<String> deletedPaths = new ArrayList<>();
                    for (FileEntry2 file : targetFiles)
                        deletedPaths.add(file.getAbsolutePath());
                    adapter.getItems().removeAll(deletedPaths);
                    adapter.getSelected().removeAll(deletedPaths);
                    updateSelectionCount(adapter.getSelected().size());
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            case RENAME: {
                // For example, targets [/a/old.txt, /a/new.txt] replace the first row equal to
                // /a/old.txt with /a/new.txt and redraw only that row; rows beyond the first match
                // are left unchanged.
                if (targetFiles != null && targetFiles.size() == 2 && allItems != null) {
                    closeActionMode();
                    for (int i = 0; i < allItems.size(); i++) {
                        if (allItems.get(i).equals(targetFiles.get(0).getAbsolutePath())) {
                            allItems.set(i, targetFiles.get(1).getAbsolutePath());
                            adapter.notifyItemChanged(i);
                            break;
                        }
                    }
                }
                needsRefresh = true;
                break;
            }
            case MOVE:
            case COPY:
                
                needsRefresh = true;
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.trackPage("SearchPage");
        // A pending refresh ends selection and re-runs the current text as a quick search, so
        // paths changed by move, copy or rename are reloaded.
        if (needsRefresh) {
            needsRefresh = false;
            closeActionMode();
            isMultiSelect();
            if (searchInput.getText() != null) {
                startSearch(searchInput.getText().toString(), false);
            }
        }
        // An extraction that the path picker has prepared is started on resume, unless it is
        // already running.
        if (pathPicker != null && pathPicker.canExtract() && !pathPicker.isRunning()) {
            pathPicker.startExtract();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileHidden(StringListModel event) {
        if (event == null || event.values == null || adapter == null || adapter.getItems() == null)
            return;
        // The event's paths are copied first, then every adapter row equal to any of them is
        // removed through the iterator, so duplicate rows are removed as well.
        List<String> files = new ArrayList<>(event.values);
        List<String> adapterItems = adapter.getItems();
        Iterator<String> adapterIter = adapterItems.iterator();
        while (adapterIter.hasNext()) {
            String itemPath = adapterIter.next();
            for (String hiddenPath : files) {
                if (itemPath.equals(hiddenPath)) {
                    adapterIter.remove();
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    public UnzipController getPathPicker() {
        // Created lazily and reused until onPathChosen releases it and clears the field.
        if (pathPicker == null)
            pathPicker = new UnzipController(this, this);
        return pathPicker;
    }

    public int getResultCount(String path) {
        // Returns 0 before any search has finished, or for a path with no recorded count, such as
        // a plain file.
        return resultCounts != null && resultCounts.get(path) != null
                ? resultCounts.get(path) : 0;
    }

    @Override
    public void onPathChosen(String selectedPath) {
        // Opens the chosen path in FileExploreActivity and closes the search screen unless the
        // activity is already finishing. The picker is released and dropped in both cases, so
        // getPathPicker builds a fresh one next time.
        if (!isFinishing()) {
            Intent intent = new Intent(this, FileExploreActivity.class);
            intent.putExtra("path", selectedPath);
            startActivity(intent);
            finish();
        }
        if (pathPicker != null) {
            pathPicker.release();
            pathPicker = null;
        }
    }

    /**
     * With no thread mode set, this subscriber runs on the posting thread. Rows whose path starts
     * with the label are filtered there, and only the adapter notification is posted to the UI
     * thread.
     */
    @Subscribe
    public void onExternalMediaRemoved(LabelModel label) {
        if (label == null || label.label == null ||
                adapter == null)
            return;
        List<String> items = adapter.getItems();
        if (items == null)
            return;
        List<String> toRemove = new ArrayList<>();
        for (String path : items)
            if (path.startsWith(label.label))
                toRemove.add(path);
        items.removeAll(toRemove);
        runOnUiThread(this::refreshAdapter);
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Worker body for one search. pending is a FIFO queue, which makes the recursive walk
     * breadth-first. The constructor seeds it with every disk root, or with rootPath alone, and
     * leaves it empty for non-recursive searches. The activity is reached only through its own
     * field.
     */
    static class SearchTask implements Runnable {

        String query;
        boolean recursive;
        SearchActivity activity;
        Queue<File> pending;
        String rootPath;


        public SearchTask(String query, SearchActivity activity, boolean recursive) {
            this(query, activity, recursive, null);
        }

        public SearchTask(String query, SearchActivity activity, boolean recursive, String rootPath) {
            super();

            this.query = query;
            this.activity = activity;
            this.recursive = recursive;
            this.rootPath = rootPath;
            this.pending = new LinkedList<>();
            if (recursive) {
                if (TextUtils.isEmpty(rootPath)) {
                    for (MyDiskInfo stg : DiskUtils.getAllDisks())
                        pending.offer(new File(stg.getPath()));
                } else pending.offer(new File(rootPath));
            }
        }

        @Override
        public void run() {
            // Fills the hide table's cache, which both search paths read through isHidden.
            HideFileDb.getInstance().loadHidden();
            List<String> results = new ArrayList<>();
            Map<String, Integer> resultCounts = new HashMap<>();
            if (recursive) {
                File file;
                File recycleBin = StorageFiles.getRecycleBinDirectory();
                String recycle = recycleBin.getAbsolutePath();
                // Each polled entry first checks for interruption, so a replaced search stops at
                // the next file.
                while ((file = pending.poll()) != null) {
                    if (Thread.currentThread().isInterrupted())
                        break;
                    // Both sides are lowercased, so the query jpg matches Photo.JPG.
                    String name = file.getName().toLowerCase();
                    
                    // Paths with a hidden segment (when hidden files are off) and paths listed in
                    // HideFileDb are skipped with continue. That skip also stops the walk from
                    // descending into them, so their whole subtree is left out.
                    // The bin itself lies under a hidden folder, so a walk rooted at the bin
                    // does not apply the hidden-segment rule to its entries.
                    boolean inRootedBin = recycle.equals(rootPath) && file.getAbsolutePath().startsWith(recycle);
                    if (!SettingsUtils.getShowHidden() && !inRootedBin && CommonUtils.hasHiddenSegment(file.getAbsolutePath())) {
                        continue;
                    } else if (HideFileDb.getInstance().isHidden(file.getAbsolutePath())) {
                        continue;
                    } else if (name.contains(query.toLowerCase())) {
                        // A name match is recorded unless the search is rooted at the recycle bin.
                        // In that case only paths that contain IN_MANAGER_RECYCLE_TAG without
                        // ending in it are kept.
                        if (TextUtils.isEmpty(rootPath) || !rootPath.equals(recycle)
                                || (file.getAbsolutePath().contains("IN_MANAGER_RECYCLE_TAG")
                                && !file.getAbsolutePath().endsWith("IN_MANAGER_RECYCLE_TAG"))) {
                            // Matching directories also get a count of visible children: entries
                            // that are not in HideFileDb and, unless hidden files are shown, do
                            // not start with a dot. For example, a folder holding a.txt, .cfg and
                            // a HideFileDb-listed b.jpg counts 1 with hidden files off.
                            if (file.isDirectory()) {
                                File[] arrfile = file.listFiles();
                                int count = 0;
                                if (null != arrfile) {
                                    for (File file1 : arrfile) {
                                        if (!file1.getName().startsWith(".") || SettingsUtils.getShowHidden()) {

                                            if (!HideFileDb.getInstance().isHidden(file1.getAbsolutePath()))
                                                count++;
                                        }
                                    }
                                }
                                resultCounts.put(file.getAbsolutePath(), count);
                            }
                            results.add(file.getAbsolutePath());
                        }

                    }
                    // The condition reduces to this: descend when the walk is rooted at the
                    // recycle bin, or when the directory lies outside the recycle-bin path.
                    // Whole-storage searches and other rooted searches therefore never enter the
                    // recycle bin. Directories are queued whether or not their own name matched.
                    if (file.isDirectory() && (!TextUtils.isEmpty(rootPath)
                            && (TextUtils.isEmpty(rootPath) || rootPath.equals(recycle))
                            || !file.getAbsolutePath().startsWith(recycle))) {
                        File[] children = file.listFiles();
                        if (children == null || children.length == 0)
                            continue;
                        for (File child : children)
                            pending.offer(child);
                    }
                }
            } else {
                // The MediaUtils path list is taken as it comes; for directories, only the same
                // child counts as the walk are added, and the walk's hidden-path skips and
                // interrupt check are not applied to the listed paths.
                List<String> res = MediaUtils.searchFilesByName(query);
                if (res != null) {
                    for (String temp : res) {
                        File file = new File(temp);
                        if (file.isDirectory()) {
                            File[] files = file.listFiles();
                            int count = 0;
                            if (null != files) {
                                for (File file1 : files) {
                                    if (!file1.getName().startsWith(".") || SettingsUtils.getShowHidden()) {

                                        if (!HideFileDb.getInstance().isHidden(file1.getAbsolutePath()))
                                            count++;
                                    }
                                }
                            }
                            resultCounts.put(file.getAbsolutePath(), count);
                        }
                    }
                    results.addAll(res);
                }
            }
            // Results are delivered only when the task was not interrupted.
            if (null != activity && !Thread.currentThread().isInterrupted())
                activity.onSearchResults(results, recursive, resultCounts);
        }
    }
}
