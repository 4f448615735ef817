/*
 * Shows one folder of a USB device as a list or grid, with a tappable path bar, sorting, folder
 * creation, multi-selection and a callback for choosing an unzip destination. loadFiles reads the
 * folder on a background thread. It splits the entries into folders and files, sorts each group by
 * the saved sort settings and counts each folder's visible children, then gives the result to the
 * active adapter on the main thread. Navigation state lives in the host activity: a shared stack
 * of FileEntry2 entries runs alongside the fragment back stack, and the path bar, tag clicks and
 * back handling all read or pop it. The fragment registers with EventBus in onCreateView and
 * unregisters in onDestroyView, and in between it reacts to reload, file-operation and view-type
 * events.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import androidx.appcompat.view.ActionMode;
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
import filemanger.manager.iostudio.manager.utils.CommonUtils;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.InstallPermissionHelper;
import filemanger.manager.iostudio.manager.utils.SettingsUtils;
import filemanger.manager.iostudio.manager.utils.SortUtils;
import filemanger.manager.iostudio.manager.utils.SpUtils;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;
import filemanger.manager.iostudio.manager.view.DragSelectView;
import filemanger.manager.iostudio.manager.view.EmptyViewObserver;
import filemanger.manager.iostudio.manager.view.StoragePermissionHelper;
import filemanger.manager.iostudio.manager.view.UnzipController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UsbExploreFragment extends BaseTitledFragment implements View.OnClickListener,
        ItemSelector, Dismissible, StoragePermissionHelper.PermissionCallback,
        UnzipController.PathCallback {

    /**
     * The folder this fragment lists. It must be set through setCurrentFile before the view is
     * inflated, because onViewInflated builds the path bar and starts the first load from it.
     */
    private FileEntry2 currentFile;

    private DragSelectView recyclerView;
    private HorizontalScrollView pathScrollView;
    private LinearLayout pathContainer;
    private UsbListFileAdapter listModeAdapter;
    private UsbGridFileAdapter gridModeAdapter;
    /**
     * Always points at listModeAdapter or gridModeAdapter. Both instances live as long as the
     * view, so switching modes hands the current data from one to the other without reloading.
     */
    private BaseUsbFileAdapter listAdapter;
    private ImageView viewTypeButton;
    /**
     * The display mode read from the "view_type" preference at inflation: 0 is list and 1 is grid.
     * It is not updated when the mode is switched, so onDestroyView can compare it with the stored
     * value to tell whether this fragment changed the mode.
     */
    private int viewType;
    private EmptyViewObserver contentPaneHelper;
    private ScrollGradientListener gradientScrollListener;
    /**
     * Creates folders. Between a storage-access request and onPermissionGranted it also holds the
     * parent and new entry of the creation that has to be retried.
     */
    private FolderCreator pendingOperation;

    /**
     * Created lazily by getSearchHelper. onPathChosen releases it and sets it back to null.
     */
    private UnzipController searchHelper;

    private StoragePermissionHelper fileOperationHelper;
    private InstallPermissionHelper activityResultHelper;

    private boolean shouldReload;
    /**
     * Records which operation started the current storage-access request. Only the value 1, set by
     * a folder creation, is acted on in onPermissionGranted.
     */
    private int pendingRequestCode;

    private boolean selectionMode;
    /**
     * Created in onViewInflated. The selection methods below assume it is not null.
     */
    private List<FileEntry2> selectedFiles;

    private ActionMode actionMode;
    private SwipeRefreshLayout refreshLayout;

    /**
     * An entry to scroll to after the next load finishes. It is matched by path and cleared only
     * once it is found, so it stays pending across loads that do not contain it.
     */
    private FileEntry2 pendingSelectFile;

    private FragmentManager fragmentManager;

    /**
     * Maps each folder path to the number of children that are neither hidden nor listed in
     * HideFileDb. Each background load replaces the whole map.
     */
    private Map<String, Integer> fileCounts;

    public void setCurrentFile(FileEntry2 file) {
        this.currentFile = file;
    }

    public FileEntry2 getCurrentFile() {
        return currentFile;
    }

    /**
     * Passes navigation to the host activity. It does nothing when the host is not a
     * FileExploreActivity.
     */
    public void openFolder(FileEntry2 file) {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).pushUsbFolder(file);
        }
    }

    public void replaceFolder(FileEntry2 file) {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).replaceUsbFolder(file);
        }
    }

    /**
     * Opens selection mode with nothing selected, so the action mode title shows a count of 0.
     */
    public void enterSelection() {
        beginSelection(null);
    }

    /**
     * Clears the reload flag first, because the load about to start already applies whatever
     * change set it.
     */
    public void refresh() {
        shouldReload = false;
        loadFiles();
    }

    /**
     * sortBy codes are 1 for name, 2 for date and 3 for size. Order 4 comes from the ascending
     * button and any other order takes the else branch. Name passes false for order 4 while date
     * and size pass true, so the flag's meaning depends on the SortUtils method. Any other sortBy,
     * such as -1 from an unknown button, leaves the list in its listed order.
     */
    private void applySort(int sortBy, int order, List<FileEntry2> files) {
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
                    SortUtils.sortEntriesBySize(files, true);
                } else {
                    SortUtils.sortEntriesBySize(files, false);
                }
                break;
        }
    }

    /**
     * Returns whatever the host activity's setupToolbar reports, and false under any other host.
     * onPrepareOptionsMenu uses it to hide the select item.
     */
    public boolean isInSelectMode() {
        FragmentActivity activity = getActivity();
        return activity instanceof FileExploreActivity && ((FileExploreActivity) activity).setupToolbar();
    }

    /**
     * Returns {sortBy, order} and replaces a TYPE_NONE value with the name and ascending defaults,
     * so the dialog and the load always get a concrete choice.
     */
    private int[] getSortValues() {
        int sortBy = SortUtils.getFileSort();
        if (sortBy == SortUtils.TYPE_NONE) {
            sortBy = SortUtils.TYPE_NAME;
        }
        int order = SortUtils.getFileSubSort();
        if (order == SortUtils.TYPE_NONE) {
            order = SortUtils.TYPE_SORT_BY_ASC;
        }
        return new int[]{sortBy, order};
    }

    public void showSortDialog() {
        View view = LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_sort, null, false);
        final RadioGroup sortByGroup = view.findViewById(R.id.sort_by);
        final RadioGroup sortByOrder = view.findViewById(R.id.sort_by_order);
        final RadioButton ascButton = view.findViewById(R.id.sort_by_asc);
        final RadioButton descButton = view.findViewById(R.id.sort_by_desc);
        new AlertDialog.Builder(this.getActivity())
                .setTitle(R.string.sort_by).setView(view)
                .setPositiveButton(R.string.ok, (d, which) -> {
                    onSortConfirmed(sortByGroup, sortByOrder, d, which);
                }).setNegativeButton(R.string.cancel, null).show();

        sortByGroup.setOnCheckedChangeListener((group, checkedId) -> {
            onSortOptionChanged(ascButton, descButton, sortByOrder, group, checkedId);
        });

        int[] sortValues = getSortValues();
        sortByGroup.check(toSortViewId(sortValues[0]));
        sortByOrder.check(toSortViewId(sortValues[1]));
    }

    /**
     * The dialog can outlive the fragment, so nothing is saved or loaded once the fragment is
     * detached. The new sort is persisted, this folder reloads, and ShouldReloadEvent marks the
     * other registered fragments for reload.
     */
    private void onSortConfirmed(RadioGroup sortByGroup, RadioGroup sortByOrder, DialogInterface dialogInterface, int i) {
        if (!isAdded()) {
            return;
        }
        int sortBy = toSortType(sortByGroup.getCheckedRadioButtonId());
        int order = toSortType(sortByOrder.getCheckedRadioButtonId());
        SortUtils.setFileSort(sortBy);
        SortUtils.setFileSubSort(order);
        loadFiles();
        EventBus.getDefault().post(new ShouldReloadEvent());
    }

    /**
     * Relabels the order buttons for the chosen sort type. It then checks the order again from the
     * saved sub-sort, so an unsaved order choice goes back to the saved one whenever the sort type
     * changes.
     */
    private void onSortOptionChanged(RadioButton ascBtn, RadioButton desBtn, RadioGroup sortByOrder, RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.sort_by_name:
                ascBtn.setText(R.string.sort_by_name_toast);
                desBtn.setText(R.string.sort_by_name_toast_desc);
                break;
            case R.id.sort_by_size:
                ascBtn.setText(R.string.sort_by_size_toast);
                desBtn.setText(R.string.sort_by_size_toast_desc);
                break;
            case R.id.sort_by_date:
                ascBtn.setText(R.string.sort_by_date_toast);
                desBtn.setText(R.string.sort_by_date_toast_desc);
                break;
        }
        int order = SortUtils.getFileSubSort();
        sortByOrder.check(toSortViewId(order == SortUtils.TYPE_NONE ? SortUtils.TYPE_SORT_BY_ASC : order));
    }

    @Subscribe
    public void setShouldReload(ShouldReloadEvent setShouldReload) {
        // Only raises the flag. Callers of shouldReload decide when to call refresh, which clears
        // it.
        shouldReload = true;
    }

    public boolean shouldReload() {
        return shouldReload;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.frag_explore;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Paired with unregister in onDestroyView, so events reach this fragment only while its
        // view exists.
        EventBus.getDefault().register(this);
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).addBackPressListener(this);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void onViewInflated(View view) {
        // Cached for navigateBack and canDismiss, which pop the activity's back stack.
        fragmentManager = getActivity().getSupportFragmentManager();
        activityResultHelper = new InstallPermissionHelper(this);

        recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setOnDragSelectListener(new DragSelectView.OnDragSelectListener() {
            @Override
            public void onSelectionActivated(boolean isActivated) {

            }

            // Each item view stores its checkbox as a view tag, under a different key per adapter.
            // Toggling that checkbox applies a dragged-over item's selection. A view that is not
            // the expected adapter's kind is ignored.
            @Override
            public void onItemDragged(View itemView, int position) {
                if (itemView == null) {
                    return;
                }
                if (listAdapter instanceof UsbListFileAdapter && itemView.getTag(com.obrobex.rate.R.id.checkbox) instanceof CheckBox) {
                    CheckBox cb = (CheckBox) itemView.getTag(com.obrobex.rate.R.id.checkbox);
                    cb.toggle();
                } else if (listAdapter instanceof UsbGridFileAdapter && itemView.getTag(R.id.select) instanceof CheckBox) {
                    CheckBox cb = (CheckBox) itemView.getTag(R.id.select);
                    cb.toggle();
                }
            }
        });
        viewType = SpUtils.getInt2("view_type", 0);
        viewTypeButton = view.findViewById(R.id.view_type);
        viewTypeButton.setImageResource(viewType == 0 ? R.drawable.ic_icon_grid : R.drawable.ic_icon_list);
        LinearLayout operaZone = view.findViewById(R.id.opera_zone);
        operaZone.setOnClickListener(this);
        pathContainer = view.findViewById(R.id.path_container);
        pathScrollView = view.findViewById(R.id.scroll_parent);

        // The layout manager and adapter both follow viewType: 0 gives a vertical list and 1 gives
        // a grid with 4 or 7 columns.
        recyclerView.setLayoutManager(viewType == 0 ? new LinearLayoutManager(getActivity(),
                RecyclerView.VERTICAL, false) : new GridLayoutManager(getActivity(), getSpanCount(),
                RecyclerView.VERTICAL, false));
        listModeAdapter = new UsbListFileAdapter(this);
        gridModeAdapter = new UsbGridFileAdapter(this);
        listAdapter = viewType == 0 ? listModeAdapter : gridModeAdapter;
        selectedFiles = new ArrayList<>();
        // The spacing decoration is added only in grid mode. switchViewType removes every
        // decoration before adding its own.
        if (viewType == 1) {
            recyclerView.addItemDecoration(new GridSpacingDecoration(15, 15, 25, 25, 32, 20));
        }
        recyclerView.setAdapter(listAdapter);

        gradientScrollListener = new ScrollGradientListener(view.findViewById(R.id.gradient));
        recyclerView.addOnScrollListener(gradientScrollListener);
        refreshLayout = view.findViewById(R.id.refresh);
        // Pull-to-refresh is turned off. The layout serves only as a loading spinner, driven by
        // setRefreshing in loadFiles and showLoadedFiles.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeColors(ThemeUtils.getThemeColorOrDefault(R.attr.color_theme));
        refreshLayout.setProgressBackgroundColorSchemeColor(ThemeUtils.getThemeColorOrDefault(R.attr.color_dialog_background));
        updatePathBar(currentFile);

        // This must follow the refreshLayout setup, because loadFiles turns its spinner on
        // straight away.
        loadFiles();
        pendingOperation = new FolderCreator();
        fileOperationHelper = new StoragePermissionHelper(this);
        fileOperationHelper.setCallback(this);
        ViewGroup contentPane = view.findViewById(R.id.content_pane);
        contentPaneHelper = new EmptyViewObserver(contentPane, true, true, listAdapter);
    }

    /**
     * 7 columns in landscape and 4 in portrait. updateSpanCount uses the same numbers on rotation.
     */
    private int getSpanCount() {
        return isLandscape() ? 7 : 4;
    }

    private boolean isLandscape() {
        Configuration config = getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Subscribe
    public void onCopyOrMoveFinished(TextValue textValue) {
        if (currentFile == null) {
            return;
        }
        if (currentFile.equals(textValue.text)) {
            //do nothing
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        updateSpanCount(isLandscape);
    }

    /**
     * Only the grid needs a new column count. In list mode it returns without changes.
     */
    private void updateSpanCount(boolean isLandscape) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager)) {
            return;
        }
        GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
        gridLayoutManager.setSpanCount(isLandscape ? 7 : 4);
    }

    /**
     * The create-folder item is always shown. The select item is hidden while isInSelectMode
     * reports true.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.mkdir);
        if (refresh != null) {
            refresh.setVisible(true);
        }
        MenuItem select = menu.findItem(R.id.select);
        if (select != null) {
            select.setVisible(!isInSelectMode());
        }
    }

    /**
     * An empty back stack counts as top. Otherwise the top entry's name is used as a fragment tag,
     * and this fragment is top only when that fragment is a UsbExploreFragment showing the same
     * path. Both fragments need a non-null currentFile.
     */
    private boolean isCurrentTopFolder() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount == 0) {
            return true;
        }
        FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1);
        Fragment top = fragmentManager.findFragmentByTag(entry.getName());
        if (top instanceof UsbExploreFragment) {
            return ((UsbExploreFragment) top).getCurrentFile().getPath().equals(currentFile.getPath());
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the fragment whose folder is on top handles menu items. Others return false, so an
        // action is not run by several stacked fragments.
        if (!isCurrentTopFolder()) {
            return false;
        }
        if (item.getItemId() == R.id.search) {
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.sort) {
            showSortDialog();
        } else if (item.getItemId() == R.id.refresh) {
            refresh();
        } else if (item.getItemId() == R.id.select) {
            enterSelection();
        } else if (item.getItemId() == R.id.mkdir) {
            showCreateFolderDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    public void showCreateFolderDialog() {
        // The listener is replaced on every call. On success the new folder is remembered for
        // scrolling, and swapItems ends selection and reloads, so showLoadedFiles can scroll to it
        // once it appears.
        pendingOperation.setListener(new FolderCreateListener() {
            @Override
            public void onSuccess(FileEntry2 parentEntry, FileEntry2 newEntry) {
                pendingSelectFile = newEntry;
                swapItems(parentEntry, newEntry);
                ToastHelper.show(R.string.folder_created);
            }

            @Override
            public void onError(FileEntry2 parentEntry, FileEntry2 createEntry, int errorCode) {
                // Error -2 starts the storage access request and saves the pending pair;
                // onPermissionGranted retries the creation for request code 1. Any other code
                // tells the user that the folder was not made.
                if (errorCode == -2) {
                    fileOperationHelper.requestAccess(createEntry.getPath());
                    pendingRequestCode = 1;
                    pendingOperation.setPair(new FolderCreator.ItemPair(parentEntry, createEntry));
                } else {
                    ToastHelper.show(R.string.task_failed);
                }
            }
        });
        Context context = getContext();
        View dialogView = LayoutInflater.from(context).inflate(R.layout.rename_layout, null, false);
        EditText editView = dialogView.findViewById(R.id.rename_edit);
        TextView alertText = dialogView.findViewById(R.id.error_hint);
        // The positive button gets a null listener here and its real click handler after show(). A
        // handler set through the builder would close the dialog on every tap, even when the name
        // is rejected.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.create_folder)
                .setView(dialogView)
                .setPositiveButton(R.string.create, null)
                .setNegativeButton(R.string.cancel, null).setOnDismissListener(dialog1 -> onDialogDismissed(editView, dialog1)).show();

        editView.requestFocus();
        // The keyboard is shown 200 ms later, once the dialog window can take input focus. The
        // dismiss listener hides it again.
        editView.postDelayed(() -> onDialogShown(editView), 200);
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(v -> onCreateConfirmed(editView, alertText, dialog, v));
        // The button stays disabled until something is typed. The watcher below enables it only
        // for non-empty text and hides the error hint on every edit.
        okButton.setEnabled(false);

        editView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean hasInput = TextUtils.isEmpty(s);
                okButton.setEnabled(!hasInput);
                alertText.setVisibility(View.GONE);
            }
        });
    }

    private static void onDialogDismissed(EditText editView, DialogInterface dialog) {
        CommonUtils.setSoftInputVisible(editView, false);
    }

    private static void onDialogShown(EditText editView) {
        CommonUtils.setSoftInputVisible(editView, true);
    }

    /**
     * The dialog closes only when validateFolderName returns true. The path is then
     * percent-decoded and given a trailing slash, so "/mnt/usb" becomes "/mnt/usb/". The new entry
     * is named after the input and created with a null parent.
     */
    private void onCreateConfirmed(EditText editText, TextView alertText, AlertDialog dialog, View view) {
        String fileUri = getCurrentFile().getPath();
        String folderName = editText.getText().toString();
        boolean isEmpty = validateFolderName(folderName, alertText, fileUri);
        if (isEmpty) {
            dialog.dismiss();
            fileUri = Uri.decode(fileUri);
            fileUri = fileUri.endsWith("/") ? fileUri : (fileUri + "/");

            DocumentFileEntry create = new DocumentFileEntry(fileUri);
            create.setName(folderName);
            pendingOperation.execute(null, create);
        }
    }

    // 校验文件名合法性的方法
    private boolean validateFolderName(String folderName, TextView alertText, String fileUri) {
        // Input of only spaces returns false with the hint hidden, so the dialog stays open and
        // shows no error.
        boolean isEmptyInput = "".equals(folderName.trim());
        if (isEmptyInput) {
            alertText.setVisibility(View.GONE);
            return false;
        }
        boolean isValidFolderName;
        // Any of / ? % * & rejects the name. For example, "a*b" shows error_char and returns
        // false.
        if (Pattern.compile("[/?%*&]").matcher(folderName).find()) {
            alertText.setText(R.string.error_char);
            isValidFolderName = false;
        } else if (!TextUtils.isEmpty(folderName)) {
            // The existence check uses java.io.File on the path as the caller passed it, before
            // the caller decodes it. The exists message is set on every pass but is shown only
            // when the file exists.
            File f = new File(fileUri, folderName);
            isValidFolderName = !f.exists();
            alertText.setText(R.string.error_exists);
        } else {
            isValidFolderName = true;
        }
        alertText.setVisibility(isValidFolderName ? View.GONE : View.VISIBLE);
        return isValidFolderName;
    }

    @Override
    protected String getTitle2() {
        return getString(R.string.usb_device);
    }

    /**
     * switchViewType treats its argument as the current mode and switches to the other. For
     * example, another fragment that started in list mode (0) and ended in grid posts 0, and a
     * receiver still in list mode switches to grid and stores 1.
     */
    @Subscribe
    public void onViewTypeChanged(CountHolder countHolder) {
        switchViewType(countHolder.count);
    }

    public InstallPermissionHelper getActivityResultHelper() {
        return activityResultHelper;
    }

    /**
     * Results go first to the install helper when its request code matches, then to the unzip
     * controller when it can extract, and otherwise to the storage permission helper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int code = activityResultHelper.getRequestCode();
        if (requestCode == code) {
            activityResultHelper.onActivityResult(requestCode, resultCode, data);
        } else if (searchHelper != null && searchHelper.canExtract()) {
            searchHelper.onActivityResult(requestCode, resultCode, data);
        } else {
            fileOperationHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * loadFiles touches refreshLayout, so this runs it on the main thread. The EventBus handlers
     * that call this may be on another thread.
     */
    private void scheduleReload() {
        MyApplication.getInstance().runOnMainThread(() -> loadFiles());
    }

    /**
     * Turns on the spinner before the background read. showLoadedFiles turns it off.
     */
    private void loadFiles() {
        refreshLayout.setRefreshing(true);
        MyApplication.getInstance().runInBackground(() -> loadFilesInBackground());
    }

    /**
     * 其重新加载本目录下的文件树
     */
    private void loadFilesInBackground() {
        // Reads currentFile when the background task runs and does the listing, counting and
        // sorting off the main thread.
        List<FileEntry2> items = loadFolderItems(currentFile);
        // 刷新列表
        MyApplication.getInstance().runOnMainThread(() -> showLoadedFiles(items));
    }

    /**
     * Runs on the main thread. After the data is swapped in, it looks for the pending entry by
     * path. The scroll is posted so it happens after the list has laid out the new data.
     */
    private void showLoadedFiles(List<FileEntry2> items) {
        refreshLayout.setRefreshing(false);
        listAdapter.setData(items);
        listAdapter.notifyDataSetChanged();
        if (pendingSelectFile == null) {
            return;
        }
        List<FileEntry2> list = listAdapter.getData();
        if (list == null) {
            return;
        }
        for (FileEntry2 fileEntry2 : list) {
            if (fileEntry2.getPath().equals(pendingSelectFile.getPath())) {
                recyclerView.post(() -> scrollToFile(list, fileEntry2));
                pendingSelectFile = null;
                break;
            }
        }
    }

    /**
     * The entry came from this same list, so indexOf finds it.
     */
    private void scrollToFile(List<FileEntry2> list, FileEntry2 fileEntry2) {
        recyclerView.scrollToPosition(list.indexOf(fileEntry2));
        highlightItem(list.indexOf(fileEntry2));
    }

    /**
     * Restarts an extraction that is ready but not running when the fragment comes back into view,
     * for example after a permission screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (searchHelper != null && searchHelper.canExtract()) {
            if (!searchHelper.isRunning()) {
                searchHelper.startExtract();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveRefreshEvent(FileOperation event) {
        // Copy, move, delete and compress end any selection and reload whatever their path.
        // REFRESH reloads only when its path equals this folder's absolute path.
        switch (event.operation) {
            case COPY:
            case MOVE:
            case DELETE:
            case COMPRESS:
                finishActionMode();
                scheduleReload();
                break;
            case REFRESH:
                if (event.path != null && event.path.equals(currentFile.getAbsolutePath())) {
                    scheduleReload();
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void doReLoad(TextValue textValue) {
        loadFiles();
    }

    /**
     * Rebuilds the bar from scratch each time. It stays empty when there is no current file. The
     * scroll to the right is posted so it runs after the new tags have been measured.
     */
    public void updatePathBar(FileEntry2 fileEntry) {
        pathContainer.removeAllViews();
        List<View> list = buildPathViews(fileEntry);
        if (list == null) {
            return;
        }
        for (View view : list) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            pathContainer.addView(view, params);
        }
        // 将路径标签滚动到最右边
        pathScrollView.post(new Runnable() {
            @Override
            public void run() {
                pathScrollView.removeCallbacks(this);
                pathScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Checks this fragment's currentFile, not the argument, to decide whether to build any tags.
     */
    private List<View> buildPathViews(FileEntry2 fileEntry2) {
        if (currentFile == null) {
            return null;
        } else {
            return buildRootPathViews(fileEntry2);
        }
    }

    // 创建路径标签
    private View createPathTag(String name, boolean isTopItem) {
        // The root tag hides the icon and every deeper tag shows it. The click handler captures
        // this tag view so onPathTagClicked can find its position.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.tag_view, null, false);
        TextView textView = view.findViewById(R.id.name);
        textView.setText(name);
        view.findViewById(androidx.media.R.id.icon).setVisibility(isTopItem ? View.GONE : View.VISIBLE);
        view.setOnClickListener(fileView -> onPathTagClicked(view, fileView));
        return view;
    }

    private void onPathTagClicked(View view, View fileView) {
        // Taps are ignored while an action mode is open. Tag 0 is the root and tag i stands for
        // stack element i-1. For example, with stack [A,B,C] a tap on A (index 1) gives backCount
        // 3-1=2 and pops C and B, leaving [A]. A tap on C (index 3) gives 0 and changes nothing.
        if (currentFile == null || actionMode != null) {
            return;
        }
        int childIndex = pathContainer.indexOfChild(view);
        Stack<FileEntry2> clickedStack = getFileStack();
        if (clickedStack != null) {
            int fileStackSize = clickedStack.size();
            int backCount = fileStackSize - childIndex;
            // navigateBack runs once after the stack entries are removed and is passed the full
            // backCount, so the back-stack pops match the number of stack entries removed.
            for (int i = 0; i < backCount; i++) {
                if (!clickedStack.isEmpty()) {
                    clickedStack.pop();
                }
            }
            navigateBack(backCount, childIndex);
        }
    }

    /**
     * When more levels are requested than the fragment back stack holds, the tapped folder is
     * opened in place. Otherwise the fragments are popped synchronously, one per removed stack
     * entry.
     */
    private void navigateBack(int backCount, int childIndex) {
        // Compares the requested levels with the fragment back stack. The stack read here has
        // already had its entries popped, so childIndex is checked against the new size before
        // get.
        if (backCount > fragmentManager.getBackStackEntryCount()) {
            Stack<FileEntry2> currentStack = getFileStack();
            if (currentStack != null && childIndex <= (currentStack.size() - 1)) {
                FileEntry2 fileEntry = currentStack.get(childIndex);
                if (fileEntry != null) {
                    replaceFolder(fileEntry);
                }
            }
        } else {
            for (int i = 0; i < backCount; i++) {
                fragmentManager.popBackStackImmediate();
            }
        }
    }

    /**
     * Returns the activity's own stack object, so pops here and in canDismiss change the shared
     * navigation state. It returns null under any other host.
     */
    private Stack<FileEntry2> getFileStack() {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            return ((FileExploreActivity) activity).getFileStack();
        }
        return null;
    }

    /**
     * The root tag is labelled with the USB device string and tagged with the given entry. A Stack
     * iterates from bottom to top, so the tag at index i+1 holds stack element i, which is the
     * mapping onPathTagClicked relies on.
     */
    private List<View> buildRootPathViews(FileEntry2 fileEntry) {
        List<View> list = new ArrayList<>();
        View root = createPathTag(getString(R.string.usb_device), true);
        // 给根路径标签一点左内边距
        root.setPadding(DisplayUtils.dpToPx(getContext(), 15.0F), 0, 0, 0);
        root.setTag(fileEntry);
        list.add(root);
        Stack<FileEntry2> newStack = getFileStack();
        if (newStack != null) {
            for (FileEntry2 file : newStack) {
                View view = createPathTag(file.getName(), false);
                view.setTag(file);
                list.add(view);
            }
        }
        return list;
    }

    /**
     * Returns folders first, then files, each group sorted separately. Names starting with "." are
     * skipped unless hidden files are shown, and a null listing gives an empty list. Every
     * subfolder is listed one level deeper to count its children, which takes one extra listing
     * per folder.
     */
    private List<FileEntry2> loadFolderItems(FileEntry2 fileEntry) {
        List<FileEntry2> files = new ArrayList<>();
        if (fileEntry == null) {
            return files;
        }
        boolean showHidden = SettingsUtils.getShowHidden();
        FileEntry2[] filesList = fileEntry.listFiles();
        if (filesList != null) {
            List<FileEntry2> fileList = new ArrayList<>();
            List<FileEntry2> folderList = new ArrayList<>();
            final Map<String, Integer> temp = new HashMap<>();
            for (FileEntry2 f : filesList) {
                if (!showHidden && f.getName().startsWith(".")) {
                    continue;
                }
                if (!f.isDirectory2()) {
                    fileList.add(f);
                    continue;
                }
                folderList.add(f);
                FileEntry2[] subFiles = f.listFiles();
                int count = 0;
                if (subFiles != null) {
                    for (FileEntry2 subFile : subFiles) {
                        // Child counting also leaves out paths that HideFileDb marks hidden, a
                        // check the top-level entries do not get.
                        if (subFile.getName().startsWith(".") && !SettingsUtils.getShowHidden()) {
                            continue;
                        }
                        if (HideFileDb.getInstance().isHiddenPath(subFile.getPath(), true)) {
                            // 跳过隐藏文件
                            continue;
                        }
                        count++;
                    }
                }
                temp.put(f.getPath(), count);
            }
            // The map is swapped as a whole rather than changed in place, so getFileCount sees
            // either the previous load's counts or this one's.
            fileCounts = temp;
            int[] sortValues = getSortValues();
            // 按大小排序时，文件夹改为按名称排序
            if (sortValues[0] == 3) {
                // The order code is flipped so folders use the same SortUtils flag as the files.
                // For example, size with order 4 sorts files with sortEntriesBySize(true), while
                // folders go through applySort(1,5) and so sortEntriesByName(true).
                applySort(1, sortValues[1] == 4 ? 5 : 4, folderList);
            } else {
                applySort(sortValues[0], sortValues[1], folderList);
            }
            files.addAll(folderList);
            applySort(sortValues[0], sortValues[1], fileList);
            files.addAll(fileList);
        }
        return files;
    }

    /**
     * Returns 0 for a path that is not in the map and before the first load has finished.
     */
    public int getFileCount(String key) {
        int count = 0;
        if (fileCounts != null && fileCounts.get(key) != null) {
            count = fileCounts.get(key);
        }
        return count;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.opera_zone) {
            toggleViewType();
        }
    }

    /**
     * Reads the stored mode and lets switchViewType switch to the other one.
     */
    private void toggleViewType() {
        int type = SpUtils.getInt2("view_type", 0);
        switchViewType(type);
    }

    /**
     * The argument is the current mode and the method switches to the other one, persisting the
     * new value. Every decoration is removed first.
     */
    private void switchViewType(int type) {
        // Removes decorations from the last index down, so each removal leaves the lower indices
        // unchanged.
        for (int i = recyclerView.getItemDecorationCount() - 1; i >= 0; i--) {
            recyclerView.removeItemDecorationAt(i);
        }
        if (type == 0) {
            viewTypeButton.setImageResource(R.drawable.ic_icon_list);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                    getSpanCount(), RecyclerView.VERTICAL, false));
            recyclerView.addItemDecoration(new GridSpacingDecoration(15, 15, 28, 28, 32, 20));
            // The data moves over from the old adapter, so switching modes needs no reload.
            List<FileEntry2> entries = listAdapter.getData();
            listAdapter = gridModeAdapter;
            listAdapter.setData(entries);
            recyclerView.setAdapter(listAdapter);
            // Only the preference changes, not viewType, which keeps the mode from inflation for
            // onDestroyView to compare against.
            SpUtils.putInt2("view_type", 1);
        } else {
            viewTypeButton.setImageResource(R.drawable.ic_icon_grid);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                    RecyclerView.VERTICAL, false));
            List<FileEntry2> entries = listAdapter.getData();
            listAdapter = listModeAdapter;
            listAdapter.setData(entries);
            recyclerView.setAdapter(listAdapter);
            SpUtils.putInt2("view_type", 0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // When this fragment changed the stored mode, it posts the mode it started in. Other
        // registered fragments still showing that mode then switch to match.
        int viewType1 = SpUtils.getInt2("view_type", 0);
        if (viewType1 != viewType) {
            CountHolder countHolder = new CountHolder();
            countHolder.count = viewType;
            EventBus.getDefault().post(countHolder);
        }
        EventBus.getDefault().unregister(this);
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).removeBackPressListener(this);
        }
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(gradientScrollListener);
        }
        if (contentPaneHelper != null) {
            contentPaneHelper.detach();
        }
        if (searchHelper != null) {
            searchHelper.release();
        }
    }

    @Override
    public List<FileEntry2> getItems() {
        return getSelectedFiles();
    }

    public List<FileEntry2> getSelectedFiles() {
        return selectedFiles;
    }

    /**
     * Always returns false. As a side effect it removes the activity's common fragment.
     */
    @Override
    public boolean isMultiSelect() {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).removeCommonFragment();
        }
        return false;
    }

    @Override
    public void swapItems(FileEntry2 src, FileEntry2 dst) {
        if (actionMode != null) {
            actionMode.finish();
        } else {
            clearSelection();
        }
        loadFiles();
    }

    @Override
    public FileEntry2 getFirstItem() {
        List<FileEntry2> files = getItems();
        return files == null || files.isEmpty() ? null : files.get(0);
    }

    public void notifyFileSelection() {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).setItemCount(getItems());
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Leaves the action mode as it is. onDestroyActionMode calls this, so finishing the action
     * mode also clears the selection.
     */
    public void clearSelection() {
        selectionMode = false;
        selectedFiles.clear();
        listAdapter.notifyDataSetChanged();
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).removeCommonFragment();
        }
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Hands the position to DragSelectView. Each item dragged over afterwards has its checkbox
     * toggled in onItemDragged.
     */
    public void startDragSelect(int position) {
        recyclerView.updateSelection(true, position);
    }

    /**
     * An optional first entry is selected at once. The count is set only after startActionMode,
     * because updateSelectionCount does nothing without an action mode.
     */
    public void beginSelection(FileEntry2 fileEntry2) {
        selectionMode = true;
        if (fileEntry2 != null) {
            selectedFiles.add(fileEntry2);
        }
        listAdapter.notifyDataSetChanged();
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).showCommonFragment();
        }
        startActionMode();
        updateSelectionCount(selectedFiles.size());
    }

    public void startActionMode() {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            // actionMode stays null when the host is not a FileExploreActivity, so the selection
            // count and finishActionMode have no effect there.
            actionMode = ((FileExploreActivity) activity).startSupportActionMode(new ActionMode.Callback() {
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
                        selectAll();
                    }
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // The field is cleared before clearSelection so later calls do not try to
                    // finish a mode that is already gone.
                    actionMode = null;
                    clearSelection();
                }
            });
        }
    }

    /**
     * Works as a toggle. With 3 items and 1 selected it selects all 3, and pressing again selects
     * none. An empty list counts as fully selected, so the selection is cleared.
     */
    public void selectAll() {
        List<FileEntry2> all = listAdapter.getData();
        if (selectedFiles.containsAll(all)) {
            selectedFiles.clear();
        } else {
            selectedFiles.clear();
            selectedFiles.addAll(all);
        }
        listAdapter.notifyDataSetChanged();
        updateSelectionCount(selectedFiles.size());
    }

    public void updateSelectionCount(int count) {
        if (actionMode != null) {
            actionMode.setTitle(getString(R.string._selected, count));
        }
    }

    @Override
    public boolean canDismiss() {
        if (isSelectionMode()) {
            clearSelection();
            return true;
        }
        Stack<FileEntry2> newStack = getFileStack();
        if (newStack != null && !newStack.isEmpty()) {
            fragmentManager.popBackStackImmediate();
            newStack.pop();
            return true;
        }
        return false;
    }

    @Override
    public void onPermissionGranted(Uri uri) {
        // Retries the saved folder creation, then clears the pair so a later grant does not create
        // it again.
        if (pendingRequestCode == 1) {
            FolderCreator.ItemPair pair = pendingOperation.getPair();
            if (pair != null) {
                pendingOperation.execute(pair.first, pair.second);
                pendingOperation.setPair(null);
            }
        }
    }

    public int getRequestCode() {
        // Reads the integer extra "code" from the host's intent. The value is 0 when the extra is
        // absent or the host is another activity.
        return getActivity() instanceof FileExploreActivity ? getActivity().getIntent().getIntExtra("code", 0) : 0;
    }

    /**
     * Creates the controller on first use, with this fragment as its host and path callback.
     */
    public UnzipController getSearchHelper() {
        if (searchHelper == null) {
            searchHelper = new UnzipController(this, this);
        }
        return searchHelper;
    }

    @Override
    public void onPathChosen(String unzipPath) {
        // Reloads when the output path starts with this folder's path. When the output is not this
        // folder itself, it looks for the controller's output path among the adapter's current
        // entries and opens that folder.
        if (unzipPath.startsWith(getCurrentFile().getPath())) {
            loadFiles();
        }
        // 解压到其他文件夹，找到解压文件夹
        if (!getCurrentFile().getPath().equals(unzipPath)) {
            List<FileEntry2> files = listAdapter.getData();
            FileEntry2 fileEntry = null;
            for (FileEntry2 file : files) {
                String uri = getSearchHelper().getOutputPath();
                if (file.getPath().equals(uri)) {
                    fileEntry = file;
                    break;
                }
            }
            if (fileEntry != null) {
                openFolder(fileEntry);
            }
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).removeCommonFragment();
            // 结束长按模式
            finishActionMode();
        }
        // Released and cleared so the next unzip gets a fresh controller from getSearchHelper.
        if (searchHelper != null) {
            searchHelper.release();
            searchHelper = null;
        }
    }

    /**
     * Maps dialog button ids to the codes that applySort and SortUtils store: name 1, date 2, size
     * 3, ascending 4 and descending 5. Any other id returns -1, which applySort ignores.
     */
    private int toSortType(int sortId) {
        switch (sortId) {
            case R.id.sort_by_name:
                return 1;
            case R.id.sort_by_size:
                return 3;
            case R.id.sort_by_date:
                return 2;
            case R.id.sort_by_asc:
                return 4;
            case R.id.sort_by_desc:
                return 5;
        }
        return -1;
    }

    /**
     * The inverse of toSortType, used to check the saved values in the dialog. An unknown code
     * returns 0.
     */
    private int toSortViewId(int sortType) {
        switch (sortType) {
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

    private void highlightItem(int index) {
    }

    public void onItemsChanged() {
    }

    @Override
    public void onPermissionDenied() {
    }
}
