/*
 * Shows the contents of one storage folder as a list or a grid, with a tappable breadcrumb bar,
 * sorting, folder creation, multi-select and recycle-bin handling. onViewInflated builds the views
 * and calls reloadList, which lists the folder on a background thread through loadFiles and hands
 * the result to onFilesLoaded on the main thread, where the adapter's data list is refilled.
 * EventBus events (FileOperation, ShouldReloadEvent, CountHolder, TextValue) trigger reloads or
 * layout switches; the fragment registers in onCreateView and unregisters in onDestroyView.
 * Selection lives in selectedFiles and selectMode and is mirrored to the hosting
 * FileExploreActivity and to a support ActionMode. Sort type and order are stored separately for
 * paths under the public Downloads directory and for every other path.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SearchActivity;
import filemanger.manager.iostudio.manager.bean.MyDiskInfo;
import filemanger.manager.iostudio.manager.utils.CommonUtils;
import filemanger.manager.iostudio.manager.utils.DiskUtils;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.DocumentUriHelper;
import filemanger.manager.iostudio.manager.utils.InstallPermissionHelper;
import filemanger.manager.iostudio.manager.utils.SettingsUtils;
import filemanger.manager.iostudio.manager.utils.SortUtils;
import filemanger.manager.iostudio.manager.utils.SpUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;
import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.EmptyViewObserver;
import filemanger.manager.iostudio.manager.view.StoragePermissionHelper;
import filemanger.manager.iostudio.manager.view.UnzipController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主页面的ListFragment，包括内部和外部存储
 */
public class FileListFragment extends BaseTitledFragment implements
        View.OnClickListener, ItemSelector, Dismissible, StoragePermissionHelper.PermissionCallback, UnzipController.PathCallback {

    /**
     * Its drag callback toggles the CheckBox that each row stores as a view tag, so dragging
     * across rows changes their checked state one row at a time.
     */
    private DragSelectView recyclerView;
    /**
     * Adapter attached to recyclerView; it is set to listAdapter or gridAdapter in onViewInflated
     * and switchViewType, and the data list moves with it on each switch.
     */
    private BaseFileListAdapter adapter;
    /**
     * Requests storage access; results come back through onPermissionGranted, and onActivityResult
     * forwards to it only when neither the install helper nor an extracting controller claims the
     * request.
     */
    private StoragePermissionHelper selectionHelper;
    /**
     * Released in onDestroyView and released and set to null in onPathChosen, so the next
     * getSelectionModeView call builds a fresh controller.
     */
    private UnzipController selectionModeView; // Lazy-initialized in getSelectionModeView()
    /**
     * Non-null only while the action mode started by startActionMode is alive; onDestroyActionMode
     * sets it back to null.
     */
    private ActionMode actionMode;
    /**
     * Live list of chosen entries, created in onViewInflated; getItems hands out this same list,
     * so callers see later changes.
     */
    private List<FileEntry2> selectedFiles;
    /**
     * True from beginSelection until exitSelectMode; canDismiss reads it to decide whether a back
     * press only leaves selection.
     */
    private boolean selectMode;
    /**
     * Shows an empty-state view in the content pane for the bound adapter; switchViewType rebinds
     * it and onDestroyView detaches it.
     */
    private EmptyViewObserver contentPaneHelper;
    /**
     * Its request code is checked first when onActivityResult dispatches.
     */
    private InstallPermissionHelper fragmentHelper;

    /**
     * Folder shown by this fragment; when null, loadFiles returns an empty list and onResume
     * returns early.
     */
    private String currentPath;
    /**
     * Storage volumes, fetched on first need; used to name the title and to pick the root of the
     * breadcrumb bar.
     */
    private List<MyDiskInfo> diskInfos;
    /**
     * Set by any ShouldReloadEvent, such as the one the sort dialog posts, and cleared by
     * refreshList; callers poll it through shouldReloadList.
     */
    private boolean shouldReload;
    /**
     * 视图类型
     */
    private int viewType;
    /**
     * 刷新文件列表
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Scrolled fully to the right after each breadcrumb rebuild so the deepest level stays
     * visible.
     */
    private HorizontalScrollView pathScrollView;
    private LinearLayout pathContainer;
    /**
     * Shows the layout the next tap switches to (grid icon while in list mode and the reverse), or
     * a delete icon inside the recycle bin.
     */
    private ImageView viewTypeIcon;
    /**
     * Shown in the recycle bin; updateRecycleBinViews keeps its visibility equal to
     * viewTypeIcon's.
     */
    private View operaTextView;

    /**
     * Wall-clock time of the last finished load; onResume compares the folder's lastModified with
     * it, and zero means no load has finished yet.
     */
    private long lastLoadTime;

    /**
     * Both adapters are created once per view; a layout switch only moves the data list between
     * them.
     */
    private ListFileAdapter listAdapter;
    private GridFileAdapter gridAdapter;
    /**
     * Attached as a scroll listener to fade the gradient view; removed again in onDestroyView.
     */
    private ScrollGradientListener gradientListener;
    /**
     * Creates folders for the new-folder dialog and holds the source/target pair while a failed
     * creation waits for storage access.
     */
    private FolderCreator clipboardManager;
    /**
     * 上次点击的操作
     */
    private int pendingAction;
    /**
     * 回收站是否为空
     */
    private boolean inRecycleBin;

    /**
     * 新建文件夹后需要滑动到相应位置的文件
     */
    private FileEntry2 pendingScrollTarget;

    /**
     * Per-path numbers from the last listing: byte length for files, visible child count for
     * folders; replaced whole by each load and read through getFolderSize.
     */
    private Map<String, Long> sizeMap;

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * Only assigns the field; the breadcrumb and list are not rebuilt here.
     */
    public void setCurrentPath(String currentPath2) {
        this.currentPath = currentPath2;
    }

    /**
     * Pushes a new folder level in the host activity; does nothing when hosted by another
     * activity.
     */
    public void navigateToPath(String path) {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).pushFolder(path);
        }
    }


    /**
     * 打开一层层的目录列表
     * @param path
     */
    public void openPathInActivity(String path) {
        // Unlike navigateToPath this replaces the folder stack; popToPathLevel falls back to it
        // when the back stack is too shallow to pop to the clicked level.
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).replaceFolder(path);
        }
    }
    /**
     * Enters selection with nothing preselected, then logs under the download or storage category
     * chosen by the path prefix; currentPath must be non-null or startsWith throws.
     */
    public void selectAllMode() {
        beginSelection(null);
        Analytics.logEvent(getCurrentPath().startsWith(getDownloadPath()) ? "DownloadManage" : "StorageFileManage", "Select");
    }


    /**
     * 刷新选择文件夹列表
     */
    public void refreshList() {
        // The flag is cleared before reloading, so a reload requested by an earlier sort change
        // counts as done.
        shouldReload = false;
        reloadList();
        Analytics.logEvent(getCurrentPath().startsWith(getDownloadPath()) ? "DownloadManage" : "StorageFileManage", "RefreshClick");
    }


    // command: 1 名称, 2 日期, 3 大小; order: 4 升序, 其他为降序
    private void sortList(int command, int order, List<FileEntry2> data) {
        // Name sorting passes false for order 4 and true otherwise, while date and size pass true
        // for order 4 and false otherwise; a command outside 1 to 3 leaves the list in listing
        // order.
        switch (command) {
            case 1: {
                if (order == 4) {
                    SortUtils.sortEntriesByName(data, false);
                } else {
                    SortUtils.sortEntriesByName(data, true);
                }
                break;
            }
            case 2: {
                if (order == 4) {
                    SortUtils.sortEntriesByDate(data, true);
                } else {
                    SortUtils.sortEntriesByDate(data, false);
                }
                break;
            }
            case 3: {
                if (order == 4) {
                    SortUtils.sortEntriesBySize(data, true);
                } else {
                    SortUtils.sortEntriesBySize(data, false);
                }
                break;
            }
        }
    }

    /**
     * Returns whatever the activity's setupToolbar reports; onPrepareOptionsMenu treats true as
     * selection in progress. Outside FileExploreActivity it is false.
     */
    public boolean isSelectingInActivity() {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            return ((FileExploreActivity) activity).setupToolbar();
        }
        return false;
    }

    /**
     * Returns {type, order}. Paths under Downloads use the download slots and default to date;
     * others use the general slots and default to name; a missing order defaults to ascending.
     * Example: with nothing stored and currentPath inside Download, the result is {TYPE_DATE,
     * TYPE_SORT_BY_ASC}.
     */
    private int[] getSortSettings() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        boolean isDownload = currentPath.startsWith(path);
        int type = isDownload ? SortUtils.getFileDownloadSort() : SortUtils.getFileSort();
        if (type == SortUtils.TYPE_NONE) {
            type = isDownload ? SortUtils.TYPE_DATE : SortUtils.TYPE_NAME;
        }
        int order = isDownload ? SortUtils.getFileDownloadSubSort() : SortUtils.getFileSubSort();
        if (order == SortUtils.TYPE_NONE) {
            order = SortUtils.TYPE_SORT_BY_ASC;
        }
        return new int[]{
                type,
                order,
        };
    }


    public void showSortDialog() {
        // The dialog is shown before the radio-group listener is attached; the initial checks at
        // the end then run through that listener.
        View dialogView = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_sort, null, false);
        RadioGroup sortBy = dialogView.findViewById(R.id.sort_by);
        RadioGroup order = dialogView.findViewById(R.id.sort_by_order);
        RadioButton asc = dialogView.findViewById(R.id.sort_by_asc);
        RadioButton desc = dialogView.findViewById(R.id.sort_by_desc);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sort_by)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, ((dialog, which) -> {
                    // The choice is stored only when isPathWritable2 returns true; otherwise the
                    // dialog closes and nothing is saved or reloaded.
                    if (!this.isPathWritable2()) {
                        return;
                    }
                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                    boolean isDownload = currentPath.startsWith(path);
                    int id = sortBy.getCheckedRadioButtonId();
                    int id2 = order.getCheckedRadioButtonId();
                    // Writes to the same download or general slot that getSortSettings reads for
                    // this path, so the next load picks the new values up.
                    if (isDownload) {
                        SortUtils.setFileDownloadSort(viewIdToSort(id));
                        SortUtils.setFileDownloadSubSort(viewIdToSort(id2));
                    } else {
                        SortUtils.setFileSort(viewIdToSort(id));
                        SortUtils.setFileSubSort(viewIdToSort(id2));
                    }
                    // Reloads this list right away and posts ShouldReloadEvent so every registered
                    // list marks itself for reload.
                    reloadList();
                    EventBus.getDefault().post(new ShouldReloadEvent());
                }))
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Relabels the ascending and descending buttons to match the chosen key, then re-checks
        // the stored order.
        sortBy.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.sort_by_name: {
                    asc.setText(R.string.sort_by_name_toast);
                    desc.setText(R.string.sort_by_name_toast_desc);
                    break;
                }
                case R.id.sort_by_date: {
                    asc.setText(R.string.sort_by_date_toast);
                    desc.setText(R.string.sort_by_date_toast_desc);
                    break;
                }
                case R.id.sort_by_size: {
                    asc.setText(R.string.sort_by_size_toast);
                    desc.setText(R.string.sort_by_size_toast_desc);
                    break;
                }
            }
            // Uses the stored order, not the one currently checked in the dialog.
            int subOrder = getSortSettings()[1];
            if (subOrder == SortUtils.TYPE_NONE) {
                subOrder = SortUtils.TYPE_SORT_BY_ASC;
            }
            order.check(sortToViewId(subOrder));
        });
        // Checking sortBy here fires the listener above, which relabels the order buttons and
        // checks the stored order before the explicit check below.
        int[] sortSettings = getSortSettings();
        sortBy.check(sortToViewId(sortSettings[0]));
        order.check(sortToViewId(sortSettings[1]));
    }

    /**
     * Default thread mode, so the flag is set on whichever thread posted the event.
     */
    @Subscribe
    public void setShouldReload(ShouldReloadEvent event) {
        shouldReload = true;
    }

    public boolean shouldReloadList() {
        return shouldReload;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Pairs with the unregister call in onDestroyView, so registration lasts for one view
        // lifetime.
        EventBus.getDefault().register(this);
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).addBackPressListener(this);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.frag_explore;
    }

    /**
     * 初始化各个视图
     * @param view
     */
    @Override
    protected void onViewInflated(View view) {
        // Order matters below: the recycle-bin check may force viewType to 0 before the layout
        // manager and adapter are picked, and swipeRefreshLayout and pathContainer must exist
        // before updatePathBar and reloadList use them.
        fragmentHelper = new InstallPermissionHelper(this);
        if (diskInfos == null) {
            diskInfos = DiskUtils.getAllDisks();
        }

        recyclerView = view.findViewById(R.id.recyclerview);
        // Rows carry their CheckBox under a different tag key per adapter; rows without a matching
        // tag are ignored.
        recyclerView.setOnDragSelectListener(new DragSelectView.OnDragSelectListener() {
            @Override
            public void onItemDragged(@NonNull View parent, int position) {
                Log.i("FileListFragment","onDragSelectionChanged: " + position);
                if (adapter instanceof ListFileAdapter && parent.getTag(com.obrobex.rate.R.id.checkbox) instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) parent.getTag(com.obrobex.rate.R.id.checkbox);
                    checkBox.toggle();
                } else if(adapter instanceof GridFileAdapter && parent.getTag(R.id.select) instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) parent.getTag(R.id.select);
                    checkBox.toggle();
                }
            }

            @Override
            public void onSelectionActivated(boolean z) {
            }
        });
        // 0 means list and any other value grid; the default is list.
        viewType = SpUtils.getInt2("view_type", 0);
        // Logs the layout in use at most once per calendar day.
        recordViewTypeDaily();
        //视图类型切换图标
        viewTypeIcon = view.findViewById(R.id.view_type);
        //视图类型为0则设置为网格图标，视图类型不为0则设置为列表图标
        viewTypeIcon.setImageResource(viewType == 0 ? R.drawable.ic_icon_grid : R.drawable.ic_icon_list);
        LinearLayout operaLayout = view.findViewById(R.id.opera_zone);
        operaTextView = view.findViewById(R.id.opera_text);
        operaLayout.setOnClickListener(this);
        //如果当前文件路径为回收站路径，则显示清空按钮
        if (isRecycleBinPath()) {
            operaTextView.setVisibility(View.VISIBLE);
            //设置视图风格为0(列表风格)
            viewType = 0;
            //将图标设置为删除图标
            viewTypeIcon.setImageResource(R.mipmap.icon_delete_gray);
            // A 5 dp padding shrinks the delete icon inside the same bounds.
            int padding = DisplayUtils.dpToPx(MyApplication.getInstance(), 5);
            viewTypeIcon.setPadding(padding, padding, padding, padding);
            // Hides the clear-all and delete controls if the last listing found the bin empty.
            updateRecycleBinViews();
        }

        pathContainer = view.findViewById(R.id.path_container);
        pathScrollView = view.findViewById(R.id.scroll_parent);
        // In the recycle bin viewType was forced to 0 above, so the bin always opens as a list
        // while the stored preference stays unchanged.
        recyclerView.setLayoutManager(viewType == 0 ?
                new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false) :
                new GridLayoutManager(getActivity(), getGridSpanCount(), RecyclerView.VERTICAL, false));
        listAdapter = new ListFileAdapter(this);
        gridAdapter = new GridFileAdapter(this);
        adapter = (viewType == 0) ? listAdapter : gridAdapter;
        selectedFiles = new ArrayList<>();

        // Spacing is added only in grid mode; switchViewType removes every decoration before
        // adding its own.
        if (viewType == 1) {
            recyclerView.addItemDecoration(new GridSpacingDecoration(12, 12, 22, 22, 25, 20));
        }
        //设置适配器
        recyclerView.setAdapter(adapter);
        gradientListener = new ScrollGradientListener(view.findViewById(R.id.gradient));
        recyclerView.addOnScrollListener(gradientListener);

        swipeRefreshLayout = view.findViewById(R.id.refresh);
        // Pull-to-refresh is disabled; the layout is used only to show the spinner while
        // reloadList runs.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeColors(ThemeUtils.getThemeColorOrDefault(R.attr.color_theme));
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(ThemeUtils.getThemeColorOrDefault(R.attr.color_dialog_background));
        // Builds the breadcrumb for the starting folder before its contents load.
        updatePathBar(currentPath);
        reloadList();

        clipboardManager = new FolderCreator();

        selectionHelper = new StoragePermissionHelper(this);
        selectionHelper.setCallback(this);

        // Bound to the adapter chosen above; switchViewType rebinds it when the adapter changes.
        contentPaneHelper = new EmptyViewObserver((ViewGroup) view.findViewById(R.id.content_pane),
                false, false, adapter);
    }

    /**
     * Matches setGridSpan: 7 columns in landscape, 4 in portrait.
     */
    private int getGridSpanCount() {
        return isLandscape() ? 7 : 4;
    }

    private boolean isLandscape() {
        int orientation = getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Example: stored time from yesterday and now today, so isSameDay is false, the time is stored
     * and one event is logged; later calls on the same day log nothing.
     */
    private void recordViewTypeDaily() {
        long lastDate = SpUtils.getLong2("last_daily_view_type_time", 0L);
        long now = System.currentTimeMillis();
        if (!CommonUtils.isSameDay(lastDate, now)) {
            SpUtils.putLong2("last_daily_view_type_time", now);
            Analytics.logEvent("StorageLayout", viewType == 0 ? "List" : "Grid");
        }
    }

    /**
     * inRecycleBin is set true by loadRecycleBinFiles and cleared once any binned item is found,
     * so here it means the bin listing was empty. The null guard covers calls before
     * onViewInflated.
     */
    private void updateRecycleBinViews() {
        if (viewTypeIcon == null || operaTextView == null) {
            return;
        }
        // Hidden only when this is a bin path and the bin is empty; every other case shows both
        // controls.
        int visibility = (isRecycleBinPath() && inRecycleBin) ? View.GONE : View.VISIBLE;
        viewTypeIcon.setVisibility(visibility);
        operaTextView.setVisibility(viewTypeIcon.getVisibility());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getCurrentPath() == null)
            return;

        if (isRecycleBinPath())
            Analytics.logScreen("RecycleBin");

        // Reloads only after a finished load and only if the folder changed since then; the
        // REFRESH event names the parent, and onReceiveRefreshEvent reloads a list whose
        // currentPath equals that parent.
        File file = new File(getCurrentPath());
        if ((lastLoadTime > 0) && (file.lastModified() > lastLoadTime)) {
            reloadList();
            FileOperation event = new FileOperation();
            event.operation = FileOperation.OperationType.REFRESH;
            event.path = file.getParent();
            EventBus.getDefault().post(event);
        }
        // Starts an extraction the controller can run but is not yet running when the fragment
        // resumes.
        if (selectionModeView != null && selectionModeView.canExtract() && !selectionModeView.isRunning()) {
            selectionModeView.startExtract();
        }
    }

    @Subscribe
    public void onCopyOrMoveFinished(TextValue value) {
        if ((currentPath != null) && currentPath.equals(value.text)) {
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the grid column count changes; setGridSpan returns early for a list layout.
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        setGridSpan(isLandscape);
    }

    private void setGridSpan(boolean isLandscape) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (!(lm instanceof GridLayoutManager))
            return;
        ((GridLayoutManager) lm).setSpanCount(isLandscape ? 7 : 4);
    }


    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // During selection the whole menu is cleared.
        if (isSelectingInActivity()) {
            menu.clear();
            return;
        }
        // Inflates only into an empty menu so repeated prepares do not add duplicate items; mkdir
        // and search are then hidden inside the recycle bin.
        if (menu.size() == 0 && getActivity() != null) {
            getActivity().getMenuInflater().inflate(R.menu.sort_item_menu, menu);
        }
        MenuItem menuItem = menu.findItem(R.id.mkdir);
        if (menuItem != null) {
            menuItem.setVisible(!isRecycleBinPath());
        }
        menuItem = menu.findItem(R.id.select);
        if (menuItem != null) {
            menuItem.setVisible(!isSelectingInActivity());
        }
        menuItem = menu.findItem(R.id.search);
        if (menuItem != null) {
            menuItem.setVisible(!isRecycleBinPath());
        }
    }

    /**
     * True when the back stack is empty, or when the fragment tagged with the top entry's name is
     * a FileListFragment showing this same path; requires an attached activity.
     */
    private boolean isAtRootOfStack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count == 0) {
            return true;
        }
        // The top entry's name is used as the fragment tag when looking the fragment up.
        FragmentManager.BackStackEntry backStack = fm.getBackStackEntryAt(count - 1);
        Fragment top = fm.findFragmentByTag(backStack.getName());
        if ((top instanceof FileListFragment)) {
            String path = ((FileListFragment) top).getCurrentPath();
            return path != null && path.equals(currentPath);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves the item for whichever fragment is on top.
        if (!isAtRootOfStack()) {
            return false;
        }
        if (item.getItemId() == R.id.search) {
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            String downloadPath = getDownloadPath();
            String recyclePath = StorageFiles.getRecycleBinDirectory().getAbsolutePath();
            // rootPath limits the search to the recycle bin or Downloads; other paths send only
            // currentPath, and a null path sends neither extra.
            if (getCurrentPath() == null) {
            } else if (getCurrentPath().startsWith(recyclePath)) {
                intent.putExtra("rootPath", recyclePath);
            } else if (getCurrentPath().startsWith(downloadPath)) {
                intent.putExtra("rootPath", downloadPath);
            }
            if (getCurrentPath() != null) {
                intent.putExtra("currentPath", getCurrentPath());
            }
            startActivity(intent);
        } else if (item.getItemId() == R.id.sort) {
            showSortDialog();
        } else if (item.getItemId() == R.id.refresh) {
            refreshList();
        } else if (item.getItemId() == R.id.select) {
            selectAllMode();
        } else if (item.getItemId() == R.id.mkdir) {
            showCreateFolderDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation; only the positive button empties the bin.
     */
    private void showClearAllDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.clear_all)
                .setMessage(R.string.clear_all_des)
                .setPositiveButton(R.string.ok, ((dialog, which) -> {
                    clearAllRecycleBin();
                }))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void clearAllRecycleBin() {
        finishActionMode();
        // Lists the bin's top-level entries before clearing it, off the main thread, so the
        // removed paths can be reported afterwards on the main thread.
        MyApplication.getInstance().runInBackground(() -> {
            String recyclePath = StorageFiles.getRecycleBinDirectory().getAbsolutePath();
            File[] files = new File(recyclePath).listFiles();
            ArrayList<FileEntry2> result = new ArrayList<>();
            if (files != null) {
                for (File file : files) {
                    result.add(new JavaFileEntry(file));
                }
            }
            RecycleBin.getInstance().clearRecycleBin();
            MyApplication.getInstance().runOnMainThread(() -> {
                onBinEmptied(result);
            });
        });
    }

    /**
     * Runs on the main thread after the bin is cleared: shows a toast, reloads, broadcasts the
     * removed entries and refreshes the bin controls.
     */
    private void onBinEmptied(ArrayList<FileEntry2> result) {
        ToastHelper.show(R.string.delete_perm);
        reloadList();
        notifyItemsDeleted(result);
        updateRecycleBinViews();
    }

    /**
     * Evicts the entries from FileListCache, posts a DELETE event carrying them, and passes their
     * paths to MediaScannerConnection.scanFile so the media index rescans them.
     */
    private void notifyItemsDeleted(List<FileEntry2> files) {
        FileListCache.getInstance().evictFiles(files);
        FileOperation event = new FileOperation();
        event.operation = FileOperation.OperationType.DELETE;
        event.targets = files;
        EventBus.getDefault().post(event);
        // Paths are copied in list order into an array sized to the list.
        String[] paths = new String[files.size()];
        for (int i = 0; i < files.size(); i++) {
            paths[i] = files.get(i).getAbsolutePath();
        }
        MediaScannerConnection.scanFile(MyApplication.getInstance(), paths, null, null);
    }

    public boolean isRecycleBinPath() {
        // Prefix test, so subfolders of the bin also count as the bin.
        return currentPath != null && currentPath.startsWith(StorageFiles.getRecycleBinDirectory().getAbsolutePath());
    }

    public boolean isTopLevelPath() {
        // Delegates to isPathWritable(true); loadFiles uses it to decide whether pinned folders
        // are moved to the top.
        return isPathWritable(true);
    }

    public boolean isPathWritable(boolean ignoreRecycleBin) {
        return currentPath != null && DiskUtils.isStoragePath(currentPath, ignoreRecycleBin);
    }

    public void showCreateFolderDialog() {
        Analytics.logEvent(getCurrentPath().startsWith(getDownloadPath()) ? "DownloadManage" : "StorageFileManage", "Createfolder");
        // The listener is replaced each time the dialog opens. On success the new folder is
        // remembered so onFilesLoaded scrolls to it, and swapItems ends selection and reloads.
        this.clipboardManager.setListener(new FolderCreateListener() {
            @Override
            public void onSuccess(FileEntry2 src, FileEntry2 dst) {
                FileListFragment.this.pendingScrollTarget = dst;
                swapItems(src, dst);
                ToastHelper.show(R.string.folder_created);
            }

            @Override
            public void onError(FileEntry2 src, FileEntry2 folder, int error) {
                // Error -2 requests access for the folder's path, records pendingAction 1 and
                // keeps the pair so onPermissionGranted can retry the creation; any other error
                // shows a failure toast.
                if (error == -2) {
                    selectionHelper.requestAccess(folder.getAbsolutePath());
                    pendingAction = 1;
                    clipboardManager.setPair(new FolderCreator.ItemPair(src, folder));
                } else {
                    ToastHelper.show(R.string.task_failed);
                }
            }
        });
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.rename_layout, null, false);
        EditText input = view.findViewById(R.id.rename_edit);
        TextView hintView = view.findViewById(R.id.error_hint);
        // The positive button gets a null listener here and its own click listener after show, so
        // tapping it with an invalid name keeps the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.create_folder)
                .setView(view)
                .setPositiveButton(R.string.create, null)
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener((d) -> hideSoftInput(input, d))
                .show();
        input.requestFocus();
        // The 200 ms delay shows the keyboard after the dialog has taken focus.
        input.postDelayed(() -> showSoftInput(input), 200);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The dialog is dismissed only when validation passes.
        ok.setOnClickListener((v) -> {
            onCreateFolderConfirmed(input, hintView, dialog, v);
        });
        // Starts disabled; afterTextChanged enables it for any non-empty text and hides a stale
        // error hint.
        ok.setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ok.setEnabled(!TextUtils.isEmpty(s));
                hintView.setVisibility(View.GONE);
            }
        });
    }

    private static void hideSoftInput(EditText input, DialogInterface d) {
        CommonUtils.setSoftInputVisible(input, false);
    }

    private static void showSoftInput(EditText input) {
        CommonUtils.setSoftInputVisible(input, true);
    }

    private void onCreateFolderConfirmed(EditText input, TextView hintView, AlertDialog dialog, View v) {
        // After validation the folder is created through FolderCreator with a null source and a
        // target under currentPath.
        if (validateFolderName(input.getText().toString(), hintView, getCurrentPath())) {
            dialog.dismiss();
            this.clipboardManager.execute(null, new JavaFileEntry(new File(getCurrentPath(), input.getText().toString())));
        }
    }

    private boolean validateFolderName(String str, TextView textView, String path) {
        // Whitespace-only names return false with the hint hidden, so no error text appears for
        // them.
        if ("".equals(str.trim())) {
            textView.setVisibility(View.GONE);
            return false;
        }
        boolean valid = true;
        // Names containing / ? % * or & get error_char. Example: "a*b" returns false and shows
        // error_char.
        Pattern pattern = Pattern.compile("[/?%*&]");
        if (pattern.matcher(str).find()) {
            valid = false;
            textView.setText(R.string.error_char);
        } else if (!TextUtils.isEmpty(str)) {
            // Otherwise the name is valid only if nothing of that name exists in path. Example:
            // "Music" beside an existing Music folder shows error_exists and returns false.
            valid = new File(path, str).exists() ? false : true;
            textView.setText(R.string.error_exists);
        }
        textView.setVisibility(valid ? View.GONE : View.VISIBLE);
        return valid;
    }

    @Override
    protected String getTitle2() {
        // Request codes 1 and 2 use the paste title, 3 the choose-path title and 4 the extract
        // title; any other code names the folder by where it lives.
        switch (getRequestCode()) {
            case 1:
            case 2:
                return getString(R.string.paste_to);
            case 3:
                return getString(R.string.choose_path);
            case 4:
                return getString(R.string.extract_to);
            default:
                if (currentPath == null) {
                    return "";
                }
                if (currentPath.startsWith(getDownloadPath())) {
                    return getString(R.string.download);
                }
                if (currentPath.startsWith(StorageFiles.getRecycleBinDirectory().getAbsolutePath())) {
                    return getString(R.string.recycle_bin);
                }
                // Checks Downloads and the bin first, then the first disk whose path prefixes
                // currentPath; an empty string when none matches.
                if (diskInfos == null) {
                    diskInfos = DiskUtils.getAllDisks();
                }
                for (MyDiskInfo disk : diskInfos) {
                    if (currentPath.startsWith(disk.getPath())) {
                        return disk.getName();
                    }
                }
                return "";
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewTypeChanged(CountHolder holder) {
        // switchViewType treats its argument as the layout to leave: a count of 0 ends in grid,
        // any other count ends in list.
        int type = holder.count;
        switchViewType(type);
    }

    public InstallPermissionHelper getFragmentHelper() {
        return fragmentHelper;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatch order: install helper by request code, then an extraction controller that can
        // extract, then the storage-access helper for everything else.
        if (requestCode == fragmentHelper.getRequestCode()) {
            fragmentHelper.onActivityResult(requestCode, resultCode, data);
        } else if (selectionModeView != null && selectionModeView.canExtract()) {
            selectionModeView.onActivityResult(requestCode, resultCode, data);
        } else {
            this.selectionHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void reloadListLater() {
        // Posts the reload to the main thread; the event handlers use this instead of calling
        // reloadList directly.
        MyApplication.getInstance().runOnMainThread(FileListFragment.this::reloadList);
    }


    private void reloadList() {
        refreshWithSpinner(true);
    }


    private void refreshWithSpinner(boolean isSpinning) {
        // The flag only drives the spinner; the background load always runs.
        swipeRefreshLayout.setRefreshing(isSpinning);
        MyApplication.getInstance().runInBackground(this::loadFilesInBackground);
    }

    private void loadFilesInBackground() {
        // Reads currentPath when the task runs, on the background thread.
        List<FileEntry2> data = loadFiles(currentPath);
        MyApplication.getInstance().runOnMainThread(() -> onFilesLoaded(data));
    }

    private void onFilesLoaded(List<FileEntry2> data) {
        swipeRefreshLayout.setRefreshing(false);
        // When the adapter already holds a list, that list is refilled in place, so the instance
        // handed to the other adapter by switchViewType stays current.
        List<FileEntry2> data2 = adapter.getData();
        if (data2 == null) {
            adapter.setData(data);
        } else {
            data2.clear();
            data2.addAll(data);
            data = data2;
        }
        adapter.notifyDataSetChanged();
        lastLoadTime = System.currentTimeMillis();
        // Scrolls to the folder created last, matched by absolute path; if it is not in this
        // listing the target stays pending for the next load.
        if (pendingScrollTarget != null) {
            for (FileEntry2 file : data) {
                if (file.getAbsolutePath().equals(pendingScrollTarget.getAbsolutePath())) {
                    final List<FileEntry2> fData = data;
                    final FileEntry2 fFile = file;
                    recyclerView.post(() -> scrollToItem(fData, fFile));
                    pendingScrollTarget = null;
                    return;
                }
            }
        }
    }


    private void scrollToItem(List<FileEntry2> data, FileEntry2 file) {
        // The match found above is an element of data, so indexOf finds it.
        recyclerView.scrollToPosition(data.indexOf(file));
        highlightPosition(data.indexOf(file));
    }

    //接收到刷新事件就执行刷新列表
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveRefreshEvent(FileOperation event) {
        // Copy, move and delete end selection and reload whatever folder this is; REFRESH reloads
        // only the list whose path matches; COMPRESS just ends the action mode.
        switch (event.operation) {
            case COPY:
            case MOVE:
            case DELETE:
                updateTitle();
                finishActionMode();
                reloadListLater();
                if (isRecycleBinPath()) {
                    updateRecycleBinViews();
                }
                break;
            // updateTitle runs for every REFRESH, even when the path does not match this list.
            case REFRESH:
                updateTitle();
                if ((event.path != null) && event.path.equals(currentPath)) {
                    reloadListLater();
                }
                if (isRecycleBinPath()) {
                    updateRecycleBinViews();
                }
                break;
            // Finishing the action mode also clears selection through onDestroyActionMode.
            case COMPRESS:
                finishActionMode();
                break;
        }
    }

    private void updateTitle() {
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getTitle2());
        }
    }

    @Subscribe
    public void doReLoad(TextValue textValue) {
        // Any TextValue post triggers a reload, whatever its text.
        reloadList();
    }


    /**
     * 更新路径列表,如： 简介文件> sdcard > Download
     * @param curPath  例如：/storage/emulated/0/Download/moonlight
     */
    public void updatePathBar(String curPath) {
        // The old tags are removed first; when no disk matches the path, the bar stays empty.
        pathContainer.removeAllViews();
        //传入路径，获取View路径
        List<View> pathViews = buildPathViews(curPath);
        // buildPathViews returns null when no disk path occurs in curPath.
        if (pathViews == null) {
            return;
        }
        for (View subView : pathViews) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            pathContainer.addView(subView, layoutParams);
        }
        // Posted so the scroll happens after the new tags are laid out.
        pathScrollView.post(new Runnable() {
            @Override
            public void run() {
                pathScrollView.removeCallbacks(this);
                pathScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    private List<View> buildPathViews(String path) {
        // The first disk, in diskInfos order, whose path occurs anywhere in path is used as the
        // root.
        if (diskInfos != null) {
            for (MyDiskInfo disk : diskInfos) {
                if ((path != null) && path.contains(disk.getPath())) {
                    return buildPathChain(disk, path);
                }
            }
        }
        return null;
    }

    /**
     * 路径在屏幕上的视图对象
     * @param pathName
     * @param isFirst
     * @return
     */
    private View createPathTag(String pathName, boolean isFirst) {
        // The tag's view tag is set by buildPathChain to the full path of that level; the first
        // tag hides its separator icon.
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.tag_view, null, false);
        TextView fileName = layout.findViewById(R.id.name);
        fileName.setText(pathName);
        // Only the first tag hides the icon, so every later level shows one in front of its name.
        layout.findViewById(R.id.icon).setVisibility(isFirst ? View.GONE : View.VISIBLE);
        layout.setOnClickListener(v -> {
            onPathTagClicked(v);
        });
        return layout;
    }

    private void onPathTagClicked(View pathView) {
        // Ignored during an action mode and when the clicked tag is the current folder, with or
        // without a trailing slash.
        if (currentPath != null && actionMode == null) {
            String clickedPath = pathView.getTag().toString();
            if ((currentPath + "/").equals(clickedPath) || currentPath.equals(clickedPath)) {
                return;
            }
            // Counts the levels between the clicked folder and the current one. Example: current
            // /storage/emulated/0/A/B/C and clicked /storage/emulated/0/A leave "B/C", which
            // splits into 2 levels to pop; a remainder of "C" pops 1.
            String path1 = currentPath.substring(clickedPath.length());
            if (path1.startsWith("/")) {
                path1 = path1.substring(1);
            }
            // A remainder with no slash is a single level.
            if (path1.contains("/")) {
                int endIndex = path1.split("/").length;
                popToPathLevel(endIndex, clickedPath);
            } else {
                popToPathLevel(1, clickedPath);
            }
        }
    }

    private void popToPathLevel(int num, String path2) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        // With fewer back-stack entries than levels to climb, the clicked path replaces the stack;
        // otherwise the entries are popped one by one, synchronously.
        if (num > manager.getBackStackEntryCount()) {
            openPathInActivity(path2);
        } else {
            for (int i = 0; i < num; ++i) {
                manager.popBackStackImmediate();
            }
        }
    }

    private String getDownloadPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * 创建路径链表视图，如： 简介文件> sdcard > Download
     * @param disk
     * @param curPath
     * @return
     */
    private List<View> buildPathChain(MyDiskInfo disk, String curPath) {
        // Builds the root tag (bin, Downloads or disk name) and then one tag per remaining path
        // segment, each tagged with the full path it opens.
        ArrayList<View> views = new ArrayList<>();
        String downloadPath = getDownloadPath();
        String binPath = StorageFiles.getRecycleBinDirectory().getAbsolutePath();
        String firstName = curPath.contains(binPath) ?
                MyApplication.getInstance().getString(R.string.recycle_bin) :
                (curPath.contains(downloadPath)) ? getString(R.string.download) :
                        disk.getName();
        View firstView = createPathTag(firstName, true);
        // The 15 dp start padding goes on the right side for right-to-left locales and on the left
        // otherwise.
        if (TextUtilsCompat.getLayoutDirectionFromLocale(MyApplication.getInstance().getLocale()) ==
                ViewCompat.LAYOUT_DIRECTION_RTL) {
            //从右向左
            firstView.setPadding(0, 0, DisplayUtils.dpToPx(getContext(), 15), 0);
        } else {
            //从左向右
            firstView.setPadding(DisplayUtils.dpToPx(getContext(), 15), 0, 0, 0);
        }
        // The root tag's path is the bin, Downloads or disk path, checked in that order.
        String str = curPath.contains(binPath) ? binPath : curPath.contains(downloadPath) ?
                downloadPath : disk.getPath();
        firstView.setTag(str);
        views.add(firstView);
        // Example: disk /storage/emulated/0 and curPath /storage/emulated/0/A/B give tags
        // disk-name:/storage/emulated/0, A:/storage/emulated/0/A and B:/storage/emulated/0/A/B.
        String cur = curPath.substring(str.length());
        //回收站界面
        if (binPath.equals(str)) {
            // In the bin, segments start after the last IN_MANAGER_RECYCLE_TAG in the path rather
            // than after the bin root.
            int index = curPath.lastIndexOf("IN_MANAGER_RECYCLE_TAG");
            if (index != -1) {
                cur = curPath.substring(index + "IN_MANAGER_RECYCLE_TAG".length());
            }
        }
        if (cur.startsWith("/")) {
            cur = cur.substring(1);
        }
        // A remainder with no slash becomes one tag; when curPath equals the root, this tag has an
        // empty name and the root path plus a slash, which onPathTagClicked treats as the current
        // folder.
        if (!cur.contains("/")) {
            View cmp = createPathTag(cur, false);
            if (binPath.equals(str)) {
                cmp.setTag(curPath);
            } else {
                cmp.setTag(str + "/" + cur);
            }
            views.add(cmp);
        } else {
            // Each segment's tag path is the root, then in the bin the part up to and including
            // the marker, then segments 0 to i joined by slashes.
            String[] paths = cur.split("/");
            for (int i = 0; i < paths.length; ++i) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(str).append("/");
                // Strips the bin root and a slash, then keeps everything up to and including the
                // last IN_MANAGER_RECYCLE_TAG.
                if (binPath.equals(str)) {
                    String binSubPath = curPath.replace(binPath + "/", "");
                    buffer.append(binSubPath.substring(0, binSubPath.lastIndexOf("IN_MANAGER_RECYCLE_TAG") + "IN_MANAGER_RECYCLE_TAG".length()));
                    buffer.append("/");
                }
                for (int j = 0; j <= i; ++j) {
                    if (j == i) {
                        buffer.append(paths[j]);
                    } else {
                        buffer.append(paths[j]).append("/");
                    }
                }
                View v = createPathTag(paths[i], false);
                v.setTag(buffer.toString());
                views.add(v);
            }
        }
        return views;
    }

    /**
     * 获取当前文件夹下所有文件
     * @param path
     * @return
     */
    private List<FileEntry2> loadFiles(String path) {
        // Runs on a background thread; a null path gives an empty list and the exact bin path goes
        // to loadRecycleBinFiles.
        List<FileEntry2> resters = new ArrayList<>();
        if (path == null) {
            return resters;
        }
        // Only the exact bin path is routed there; subfolders of the bin are listed as ordinary
        // folders.
        if (path.equals(StorageFiles.getRecycleBinDirectory().getAbsolutePath())) {
            //加载回收站目录下所有文件
            return loadRecycleBinFiles(path, resters);
        }
        boolean showHidden = SettingsUtils.getShowHidden();
        FileEntry2[] files = new JavaFileEntry(path).listFiles();
        if (files != null) {
            ArrayList<FileEntry2> subFiles = new ArrayList<>();
            ArrayList<FileEntry2> subDirs = new ArrayList<>();
            Map<String, Long> sizeMap = new HashMap();
            for (FileEntry2 file : files) {
                // Dot-names are skipped unless show-hidden is on, and paths HideFileDb marks
                // hidden are always skipped.
                if ((showHidden || !file.getName().startsWith(".")) && !HideFileDb.getInstance().isHiddenPath(file.getAbsolutePath(), true)) {
                    if (!file.isDirectory2()) {
                        subFiles.add(file);
                        long size = file.getLength();
                        // A zero length is looked up again through DocumentUriHelper, except for a
                        // plain JavaFileEntry on a path DiskUtils calls unrestricted.
                        if (size == 0L) {
                            if (!(file instanceof JavaFileEntry) || (file.getAbsolutePath() == null) || !DiskUtils.isUnrestrictedPath(file.getAbsolutePath())) {
                                size = DocumentUriHelper.getFileSize(file.getAbsolutePath());
                            }
                        }
                        sizeMap.put(file.getAbsolutePath(), size);
                    } else {
                        subDirs.add(file);
                        // For folders the stored number is the count of visible children under the
                        // same hidden rules, not a byte size.
                        FileEntry2[] listFiles = file.listFiles();
                        long items = 0L;
                        if (listFiles != null) {
                            for (FileEntry2 file2 : listFiles) {
                                if (file2.getName().startsWith(".")) {
                                    if (SettingsUtils.getShowHidden() && !HideFileDb.getInstance().isHiddenPath(file2.getAbsolutePath(), true)) {
                                        ++items;
                                    }
                                } else if (!HideFileDb.getInstance().isHiddenPath(file2.getAbsolutePath(), true)) {
                                    ++items;
                                }
                            }
                        }
                        sizeMap.put(file.getAbsolutePath(), items);
                    }
                }
            }
            // The whole map is replaced, so getFolderSize never mixes numbers from two listings.
            this.sizeMap = sizeMap;
            int[] settings = getSortSettings();
            // When sorting by size, folders are sorted by name instead: order 4 becomes 5 and any
            // other order becomes 4, and files below still use the stored size sort. Folders
            // always come before files.
            if (settings[0] == 3) {
                // Sort directories by name and files by size
                sortList(1, settings[1] == 4 ? 5 : 4, subDirs);
            } else {
                // Sort directories using settings
                sortList(settings[0], settings[1], subDirs);
            }
            //是否对文件夹进行置顶
            if (isTopLevelPath()) {
                // Sorting by pin time runs after the name or date sort.
                pinTopFolders(subDirs);
            }
            resters.addAll(subDirs);
            sortList(settings[0], settings[1], subFiles);
            resters.addAll(subFiles);
        }
        return resters;
    }

    public long getFolderSize(String path) {
        // Unknown paths read as 0.
        return (sizeMap == null || sizeMap.get(path) == null) ? 0L : sizeMap.get(path);
    }

    private void pinTopFolders(ArrayList<FileEntry2> dirs) {
        // On the first call ever, Download, Documents and DCIM under the external storage root are
        // pinned and a flag stops it from happening again.
        if (SpUtils.getBoolean2("is_first_get_top", true)) {
            SpUtils.putBoolean2("is_first_get_top", false);
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            String path1 = root + "/DCIM";
            String path2 = root + "/Documents";
            String path3 = root + "/Download";
            PinToTopDao.getInstance().pin(path3);
            PinToTopDao.getInstance().pin(path2);
            PinToTopDao.getInstance().pin(path1);
        }
        // Collections.sort is stable, so folders with equal pin times, including all unpinned ones
        // at 0, keep the order from the earlier sort.
        Map<String, Long> pinned = PinToTopDao.getInstance().loadPinTimes();
        Collections.sort(dirs, (f1, f2) -> compareByFolderSize(pinned, f1,
                f2));
    }

    /**
     * Compares pin times from the map, not sizes: the larger time sorts first. Example: pinned
     * {A:200, B:100} and unpinned C give A, B, C.
     */
    private static int compareByFolderSize(Map pinned, FileEntry2 f1, FileEntry2 f2) {
        int result = 0;
        if (f1 == f2) {
            return result;
        }
        // Null entries or entries without a path sort before everything else.
        int n1 = (f1 == null) || (f1.getAbsolutePath() == null) ? 1 : 0;
        int n2 = (f2 == null) || (f2.getAbsolutePath() == null) ? 1 : 0;
        if (n1 != 0 && n2 != 0) {
            return result;
        } else if (n1 != 0) {
            return -1;
        } else if (n2 != 0) {
            return 1;
        } else {
            // A path missing from the map counts as time 0.
            long size1 = pinned.get(f1.getAbsolutePath()) == null ?
                    0L : (Long) pinned.get(f1.getAbsolutePath());
            long size2 = pinned.get(f2.getAbsolutePath()) == null ?
                    0L : (Long) pinned.get(f2.getAbsolutePath());
            if (size1 > size2) {
                return -1;
            } else {
                return size1 < size2 ? 1 : 0;
            }
        }
    }

    private List<FileEntry2> loadRecycleBinFiles(String path, List<FileEntry2> resters) {
        // Starts as empty; cleared once any entry is found directly inside an
        // IN_MANAGER_RECYCLE_TAG folder.
        inRecycleBin = true;
        FileEntry2[] files = new JavaFileEntry(path).listFiles();
        if (files != null) {
            // Breadth-first walk over the bin. Example: bin/x/IN_MANAGER_RECYCLE_TAG/photo.jpg is
            // reached by descending x and then the marker folder, and listed because its parent is
            // named IN_MANAGER_RECYCLE_TAG.
            LinkedList<FileEntry2> queue = new LinkedList<>();
            for (FileEntry2 file : files) {
                queue.offer(file);
            }
            List<FileEntry2> subDirs = new ArrayList<>();
            List<FileEntry2> subFiles = new ArrayList<>();
            Map<String, Long> sizeMap = new HashMap();
            FileEntry2 file;
            while ((file = queue.poll()) != null) {
                // Entries whose parent is a marker folder are listed and not descended into;
                // hidden-name filtering is not applied to them.
                if (file.getParentFile() != null && "IN_MANAGER_RECYCLE_TAG".equals(file.getParentFile().getName())) {
                    if (file.isFile()) {
                        subFiles.add(file);
                        long size = file.getLength();
                        sizeMap.put(file.getAbsolutePath(), size);
                    } else {
                        subDirs.add(file);
                        FileEntry2[] listFiles = file.listFiles();
                        long items = 0L;
                        if (listFiles != null) {
                            for (FileEntry2 file2 : listFiles) {
                                if (file2.getName().startsWith(".")) {
                                    if (SettingsUtils.getShowHidden() && !HideFileDb.getInstance().isHiddenPath(file2.getAbsolutePath(), true)) {
                                        ++items;
                                    }
                                } else if (!HideFileDb.getInstance().isHiddenPath(file2.getAbsolutePath(), true)) {
                                    ++items;
                                }
                            }
                        }
                        sizeMap.put(file.getAbsolutePath(), items);
                    }
                    // Any listed entry marks the bin as non-empty for updateRecycleBinViews.
                    inRecycleBin = false;
                } else if (!file.isFile()) {
                    // Folders outside a marker folder are only walked through, never listed
                    // themselves.
                    FileEntry2[] listFiles2 = file.listFiles();

                    if (listFiles2 != null && listFiles2.length > 0) {
                        for (FileEntry2 file3 : listFiles2) {
                            queue.offer(file3);
                        }
                    }
                }
            }
            // Same sorting as loadFiles, but without pinning.
            this.sizeMap = sizeMap;
            int[] settings = getSortSettings();
            if (settings[0] == 3) {
                // Sort directories by name and files by size
                sortList(1, settings[1] == 4 ? 5 : 4, subDirs);
            } else {
                // Sort directories using settings
                sortList(settings[0], settings[1], subDirs);
            }
            resters.addAll(subDirs);
            sortList(settings[0], settings[1], subFiles);
            resters.addAll(subFiles);
            return resters;
        }
        return resters;
    }

    @Override
    public void onClick(View v) {
        // The same zone clears the bin inside the recycle bin and toggles the layout everywhere
        // else.
        if (v.getId() == R.id.opera_zone) {
            if (isRecycleBinPath()) {
                showClearAllDialog();
                Analytics.logEvent("RecycleBin", "ClearAll");
            } else {
                toggleViewType();
            }
        }
    }

    private void toggleViewType() {
        // Reads the stored type; switchViewType then moves to the other layout and stores it.
        int type = SpUtils.getInt2("view_type", 0);
        switchViewType(type);
    }

    private void switchViewType(int type) {
        // Removes every decoration from the last index down so each index stays valid.
        for (int i = recyclerView.getItemDecorationCount() - 1; i >= 0; --i) {
            recyclerView.removeItemDecorationAt(i);
        }
        // Argument 0 switches to grid and stores 1; anything else switches to list and stores 0.
        // The viewType field keeps the value from onViewInflated.
        if (type == 0) {
            viewTypeIcon.setImageResource(R.drawable.ic_icon_list);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getGridSpanCount(), RecyclerView.VERTICAL, false));
            recyclerView.addItemDecoration(new GridSpacingDecoration(15, 15, 28, 28, 32, 20));
            // The current data list is handed to the incoming adapter, and the empty-state
            // observer is rebound to it before it is attached.
            List<FileEntry2> data = adapter.getData();
            adapter = gridAdapter;
            adapter.setData(data);
            contentPaneHelper.setAdapter(adapter);
            recyclerView.setAdapter(adapter);
            SpUtils.putInt2("view_type", 1);
        } else {
            viewTypeIcon.setImageResource(R.drawable.ic_icon_grid);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
            List<FileEntry2> data = adapter.getData();
            adapter = listAdapter;
            adapter.setData(data);
            contentPaneHelper.setAdapter(adapter);
            recyclerView.setAdapter(adapter);
            SpUtils.putInt2("view_type", 0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // When the stored type differs from the type this view started with, posts a CountHolder
        // carrying the starting type; receivers pass it to switchViewType, which leaves that type
        // and so moves to the stored one.
        int cur = SpUtils.getInt2("view_type", 0);
        if (cur != viewType) {
            CountHolder holder = new CountHolder();
            holder.count = (viewType);
            EventBus.getDefault().post(holder);
        }
        EventBus.getDefault().unregister(this);

        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).removeBackPressListener(this);
        }
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(gradientListener);
        }
        if (contentPaneHelper != null) {
            contentPaneHelper.detach();
        }
        if (selectionModeView != null) {
            selectionModeView.release();
        }
    }

    @Override
    public List<FileEntry2> getItems() {
        // The live list, not a copy.
        return selectedFiles;
    }

    @Override
    public boolean isMultiSelect() {
        // Asks the host activity to remove its common fragment and always returns false.
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).removeCommonFragment();

        }
        return false;
    }

    @Override
    public void swapItems(FileEntry2 src, FileEntry2 dir) {
        // Finishing the action mode reaches exitSelectMode through onDestroyActionMode; without
        // one, selection is ended directly. Either way the list reloads.
        ActionMode actionMode = this.actionMode;
        if (actionMode != null) {
            actionMode.finish();
        } else {
            exitSelectMode();
        }
        reloadList();
    }

    @Override
    public FileEntry2 getFirstItem() {
        List<FileEntry2> items = getItems();
        // Null when nothing is selected.
        return (items != null) && !items.isEmpty() ? items.get(0) : null;
    }

    public void notifySelectionToActivity() {
        // Passes the live selection list to the host activity.
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).setItemCount(this.selectedFiles);
        }
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void exitSelectMode() {
        // Payload 101 asks every bound row for a partial rebind instead of a full one; currentPath
        // must be non-null.
        selectMode = false;
        selectedFiles.clear();
        // Rebinds every row so all of them leave the selected state together.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 101);
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            // Removes the bin bar when the path contains the bin path, and the common bar
            // otherwise.
            if (currentPath.contains(StorageFiles.getRecycleBinDirectory().getAbsolutePath())) {
                ((FileExploreActivity) activity).removeBinFragment();
            } else {
                ((FileExploreActivity) activity).removeCommonFragment();
            }
        }
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public void updateSelectionCount2(int select) {
        recyclerView.updateSelection(true, select);
    }

    public void beginSelection(FileEntry2 entry) {
        // A null entry enters selection with nothing chosen, as selectAllMode does.
        selectMode = true;
        if (entry != null) {
            selectedFiles.add(entry);
        }
        // Rebinds every row with the same 101 payload used elsewhere so each row can show its
        // selection state.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 101);
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            if (currentPath.startsWith(StorageFiles.getRecycleBinDirectory().getAbsolutePath())) {
                ((FileExploreActivity) activity).showBinFragment();
            } else if (currentPath.startsWith(getDownloadPath())) {
                ((FileExploreActivity) activity).showCommonFragmentWithPath("DownloadManage");
            } else {
                ((FileExploreActivity) activity).showCommonFragment();
            }
        }
        // The action-mode title is then set from the current selection count.
        startActionMode();
        updateSelectionCount(selectedFiles.size());
    }

    public void startActionMode() {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            // Starts only inside FileExploreActivity; elsewhere actionMode stays null and the
            // title is never shown.
            actionMode = ((FileExploreActivity) activity).startSupportActionMode(
                    new ActionMode.Callback() {
                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            mode.getMenuInflater().inflate(R.menu.select_all, menu);
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            // False reports no menu change on prepare.
                            return false;
                        }


                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            if (item.getItemId() == R.id.select_all) {
                                selectAllItems();
                            }
                            return true;
                        }


                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            // Cleared before exitSelectMode so the field never points at a
                            // finished mode.
                            actionMode = null;
                            exitSelectMode();
                        }
                    }
            );
        }
    }

    public void selectAllItems() {
        // Without data there is nothing to toggle.
        if ((adapter == null) || (adapter.getData() == null)) {
            return;
        }
        List<FileEntry2> items = adapter.getData();
        // Acts as a toggle: with every item already selected it clears, otherwise it selects all.
        // Example: 3 items with 3 selected give 0, with 2 selected give 3; an empty list clears
        // because containsAll of an empty list is true.
        if (selectedFiles.containsAll(items)) {
            selectedFiles.clear();
        } else {
            selectedFiles.clear();
            selectedFiles.addAll(items);
        }
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 101);
        updateSelectionCount(selectedFiles.size());
    }

    public void updateSelectionCount(int size) {
        // Shows the count in the action-mode title when one is active.
        if (actionMode != null) {
            actionMode.setTitle(getString(R.string._selected, size));
        }
        // The host activity also receives the count through setSortType.
        if (getActivity() instanceof FileExploreActivity) {
            ((FileExploreActivity) getActivity()).setSortType(size);
        }
    }

    @Override
    public boolean canDismiss() {
        // While selecting, a back press only leaves selection and is reported as consumed.
        if (isSelectMode()) {
            exitSelectMode();
            return true;
        }
        return false;
    }

    @Override
    public void onPermissionDenied() {
    }

    @Override
    public void onPermissionGranted(Uri uri) {
        // Only pending action 1, folder creation, is replayed once access is granted.
        if (pendingAction == 1) {
            FolderCreator.ItemPair pair = clipboardManager.getPair();
            if (pair != null) {
                clipboardManager.execute(pair.first, pair.second);
                // The pair is cleared so the creation runs at most once per grant.
                clipboardManager.setPair(null);
            }
        }

    }

    public int getRequestCode() {
        // The host intent's "code" extra, which getTitle2 maps to a title; 0 when it is absent or
        // the host is another activity.
        return (getActivity() instanceof FileExploreActivity) ? getActivity().getIntent().getIntExtra("code", 0) : 0;
    }

    @Override
    public void onPathChosen(String path) {
        // Reloads when the chosen path is this folder or inside it.
        if (path.startsWith(getCurrentPath())) {
            reloadList();
        }
        // Moves to the chosen folder when it differs from the current one.
        if (!getCurrentPath().equals(path)) {
            navigateToPath(path);
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).removeCommonFragment();
            finishActionMode();
        }
        // The used controller is released and dropped so getSelectionModeView creates a new one
        // next time.
        if (selectionModeView != null) {
            selectionModeView.release();
            selectionModeView = null;
        }
    }

    /**
     * 获取解压控制器，首次调用时创建
     *
     * @return
     */
    public UnzipController getSelectionModeView() {
        if (selectionModeView == null) {
            selectionModeView = new UnzipController(this, this);
        }
        return selectionModeView;
    }


    //将菜单item对应的id转化为保存到sharePreference的id
    private int viewIdToSort(int viewId) {
        // Stored values: name 1, date 2, size 3, ascending 4, descending 5; any other id gives -1.
        switch (viewId) {
            case R.id.sort_by_name: {
                return 1;
            }
            case R.id.sort_by_date: {
                return 2;
            }
            case R.id.sort_by_size: {
                return 3;
            }
            case R.id.sort_by_asc: {
                return 4;
            }
            case R.id.sort_by_desc: {
                return 5;
            }
            default:
                return -1;
        }
    }

    //将sharePreference中保存的值转化为菜单item对应的id
    private int sortToViewId(int sort) {
        // Inverse of viewIdToSort; unknown values give 0.
        switch (sort) {
            case 1: {
                return R.id.sort_by_name;
            }
            case 2: {
                return R.id.sort_by_date;
            }
            case 3: {
                return R.id.sort_by_size;
            }
            case 4: {
                return R.id.sort_by_asc;
            }
            case 5: {
                return R.id.sort_by_desc;
            }
            default:
                return 0;
        }
    }

    private void highlightPosition(int pos) {
    }
}
