/*
 * Bottom action bar for a file selection. It reads the selected entries from the host activity
 * through ItemSelector and offers copy, move, delete and rename, plus a More popup with share,
 * open with, open as, compress, favorite, pin, hide and properties. Each action takes the current
 * selection and runs a dialog, a Task or a background job, then posts FileOperation events on
 * EventBus and asks the host to refresh or leave selection mode. When an operation stops for lack
 * of folder access, it is parked in pendingAction plus a per-action field, and folderPicker asks
 * for access; onPermissionGranted then replays it. onViewCreated must run before any click or
 * count callback, because it creates the panes, tasks and picker.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.TextUtilsCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.FileUtils;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.AllFileActivity;
import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.MainActivity;
import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SearchActivity;
import filemanger.manager.iostudio.manager.SelectionListener;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.utils.CommonUtils;
import filemanger.manager.iostudio.manager.utils.DiskUtils;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.DocumentUriHelper;
import filemanger.manager.iostudio.manager.utils.FileOpener2;
import filemanger.manager.iostudio.manager.utils.FileIntents;
import filemanger.manager.iostudio.manager.utils.FileOps;
import filemanger.manager.iostudio.manager.utils.MediaScanUtils;
import filemanger.manager.iostudio.manager.utils.PropertyDialogs;
import filemanger.manager.iostudio.manager.utils.SpUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.view.ProgressHintDialog;
import filemanger.manager.iostudio.manager.view.StoragePermissionHelper;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registered with the host activity in onCreateView, so the host drives onSelectionCountChanged.
 * The same object is the click handler for the five panes and the permission callback for
 * folderPicker.
 */
public class CommonControlFragment extends BaseFragment implements View.OnClickListener, SelectionListener, StoragePermissionHelper.PermissionCallback {

    /**
     * Action panes found in onViewCreated. onSelectionCountChanged enables and dims them, so it
     * must not run before they are assigned.
     */
    private View copyPane;
    private View movePane;
    private View deletePane;
    private View morePane;
    private View renamePane;

    /**
     * Rebuilt on each More tap; menuClickListener dismisses whichever instance is current.
     */
    private PopupWindow morePopup;
    /**
     * Created in onViewCreated only when a context exists, so every use checks it for null.
     */
    private ProgressHintDialog loadingDialog;

    /**
     * Last count pushed by the host. The favorite checks in showMoreMenu read it alongside the
     * live selection list.
     */
    private int selectionCount;
    /**
     * Passed to every analytics call and to FileOpener2. isFolderFragment and
     * getFolderFragmentType match substrings of it.
     */
    private String fragmentTag;
    /**
     * ALL_FILE and LARGE_FILE count as special mode (isSpecialMode), which hides copy, more and
     * rename and removes the recycle-bin choice. Only FILE_EXPLORE shows Compress.
     */
    private ViewMode viewMode = ViewMode.NORMAL;

    /**
     * Created in onViewCreated and reused for each permanent delete, including the replay after
     * access is granted. Its listener is set just before the first execute.
     */
    private Task<List<FileEntry2>, Void, DeleteListener> fileOpTask;
    /**
     * Performs a rename as a move from the old entry to the new one, and is reused for the replay
     * in onPermissionGranted.
     */
    private Task<FileEntry2, FileEntry2, MoveListener> renameTask;
    /**
     * Built with this fragment. Results arrive through onActivityResult, and outcomes come back to
     * onPermissionGranted or onPermissionDenied.
     */
    private StoragePermissionHelper folderPicker;

    /**
     * Holds the operation waiting on folder access. The default 0 matches none of the four action
     * codes below, so a grant or denial before any request does nothing. This class only ever
     * overwrites it and never resets it.
     */
    private int pendingAction;
    /**
     * The four action codes are distinct negative values compared by value against pendingAction.
     * deleteAction pairs with pendingItems, the entries reported as still pending.
     */
    private int deleteAction = -1;
    private List<FileEntry2> pendingItems;

    /**
     * renameRequest keeps the source and target, so the same rename can be executed again once
     * access is granted.
     */
    private int renameAction = -4;
    private MoveRecord renameRequest;

    /**
     * compressRequest keeps the items, folder and archive name of a compress that stopped with
     * status -100.
     */
    private int compressAction = -2;
    private FileGroup compressRequest;

    /**
     * Move keeps no request: after a grant, moveItems runs again and rereads the current
     * selection.
     */
    private int moveAction = -3;

    /**
     * Call before onCreateView if the tag matters. In FileExploreActivity, onCreateView fills in a
     * default only while the tag is still null.
     */
    public void setFragmentTag(String tag) {
        this.fragmentTag = tag;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * Passing false leaves the current mode as it is rather than resetting it to NORMAL;
     * setLargeFileMode behaves the same way.
     */
    public void setFileExploreMode(boolean enable) {
        if (enable) this.viewMode = ViewMode.FILE_EXPLORE;
    }

    public void setLargeFileMode(boolean enable) {
        if (enable) this.viewMode = ViewMode.LARGE_FILE;
    }

    /**
     * True when the tag names one of the three media-folder fragments; a null or empty tag gives
     * false.
     */
    public boolean isFolderFragment() {
        if (!TextUtils.isEmpty(fragmentTag)) {
            return fragmentTag.contains("VideoFolderFragment") || fragmentTag.contains("AudioFolderFragment") || fragmentTag.contains("ImageFolderFragment");
        } else {
            return false;
        }
    }

    /**
     * Maps the tag to the category key used with FavoriteDb: video 1, audio 2, image 3, anything
     * else 0. The checks run in that order, so a tag containing both the video and audio names
     * yields 1.
     */
    public int getFolderFragmentType() {
        if (!TextUtils.isEmpty(fragmentTag)) {
            if (fragmentTag.contains("VideoFolderFragment")) {
                return 1;
            } else if (fragmentTag.contains("AudioFolderFragment")) {
                return 2;
            } else if (fragmentTag.contains("ImageFolderFragment")) {
                return 3;
            }
        }
        return 0;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registers with whichever host type is present; each host exposes its own method name for
        // this. onDestroyView undoes the registration.
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).addListener(this);
        } else if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).addSortListener(this);
            // Default tag for the explorer host. A null selection list falls through to
            // StorageFileManage, while an empty list or a first entry that is not a file gives
            // StorageFolderManage.
            if (fragmentTag == null) {
                List<FileEntry2> selectedItems = getSelectedItems();
                if (selectedItems != null && (selectedItems.size() <= 0 || !selectedItems.get(0).isFile())) {
                    fragmentTag = "StorageFolderManage";
                } else {
                    fragmentTag = "StorageFileManage";
                }
            }
        } else if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).addSelectionListener((SelectionListener) this);
        } else if (activity instanceof SearchActivity) {
            ((SearchActivity) activity).setSelectionListener(this);
        } else if (activity instanceof AllFileActivity) {
            ((AllFileActivity) activity).addItemCountListener(this);
        }
        return inflater.inflate(R.layout.frag_common_control, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregisters from the host so it stops calling back into a fragment whose panes are gone.
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).removeListener(this);
        } else if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).removeSortListener(this);
        } else if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).removeSelectionListener((SelectionListener) this);
        } else if (activity instanceof AllFileActivity) {
            ((AllFileActivity) activity).removeItemCountListener(this);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        copyPane = view.findViewById(R.id.copy_pane);
        copyPane.setOnClickListener(this);
        // Copy, More and Rename are hidden in special mode; Move and Delete stay visible in every
        // mode.
        copyPane.setVisibility(isSpecialMode() ? View.GONE : View.VISIBLE);

        movePane = view.findViewById(R.id.move_pane);
        movePane.setOnClickListener(this);

        deletePane = view.findViewById(R.id.delete_pane);
        deletePane.setOnClickListener(this);

        morePane = view.findViewById(R.id.more_pane);
        morePane.setOnClickListener(this);
        morePane.setVisibility(isSpecialMode() ? View.GONE : View.VISIBLE);

        renamePane = view.findViewById(R.id.rename_pane);
        renamePane.setOnClickListener(this);
        renamePane.setVisibility(isSpecialMode() ? View.GONE : View.VISIBLE);

        // Sets the initial enabled state from whatever the host already has selected, treating a
        // null list as zero. This must follow the findViewById calls above, because the count
        // handler touches every pane.
        List<FileEntry2> selectedItems = getSelectedItems();
        if (selectedItems != null && !selectedItems.isEmpty()) {
            onSelectionCountChanged(selectedItems.size());
        } else {
            onSelectionCountChanged(0);
        }

        // The tasks and the picker are created per view. Clicks cannot reach them earlier, since
        // the panes only get their listeners in this method.
        fileOpTask = new DeleteTask();
        renameTask = new FileMoveTask();
        folderPicker = new StoragePermissionHelper(this);
        folderPicker.setCallback(this);

        // Outside touches do not close it; only the delete callbacks and finishDelete dismiss it.
        if (getContext() != null) {
            loadingDialog = new ProgressHintDialog(getContext());
            loadingDialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Copy and Move both end in launchSortedActivity; Move first checks folder access.
        // Analytics is sent after the action starts.
        switch (v.getId()) {
            case R.id.copy_pane:
                launchSortedActivity(false);
                AnalyticsHelper.trackScreen(fragmentTag, "Copy");
                break;
            case R.id.move_pane:
                moveItems();
                AnalyticsHelper.trackScreen(fragmentTag, "Move");
                break;
            case R.id.delete_pane:
                deleteItems();
                AnalyticsHelper.trackScreen(fragmentTag, "Delete");
                break;
            case R.id.more_pane:
                showMoreMenu();
                break;
            case R.id.rename_pane:
                showRenameDialog();
                AnalyticsHelper.trackScreen(fragmentTag, "Rename");
                break;
        }
    }

    @Override
    public void onSelectionCountChanged(int count) {
        this.selectionCount = count;

        // Rename needs exactly one item and is refused for a storage root. For example, a count of
        // 1 with a volume root selected leaves Rename dimmed while the other four panes are
        // enabled.
        boolean renameEnabled = count == 1;
        if (renameEnabled) {
            FileEntry2 item = getSingleSelection();
            if (item != null && DiskUtils.isRootStoragePath(item.getAbsolutePath())) {
                renameEnabled = false;
            }
        }

        // Disabled panes are drawn at half opacity. Any count above zero enables copy, move,
        // delete and more.
        copyPane.setEnabled(count > 0);
        copyPane.setAlpha(count > 0 ? 1f : 0.5f);

        movePane.setEnabled(count > 0);
        movePane.setAlpha(count > 0 ? 1f : 0.5f);

        deletePane.setEnabled(count > 0);
        deletePane.setAlpha(count > 0 ? 1f : 0.5f);

        morePane.setEnabled(count > 0);
        morePane.setAlpha(count > 0 ? 1f : 0.5f);

        renamePane.setEnabled(renameEnabled);
        renamePane.setAlpha(renameEnabled ? 1f : 0.5f);
    }

    private void showMoreMenu() {
        // A fresh popup is built for each tap, so the menu's visibility rules always reflect the
        // selection at that moment.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View menuView = inflater.inflate(R.layout.more_dialog, null, false);
        morePopup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        morePopup.setContentView(menuView);
        morePopup.setFocusable(true);
        // Elevation is applied only from Lollipop up, the API level that added
        // PopupWindow.setElevation.
        if (!VersionUtil.isBelowLollipop()) morePopup.setElevation(DisplayUtils.dpToPx(getContext(), 8f));
        morePopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        menuView.findViewById(R.id.share).setOnClickListener(menuClickListener);
        List<FileEntry2> selectedItems = getSelectedItems();
        // A selection counts as multi when it holds more than one item or a single folder. Such
        // selections hide Open with and Open as, which act on the first item only.
        boolean multiSelect = selectedItems != null && (selectedItems.size() > 1 || (selectedItems.size() == 1 && selectedItems.get(0).isDirectory2()));
        View openWith = menuView.findViewById(R.id.open_with);
        openWith.setOnClickListener(menuClickListener);
        openWith.setVisibility(multiSelect ? View.GONE : View.VISIBLE);
        View compress = menuView.findViewById(R.id.compress);
        compress.setOnClickListener(menuClickListener);
        // Compress is offered only in FILE_EXPLORE mode.
        compress.setVisibility(viewMode == ViewMode.FILE_EXPLORE ? View.VISIBLE : View.GONE);
        View openAs = menuView.findViewById(R.id.open_as);
        openAs.setOnClickListener(menuClickListener);
        openAs.setVisibility(multiSelect ? View.GONE : View.VISIBLE);
        menuView.findViewById(R.id.property).setOnClickListener(menuClickListener);

        boolean pinTopVisible = false;
        // Pin is offered only for one folder whose parent passes DiskUtils.isStoragePath with
        // true. The label switches between pin and unpin according to PinToTopDao's current state
        // for that path.
        if (selectedItems != null && selectedItems.size() == 1 && selectedItems.get(0).isDirectory2() && DiskUtils.isStoragePath(selectedItems.get(0).getParentPath(), true)) {
            pinTopVisible = true;
        }
        View top = menuView.findViewById(com.obrobex.rate.R.id.top);
        top.setOnClickListener(menuClickListener);
        top.setVisibility(pinTopVisible ? View.VISIBLE : View.GONE);
        if (pinTopVisible) {
            TextView topText = top.findViewById(R.id.top_text);
            ImageView topImg = top.findViewById(R.id.top_img);
            if (PinToTopDao.getInstance().isPinned(selectedItems.get(0).getAbsolutePath())) {
                topText.setText(R.string.unpin_from_top);
                topImg.setImageResource(R.drawable.ic_icon_undo_top);
            } else {
                topText.setText(R.string.pin_to_top);
                topImg.setImageResource(R.drawable.ic_icon_do_top);
            }
        }

        boolean favoriteVisible = false;
        // Two paths make Favorite visible. Outside folder fragments, the list must hold exactly
        // one item; inside them, the host count must be one and a single selection must be
        // present. Both also require the first listed item not to be in an internal location.
        if ((!isFolderFragment() && selectedItems != null && selectedItems.size() == 1 && !DiskUtils.isInternalLocation(selectedItems.get(0)))
                || selectionCount == 1 && isFolderFragment() && getSingleSelection() != null && !DiskUtils.isInternalLocation(selectedItems.get(0))) {
            favoriteVisible = true;
        }
        View fav = menuView.findViewById(R.id.favorite);
        fav.setOnClickListener(menuClickListener);
        fav.setVisibility(favoriteVisible ? View.VISIBLE : View.GONE);
        if (favoriteVisible) {
            // The path comes from the same branch that made the item visible. The label reads
            // remove when the cached favorite time is positive under this fragment's category key.
            String favoritePath = null;
            if (!isFolderFragment() && selectedItems.size() == 1) {
                favoritePath = selectedItems.get(0).getAbsolutePath();
            } else if (selectionCount == 1 && isFolderFragment() && getSingleSelection()!=null)
                favoritePath = getSingleSelection().getAbsolutePath();
            if (!TextUtils.isEmpty(favoritePath)) {
                TextView favText = fav.findViewById(R.id.favorite_text);
                ImageView favImg = fav.findViewById(R.id.favorite_img);
                if (FavoriteDb.getInstance().getCachedFavoriteTime(favoritePath, getFolderFragmentType()) > 0) {
                    favText.setText(R.string.favorite_remove);
                    favImg.setImageResource(R.drawable.ic_icon_undo_favorite);
                } else {
                    favText.setText(R.string.favorite_add);
                    favImg.setImageResource(R.drawable.ic_icon_do_favorite);
                }
            }
        }

        boolean hideVisible = false;
        // 内置内存不允许隐藏
        if ((getActivity() instanceof FileExploreActivity || getActivity() instanceof SearchActivity) && selectedItems != null && selectedItems.size() > 0 && !DiskUtils.isInternalLocation(selectedItems.get(0))) {
            hideVisible = true;
        }
        View hide = menuView.findViewById(R.id.hide);
        hide.setOnClickListener(menuClickListener);
        hide.setVisibility(hideVisible ? View.VISIBLE : View.GONE);

        // Measuring with UNSPECIFIED specs gives the popup's natural height before it is shown, so
        // it can be placed above the More pane.
        menuView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int paneHeight = menuView.getMeasuredHeight();
        View anchor = this.getView().findViewById(R.id.more_pane);
        int[] location = new int[2];
        anchor.getLocationInWindow(location);

        // The popup's bottom edge sits 4dp above the pane. With the pane at y=1800, 4dp as 12px
        // and a popup 600px tall, y = 1800 - 12 - 600 = 1188.
        float y = location[1] - DisplayUtils.dpToPx(getContext(), 4f) - paneHeight;
        // The horizontal edge follows the app locale's direction: 8dp in from the end in
        // left-to-right layouts, and from the start in right-to-left ones.
        boolean isLayoutRtl = TextUtilsCompat.getLayoutDirectionFromLocale(MyApplication.getInstance().getLocale()) == View.LAYOUT_DIRECTION_RTL;
        morePopup.showAtLocation(anchor, isLayoutRtl ? Gravity.TOP | Gravity.START : Gravity.TOP | Gravity.END, DisplayUtils.dpToPx(getContext(), 8f), (int) y);
    }

    /**
     * Paths are captured on the calling thread before the work moves to the background, where they
     * are written to HideFileDb.
     */
    private void hideItems() {
        final ArrayList<String> selectedPaths = getSelectedPaths();
        MyApplication.getInstance().runInBackground(() -> {
            HideFileDb.getInstance().hideFiles(selectedPaths);
            // Reads the first-hide flag and clears it in the same pass, so the explanatory dialog
            // appears only on the first hide.
            final boolean isFirstHide = SpUtils.getBoolean2("is_first_hide", true);
            if (isFirstHide) SpUtils.putBoolean2("is_first_hide", false);
            MyApplication.getInstance().runOnMainThread(() -> {
                ToastHelper.show(R.string.hide_success_title);
                if (isFirstHide) {
                    // The dialog is skipped if the host is gone, since it cannot be shown on a
                    // finishing or destroyed activity.
                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getActivity().getString(R.string.first_hide_hint, getActivity().getString(R.string.hide_special_hint)))
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                }
                refreshActivity();
                // Requests a refresh of the folder two levels above the first hidden path; for
                // example, /a/b/c.txt posts REFRESH for /a.
                if (selectedPaths!=null && selectedPaths.size() > 0) {
                    FileEntry2 hide = new JavaFileEntry(selectedPaths.get(0));
                    if (hide.getParentFile() != null) {
                        FileEntry2 folder = hide.getParentFile().getParentFile();
                        if (folder != null) {
                            FileOperation op = new FileOperation();
                            op.operation = FileOperation.OperationType.REFRESH;
                            op.path = folder.getAbsolutePath();
                            EventBus.getDefault().post(op);
                        }
                    }
                }
            });
        });
    }

    /**
     * In folder fragments the host's single item wins; elsewhere the first selected path is used.
     * refreshActivity runs at once, without waiting for the background toggle.
     */
    private void toggleFavorite() {
        ArrayList<String> selectedPaths = getSelectedPaths();
        String path = null;
        if (isFolderFragment() && getSingleSelection() != null)
            path = getSingleSelection().getAbsolutePath();
        else if (selectedPaths != null && selectedPaths.size() > 0)
            path = selectedPaths.get(0);
        if (!TextUtils.isEmpty(path)) {
            final String finalPath = path;
            MyApplication.getInstance().runInBackground(() -> toggleFavoriteItem(finalPath));
        }
        refreshActivity();
    }

    /**
     * Runs off the main thread. A positive favorite time under the current category means the
     * entry is already a favorite, so it is removed; otherwise it is added with a directory flag
     * from java.io.File. Toasts are posted back to the main thread.
     */
    private void toggleFavoriteItem(String path) {
        if (FavoriteDb.getInstance().getFavoriteTime(path, getFolderFragmentType()) > 0) {
            AnalyticsHelper.trackScreen(fragmentTag, "Unfavorite");
            FavoriteDb.getInstance().removeFavoriteEntry(path, getFolderFragmentType());
            MyApplication.getInstance().runOnMainThread(CommonControlFragment::showUnfavoriteSuccess);
        }
        else {
            AnalyticsHelper.trackScreen(fragmentTag, "Favorite");
            File file = new File(path);
            FavoriteDb.getInstance().addFavorite(path, file.isDirectory(), getFolderFragmentType());
            MyApplication.getInstance().runOnMainThread(CommonControlFragment::showFavoriteSuccess);
        }
    }

    /**
     * Being static, the method reference passed to runOnMainThread holds no fragment instance.
     */
    private static void showUnfavoriteSuccess() {
        ToastHelper.show(R.string.favorite_remove_success);
    }

    private static void showFavoriteSuccess() {
        ToastHelper.show(R.string.favorite_add_success);
    }

    /**
     * Acts only when exactly one entry is selected. The pin state flips in the background, with a
     * positive pin time treated as pinned.
     */
    private void togglePinToTop() {
        List<FileEntry2> selectedItems = getSelectedItems();
        if (selectedItems!=null && selectedItems.size() == 1) {
            String path = selectedItems.get(0).getAbsolutePath();
            MyApplication.getInstance().runInBackground(() -> togglePinItem(path));
        }
        refreshActivity();
    }

    private void togglePinItem(String path) {

        if (PinToTopDao.getInstance().getPinTime(path) > 0){
            AnalyticsHelper.trackScreen(fragmentTag, "Unpinfromtop");
            PinToTopDao.getInstance().unpin(path);
        } else {
            AnalyticsHelper.trackScreen(fragmentTag, "Pintotop");
            PinToTopDao.getInstance().pin(path);
        }
    }

    /**
     * When every entry is a JavaFileEntry, the items are shared as java.io.File objects. Any other
     * entry type sends the whole list through shareFiles2.
     */
    private void shareItems() {
        List<FileEntry2> selectedItems = getSelectedItems();
        if (selectedItems == null || selectedItems.isEmpty()) return;
        if (isAllLocalFiles(selectedItems)) {
            FileIntents.shareFiles(FileOps.toFiles(selectedItems), getActivity());
        } else {
            FileIntents.shareFiles2(selectedItems, getActivity());
        }
        refreshActivity();
    }

    /**
     * A null list gives false. An empty list gives true, because the loop never meets a non-local
     * entry.
     */
    private boolean isAllLocalFiles(List<FileEntry2> selectedItems) {
        if(selectedItems != null) {
            for(FileEntry2 item : selectedItems) {
                if(!(item instanceof JavaFileEntry)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the first item with the MIME type derived from its path. The boolean passed is true
     * only for a jar extension, compared case-insensitively, so App.JAR also sets it.
     */
    private void openWith() {
        List<FileEntry2> selectedItems = getSelectedItems();
        if (selectedItems == null || selectedItems.isEmpty()) return;
        FileEntry2 item = selectedItems.get(0);
        String ext = StorageFiles.getExtension(item.getAbsolutePath());
        FileOpener2.openFileWithType(item, StorageFiles.getMimeType(item.getAbsolutePath()), getActivity(), "jar".equalsIgnoreCase(ext), fragmentTag);
        refreshActivity();
    }

    /**
     * The default archive name is the parent folder's name when several items are selected, or the
     * single item's own name. .zip is appended on confirm.
     */
    private void showCompressDialog() {
        List<FileEntry2> items = getSelectedItems();
        if (items == null || items.isEmpty()) return;
        FileEntry2 parent;
        if (items.size() > 1) {
            parent = items.get(0).getParentFile();
        } else {
            parent = items.get(0);
        }
        String fileName = parent.getName();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.rename_layout, null, false);
        EditText editText = view.findViewById(R.id.rename_edit);
        TextView errorHint = view.findViewById(R.id.error_hint);
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.compress)
                .setView(view)
                .setPositiveButton(R.string.compress, null)
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(dialog -> CommonUtils.setSoftInputVisible(editText, false)).setCancelable(false)
                .show();
        // With setCancelable(false) the dialog ignores outside touches, and this key listener
        // restores Back as a plain dismiss.
        alertDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                alertDialog.dismiss();
                return true;
            }
            return false;
        });
        editText.setText(fileName);
        // Focus, full selection and the keyboard are deferred with post until the EditText is
        // attached.
        editText.post(() -> {
            editText.requestFocus();
            editText.setSelection(0, fileName.length());
            CommonUtils.setSoftInputVisible(editText, true);
        });
        // Setting the positive button's click handler after show means a tap no longer closes the
        // dialog automatically; each branch below dismisses it itself.
        Button ok = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        ok.setOnClickListener(v -> {
            CommonUtils.setSoftInputVisible(editText, false);
            String toCompressFileName = editText.getText().toString() + ".zip";

            // The target's existence is checked beside the first item. Plain files build the path
            // on their directory, and document entries resolve a child URI under the parent.
            FileEntry2 compressFile = items.get(0);
            FileEntry2 compressTargetFile = null;
            if (compressFile instanceof JavaFileEntry) {
                // The archive name is appended straight onto the directory string, with no
                // separator inserted.
                String folder = FileUtils.getDirName(compressFile.getFile());
                String targetPath = folder + toCompressFileName;
                compressTargetFile = new JavaFileEntry(targetPath);
            } else {
                FileEntry2 parentFile = compressFile.getParentFile();
                Uri uri;
                // With no parent, the item's own path is read as a tree URI. Otherwise the parent
                // path is used as a tree URI, unless it is already a document URI.
                if (parentFile == null) {
                    uri = DocumentFile.fromTreeUri(MyApplication.getInstance(), Uri.parse(compressFile.getAbsolutePath())).getUri();
                } else {
                    String path = parentFile.getAbsolutePath();
                    DocumentFile singleDocument = DocumentFile.fromSingleUri(MyApplication.getInstance(), Uri.parse(path));
                    DocumentFile treeDocument = DocumentFile.fromTreeUri(MyApplication.getInstance(), Uri.parse(path));
                    if (!DocumentsContract.isDocumentUri(MyApplication.getInstance(), Uri.parse(path))) {
                        uri = treeDocument.getUri();
                    } else {
                        uri = singleDocument.getUri();
                    }
                }

                Uri targetUri = DocumentUriHelper.findChildPath(uri, toCompressFileName);
                compressTargetFile = targetUri != null ? new DocumentFileEntry(targetUri) : null;
            }
            // An existing archive prompts before overwriting. Skip closes only that prompt and
            // leaves the name dialog open for another name.
            if (compressTargetFile != null && compressTargetFile.exists()) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.overwrite)
                        .setMessage(getString(R.string.file_exists, toCompressFileName))
                        .setPositiveButton(R.string.overwrite, (dialog1, which) -> {
                            String path = items.get(0).getParentFile().getAbsolutePath();
                            runCompressJob(items, path, toCompressFileName);
                            dialog1.dismiss();
                            alertDialog.dismiss();
                        })
                        .setNegativeButton(R.string.skip, null)
                        .show();
            } else {
                String p = items.get(0).getAbsolutePath();
                if (p.startsWith("content:")) {
                    String decodeUri = Uri.decode(p);
                    int index1 = decodeUri.lastIndexOf(":");
                    int index2 = decodeUri.lastIndexOf("/");
                    if (index1 < index2) {
                        decodeUri = decodeUri.substring(0, index2);
                        if (!decodeUri.endsWith("/")) decodeUri = decodeUri + "/";
                    } else {
                        decodeUri = decodeUri.substring(0, index1);
                        if (!decodeUri.endsWith(":")) decodeUri = decodeUri + ":";
                    }
                    runCompressJob(items, decodeUri.trim(), toCompressFileName);
                } else {
                    String path = items.get(0).getParentFile().getAbsolutePath();
                    runCompressJob(items, path, toCompressFileName);
                }
                alertDialog.dismiss();
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Confirm stays off for empty text or for a name equal, ignoring case, to the
                // default name.
                ok.setEnabled(!TextUtils.isEmpty(s) && !s.toString().equalsIgnoreCase(parent.getName()));
                errorHint.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows a non-cancelable progress dialog and hands it to CompressTask with a copy of the
     * items. Results come back through the listener below.
     */
    private void runCompressJob(final List<FileEntry2> items, String path, String toCompressFile) {
        final String pathCopy = path;
        final String fileNameCopy = toCompressFile;
        AlertDialog progressDialog = new AlertDialog.Builder(getContext())
                .setView(R.layout.unzip_dialog)
                .setCancelable(false)
                .show();
        ArrayList<FileEntry2> filesToCompress = new ArrayList<>();
        filesToCompress.addAll(items);
        CompressTask.CompressListener compressListener = new CompressTask.CompressListener() {
            @Override
            public void onSuccess() {
                // Drops the cached ZIP category so archive lists reload, and asks the media
                // scanner to index the new file. It then posts COMPRESS and a REFRESH of the
                // destination folder.
                FileListCache.getInstance().removeCategory(FileListCache.FileCategory.ZIP);
                MediaScanUtils.scanFiles(new String[]{new File(pathCopy, fileNameCopy).getAbsolutePath()});
                notifyCompressed(pathCopy);
            }

            @Override
            public void onError(int statusCode) {
                // Status -100 parks the job and asks, on the main thread, for access to the first
                // item's location. Other error codes get no handling here.
                if (statusCode == -100) {
                    // name carries the destination folder and path carries the archive name, the
                    // same order onPermissionGranted passes them back in.
                    compressRequest = new FileGroup();
                    compressRequest.items = filesToCompress;
                    compressRequest.name = pathCopy;
                    compressRequest.path = fileNameCopy;
                    pendingAction = compressAction;
                    MyApplication.getInstance().runOnMainThread(() -> showPending(filesToCompress));
                }
            }

            private void showPending(ArrayList<FileEntry2> items) {
                String filePath = items.get(0).getAbsolutePath();
                folderPicker.requestAccess(filePath);
            }

            // onDeleted posts the same COMPRESS and REFRESH events as success.
            @Override
            public void onDeleted() {
                notifyCompressed(pathCopy);
            }
        };
        new CompressTask(progressDialog, filesToCompress, path, toCompressFile, compressListener).start();
    }

    /**
     * COMPRESS is posted before REFRESH. Only REFRESH carries the folder path.
     */
    private void notifyCompressed(String pathCopy) {
        FileOperation compressOp = new FileOperation();
        compressOp.operation = FileOperation.OperationType.COMPRESS;
        EventBus.getDefault().post(compressOp);
        FileOperation refreshOp = new FileOperation();
        refreshOp.operation = FileOperation.OperationType.REFRESH;
        refreshOp.path = pathCopy;
        EventBus.getDefault().post(refreshOp);
    }

    /**
     * Does nothing for an empty selection or for a host that is finishing or destroyed, since the
     * dialog needs a live activity.
     */
    private void openAs() {
        List<FileEntry2> items = getSelectedItems();
        if (items == null || items.isEmpty()) return;
        if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
            return;
        FileOpener2.showOpenAsDialog(getActivity(), items.get(0), fragmentTag);
    }

    /**
     * One item gets the single-file property dialog; several get the combined one.
     */
    private void showProperties() {
        List<FileEntry2> items = getSelectedItems();
        if (items == null || items.isEmpty()) return;
        if (items.size() == 1) {
            PropertyDialogs.showFileItemProperties(getContext(), items.get(0));
        } else {
            PropertyDialogs.showMultiItemProperties(getContext(), items);
        }
    }

    /**
     * Selections wholly under internal storage go straight to the destination picker. Otherwise
     * each distinct disk root needs a persisted document URI; below Marshmallow a writable
     * directory also passes. The first root lacking access stops the move and requests access, and
     * a grant reruns this method to check the remaining roots.
     */
    private void moveItems() {
        ArrayList<String> paths = getSelectedPaths();
        if (paths == null || paths.isEmpty()) return;
        if (!allPathsStartWith(DiskUtils.getInternalStoragePath(), paths)) {
            Set<String> uniqueParents = getUniqueParents(paths);
            for (String rootDir : uniqueParents) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && FileOps.isDirectoryWritable(rootDir))
                    continue;
                if (!DocumentUriHelper.hasPersistedUri(DocumentUriHelper.loadUriString(rootDir))) {
                    pendingAction = moveAction;
                    folderPicker.requestAccess(rootDir);
                    return;
                }
            }
        }
        launchSortedActivity(true);
    }

    /**
     * Collects each path's disk root once and skips paths with no root; for example, three files
     * on the same card yield one root.
     */
    private Set<String> getUniqueParents(List<String> paths) {
        Set<String> parents = new HashSet<>();
        for (String path : paths) {
            String rootDir = StoragePermissionHelper.findDiskRoot(path);
            if (!parents.contains(rootDir) && rootDir!=null) {
                parents.add(rootDir);
            }
        }
        return parents;
    }

    /**
     * A null prefix counts as not matching, which sends the move through the per-root check.
     * Matching is a plain string prefix test.
     */
    private boolean allPathsStartWith(String prefix, List<String> paths) {
        if (prefix == null) return false;
        for (String path : paths) {
            if (!path.startsWith(prefix)) return false;
        }
        return true;
    }

    /**
     * Opens SortedActivity with code 2 for move or 1 for copy. The paths travel through
     * TempPathStore rather than the intent, and the store is cleared first so an earlier list is
     * not carried over.
     */
    private void launchSortedActivity(boolean isMoveOp) {
        List<FileEntry2> items = getSelectedItems();
        if (items == null || items.isEmpty()) return;
        Intent intent = FileIntents.createAppIntent(getActivity(), SortedActivity.class);
        intent.putExtra("type", 13).putExtra("code", isMoveOp ? 2 : 1);
        TempPathStore.clearPaths();
        TempPathStore.addPaths(getSelectedPaths());
        startActivity(intent);
    }

    /**
     * Builds the listener for permanent deletion, then a confirmation dialog. Its layout depends
     * on whether the selection can go to the recycle bin and on special mode.
     */
    private void deleteItems() {
        List<FileEntry2> selectedItems = getSelectedItems();
        if (selectedItems == null || selectedItems.isEmpty()) return;
        DeleteListener deleteListener = new DeleteListener() {
            @Override
            public void onDeleteStart(final List<FileEntry2> files) {
                // Skipped when the host is going away, so no dialog is shown on a finishing
                // window.
                if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
                    return;
                if (loadingDialog != null) {
                    loadingDialog.setHint(String.format(MyApplication.getInstance().getLocale(), "%s...", getString(R.string.delete)));
                    loadingDialog.show();
                }
            }

            @Override
            public void onDeleteError(final List<FileEntry2> files, final List<FileEntry2> pending, final int status) {
                // With status -2, the pending entries are parked for replay after access is
                // granted, and the entries in files are scanned and posted as PARTIAL_SUCCESS. Any
                // other status reports files as deleted, with a media scan, and shows a failure
                // toast.
                if (status == -2) {
                    pendingItems = pending;
                    pendingAction = deleteAction;
                    folderPicker.requestAccess(pending.get(0).getAbsolutePath());
                    scanMediaFiles(files);
                    notifyPartialSuccess(files);
                } else {
                    moveToBinAndRefresh(files);
                    ToastHelper.show(R.string.delete_fail);
                }
                // Dismissal is skipped once the fragment is no longer active.
                if (!isFragmentActive()) return;
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onDeleteComplete(final List<FileEntry2> files) {
                // This permanent-delete path posts DELETE without a media scan. Hide and favorite
                // records for the removed paths are then cleared in the background from a copy of
                // the list.
                ToastHelper.show(R.string.delete_perm);
                notifyDeleted(files, false);
                MyApplication.getInstance().runInBackground(()->{
                    List<String> paths = new ArrayList<>();
                    ArrayList<FileEntry2> entries = new ArrayList<>(files);
                    for(FileEntry2 s : entries) {
                        paths.add(s.getAbsolutePath());
                    }
                    HideFileDb.getInstance().unhideAll(paths);
                    FavoriteDb.getInstance().removeFavorites(paths);
                });
                if (!isFragmentActive()) return;
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onItemDeleted(FileEntry2 f) {

            }
        };
        View view = LayoutInflater.from(getContext()).inflate(R.layout.delete_confirm_dialog, null, false);
        // The checkbox appears only when the items can be recycled outside special mode. Checking
        // it switches to permanent deletion, as updateDeleteMessage and confirmDelete show.
        final boolean areRecyclable = RecycleBin.getInstance().isRecyclable(FileOps.toFiles(selectedItems));
        CheckBox checkBox = view.findViewById(com.obrobex.rate.R.id.checkbox);
        checkBox.setVisibility((areRecyclable && !isSpecialMode()) ? View.VISIBLE : View.GONE);
        TextView hint = view.findViewById(R.id.delete_hint);
        // In special mode the hint says deletion is permanent. For non-recyclable items it is
        // shown with the layout's own text.
        if (isSpecialMode()) {
            hint.setVisibility(View.VISIBLE);
            hint.setText(R.string.file_delete_forever);
        } else if (!areRecyclable) {
            hint.setVisibility(View.VISIBLE);
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.delete)
                .setMessage((areRecyclable && !isSpecialMode()) ? R.string.move_to_bin : R.string.delete_from_device)
                .setPositiveButton(R.string.delete, (dialog, which) -> confirmDelete(checkBox, areRecyclable, deleteListener, dialog, which))
                .setNegativeButton(R.string.cancel, null);
        // View.VISIBLE is 0, so the product is 0 whenever either the checkbox or the hint is
        // visible, and the custom view is attached. With both GONE (8) the product is 64, and only
        // the message shows.
        if (checkBox.getVisibility() * hint.getVisibility() == View.VISIBLE) {
            dialogBuilder.setView(view);
        }
        // Checked after building but before show, because showing the dialog needs a live context.
        if(getContext() == null || !isFragmentActive()) return;
        AlertDialog alertDialog = dialogBuilder.show();
        // Attached after show, since it changes the message of this particular dialog instance.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> updateDeleteMessage(alertDialog, buttonView, isChecked));
    }

    /**
     * Rereads the selection at confirm time and copies it. Unchecked, recyclable and not special
     * goes to the recycle bin, and the loading dialog is shown here because deleteListener is only
     * given to fileOpTask. Every other case deletes permanently through fileOpTask.
     */
    private void confirmDelete(CheckBox checkBox, boolean areRecyclable, DeleteListener deleteListener, DialogInterface dialog, int which) {
        List<FileEntry2> items = getSelectedItems();
        if (items == null) return;

        ArrayList<FileEntry2> files = new ArrayList<>(items);
        if (!checkBox.isChecked() && areRecyclable && !isSpecialMode()) {
            if (loadingDialog != null) {
                loadingDialog.setHint(String.format(MyApplication.getInstance().getLocale(), "%s...", getString(R.string.delete)));
                loadingDialog.show();
            }
            RecycleBin.getInstance().moveToBinAsync(FileOps.toFiles(files), success ->finishDelete(files, success));
        } else {
            fileOpTask.setListener(deleteListener);
            fileOpTask.execute(files, null);
        }
    }

    /**
     * Database cleanup happens only on success, on whatever thread the bin callback uses.
     * Dismissal, the toast and the events are posted to the main thread.
     */
    private void finishDelete(ArrayList<FileEntry2> files, boolean success) {
        List<String> paths = new ArrayList<>();
        for(FileEntry2 s : files) {
            paths.add(s.getAbsolutePath());
        }
        if (success) {
            HideFileDb.getInstance().unhideAll(paths);
            FavoriteDb.getInstance().removeFavorites(paths);
        }
        MyApplication.getInstance().runOnMainThread(()->{
            if(loadingDialog != null) loadingDialog.dismiss();
            if(success) {
                ToastHelper.show(R.string.moved_to_bin);
                moveToBinAndRefresh(files);
            } else {
                ToastHelper.show(R.string.delete_fail);
            }
        });
    }

    /**
     * Checked means permanent, so the message reads delete from device; unchecked goes back to
     * move to bin. Ignored when there is no context or the fragment is inactive.
     */
    private void updateDeleteMessage(AlertDialog dialog, CompoundButton buttonView, boolean isChecked) {
        if (!(getContext()==null||!isFragmentActive())) {
             dialog.setMessage(getString(isChecked ? R.string.delete_from_device : R.string.move_to_bin));
        }
    }

    /**
     * True for ALL_FILE and LARGE_FILE, and false for NORMAL and FILE_EXPLORE.
     */
    private boolean isSpecialMode() {
        return this.viewMode == ViewMode.ALL_FILE || this.viewMode == ViewMode.LARGE_FILE;
    }

    /**
     * Evicts the entries from FileListCache, then posts DELETE with them as targets. The media
     * scan runs only when requested.
     */
    private void notifyDeleted(List<FileEntry2> files, boolean scanMedia) {
        FileListCache.getInstance().evictFiles(files);
        FileOperation op = new FileOperation();
        op.operation = FileOperation.OperationType.DELETE;
        op.targets = files;
        EventBus.getDefault().post(op);
        if (scanMedia) {
            scanMediaFiles(files);
        }
    }

    /**
     * Null or empty input is a no-op. Paths are passed with null MIME types and no completion
     * callback.
     */
    private void scanMediaFiles(List<FileEntry2> files) {
        if (files != null && files.size() > 0) {
            String[] paths = new String[files.size()];
            for (int i = 0; i < files.size(); i++) {
                paths[i] = files.get(i).getAbsolutePath();
            }
            MediaScannerConnection.scanFile(MyApplication.getInstance(), paths, null, null);
        }
    }

    /**
     * Posts PARTIAL_SUCCESS carrying only the entries passed in.
     */
    private void notifyPartialSuccess(List<FileEntry2> files) {
        FileOperation partialOp = new FileOperation();
        partialOp.operation = FileOperation.OperationType.PARTIAL_SUCCESS;
        partialOp.targets = files;
        EventBus.getDefault().post(partialOp);
    }

    /**
     * Same as notifyDeleted with a media scan. It is used after bin moves and after deletes that
     * end in a general error.
     */
    private void moveToBinAndRefresh(List<FileEntry2> files) {
        notifyDeleted(files, true);
    }

    /**
     * Ends selection or refreshes the list in a host-specific way; hosts of other types are left
     * alone.
     */
    private void refreshActivity() {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).finishSelection();
        } else if (activity instanceof FileExploreActivity) {
            ((FileExploreActivity) activity).refreshCurrentFragment();
        } else if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).finishSelection();
        } else if (activity instanceof SearchActivity) {
            ((SearchActivity) activity).closeActionMode();
        } else if (activity instanceof AllFileActivity) {
            ((AllFileActivity) activity).setupToolbar();
        }
    }

    /**
     * Only ItemSelector hosts swap the old entry for the renamed one in place.
     */
    private void renameInActivity(FileEntry2 oldItem, FileEntry2 newItem) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ItemSelector) {
            ((ItemSelector) activity).swapItems(oldItem, newItem);
        }
    }

    /**
     * Rename runs on the host's single selection and returns at once when there is none. The
     * listener turns the task's outcome into events, toasts or an access request.
     */
    private void showRenameDialog() {
        FileEntry2 selectedItem = getSingleSelection();
        if (selectedItem == null) return;

        MoveListener moveListener = new MoveListener() {
            @Override
            public void onMoveResult(FileEntry2 source, FileEntry2 dest, int status) {
                // Status -1 parks the source and target and requests access at the target's
                // location. Any other failure shows a toast and posts ToggleState.
                if (status == -1) {
                    renameRequest = new MoveRecord();
                    renameRequest.source = source;
                    renameRequest.target = dest;
                    renameRequest.status = status;
                    pendingAction = renameAction;
                    folderPicker.requestAccess(dest.getAbsolutePath());
                } else {
                    ToastHelper.show(R.string.rename_fail);
                    EventBus.getDefault().post(new ToggleState());
                }
            }

            @Override
            public void onMoved(FileEntry2 oldEntry, FileEntry2 newEntry) {
                renameInActivity(oldEntry, newEntry);
                FileOperation op = new FileOperation();
                op.operation = FileOperation.OperationType.RENAME;
                ArrayList<FileEntry2> items = new ArrayList<>();
                items.add(oldEntry);
                items.add(newEntry);
                op.targets = items;
                EventBus.getDefault().post(op);
                ToastHelper.show(R.string.rename_success);
                EventBus.getDefault().post(new ToggleState());
            }
        };
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View render = inflater.inflate(R.layout.rename_layout, null, false);
        EditText editText = render.findViewById(R.id.rename_edit);
        TextView errorHint = render.findViewById(R.id.error_hint);
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.rename)
                .setView(render)
                .setPositiveButton(R.string.rename, null)
                .setNegativeButton(R.string.cancel, (dialog, which) -> onCancel(dialog, which))
                .setOnDismissListener(dialog -> CommonUtils.setSoftInputVisible(editText, false)).setCancelable(false)
                .show();
        // As in the compress dialog, Back still dismisses despite setCancelable(false).
        alertDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                alertDialog.dismiss();
                return true;
            }
            return false;
        });
        editText.setText(selectedItem.getName());
        editText.requestFocus();
        // Selection waits 200 ms. Folders get the whole name selected, and files only the part
        // before the extension; for example, report.pdf selects the first 6 characters.
        editText.postDelayed(() -> {
            if (selectedItem.isDirectory2()) {
                editText.setSelection(0, selectedItem.getName().length());
            } else {
                String fileName = selectedItem instanceof JavaFileEntry ? selectedItem.getFile().getAbsolutePath() : selectedItem.getName();
                String noExtensionName = FileUtils.getFileNameNoExtension(fileName);
                editText.setSelection(0, noExtensionName.length());
            }
            CommonUtils.setSoftInputVisible(editText, true);
        }, 200);
        Button ok = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        ok.setOnClickListener(v -> confirmRename(editText, errorHint, selectedItem, moveListener, alertDialog, v));
        // Starts disabled; the watcher below enables it once the text differs from the current
        // name.
        ok.setEnabled(false);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The comparison ignores leading and trailing spaces, so typing " a.txt " for a
                // file named a.txt keeps Confirm off.
                String lastName = DiskUtils.isUnrestrictedPath(selectedItem.getAbsolutePath()) ? s.toString() : s.toString().trim();
                ok.setEnabled(!TextUtils.isEmpty(s) && !lastName.trim().equals(selectedItem.getName().trim()));
                errorHint.setVisibility(View.GONE);
            }
        });
    }

    /**
     * An invalid name keeps the dialog open with the hint shown. Paths beginning with '/' are
     * renamed as a plain file in the same parent, using the text as typed. Document paths get a
     * parent cut from the decoded URI, as in the compress flow, plus the trimmed name.
     */
    private void confirmRename(EditText editText, TextView errorHint, FileEntry2 selectedItem, MoveListener moveListener, AlertDialog alertDialog, View v) {
        String name = editText.getText().toString();
        boolean ok = validateName(name, errorHint, selectedItem);
        if (!ok) return;
        CommonUtils.setSoftInputVisible(editText, false);
        renameTask.setListener(moveListener);
        if (selectedItem.getAbsolutePath().startsWith("/")) {
            renameTask.execute(selectedItem, new JavaFileEntry(new File(selectedItem.getParentPath(), editText.getText().toString())));
        } else {
            String decodeUri1 = Uri.decode(selectedItem.getAbsolutePath());
            int index1 = decodeUri1.lastIndexOf(":");
            int index2 = decodeUri1.lastIndexOf("/");
            String parentPath;
            if (index2 > index1) {
                parentPath = decodeUri1.substring(0, index2);
                if (!parentPath.endsWith("/")) parentPath = parentPath + "/";
            } else {
                parentPath = decodeUri1.substring(0, index1);
                if (!parentPath.endsWith(":")) parentPath = parentPath + ":";
            }
            // setName gives the new entry the trimmed display name to go with its built path.
            DocumentFileEntry file = new DocumentFileEntry(parentPath + editText.getText().toString().trim());
            file.setName(editText.getText().toString().trim());
            renameTask.execute(selectedItem, file);
        }
        alertDialog.dismiss();
    }

    /**
     * Rejects names containing any of / ? % * &. Otherwise a non-blank name is checked for an
     * existing file in the same parent. The match against the current path ignores case, so
     * renaming Photo.jpg to photo.jpg passes even where the file system reports the lower-case
     * name as existing.
     */
    private boolean validateName(String name, TextView errorHint, FileEntry2 selectedItem) {
        boolean inputValid = true;
        Pattern pattern = Pattern.compile("[/?%*&]");
        Matcher matcher = pattern.matcher(name);
        if (matcher.find()) {
            errorHint.setText(R.string.error_char);
            inputValid = false;
        } else if (!TextUtils.isEmpty(name.trim())) {
            File file = new File(selectedItem.getParentPath(), name.trim());
            if (file.exists() && !file.getAbsolutePath().equalsIgnoreCase(selectedItem.getAbsolutePath())) {
                inputValid = false;
            }
            if (!inputValid) {
                errorHint.setText(R.string.error_exists);
            }
        }
        // Hiding the hint on a valid name also clears one left by an earlier attempt.
        errorHint.setVisibility(inputValid ? View.GONE : View.VISIBLE);
        return inputValid;
    }

    /**
     * Null whenever the host is not an ItemSelector, which makes showRenameDialog return at once.
     */
    private FileEntry2 getSingleSelection() {
        Activity activity = getActivity();
        if (activity instanceof ItemSelector) {
            return ((ItemSelector) activity).getFirstItem();
        }
        return null;
    }

    /**
     * Returns null rather than an empty list when no item list is available.
     */
    private ArrayList<String> getSelectedPaths() {
        List<FileEntry2> selectedItems = getSelectedItems();
        if (selectedItems != null) {
            ArrayList<String> paths = new ArrayList<>();
            for (FileEntry2 item : selectedItems) {
                paths.add(item.getAbsolutePath());
            }
            return paths;
        }
        return null;
    }

    /**
     * The host's ItemSelector list is the only source of the selection; other hosts give null.
     */
    private List<FileEntry2> getSelectedItems() {
        Activity activity = getActivity();
        if (activity instanceof ItemSelector) {
            return ((ItemSelector) activity).getItems();
        }
        return null;
    }

    /**
     * Replays whichever operation was parked; the granted URI is not read here.
     */
    @Override
    public void onPermissionGranted(Uri uri) {
        // Delete replays only the parked pending entries, with the listener set on the first
        // attempt.
        if (pendingAction == deleteAction) {
            fileOpTask.execute(pendingItems, null);
        } else if (pendingAction == renameAction) {
            renameTask.execute(renameRequest.source, renameRequest.target);
        } else if (pendingAction == compressAction) {
            runCompressJob(compressRequest.items, compressRequest.name, compressRequest.path);
        } else if (pendingAction == moveAction) {
            moveItems();
        }
    }

    /**
     * Move has no failure toast; delete, rename and compress each show their own.
     */
    @Override
    public void onPermissionDenied() {
        int resId = 0;
        if (pendingAction == deleteAction) {
            resId = R.string.delete_fail;
        } else if (pendingAction == renameAction) {
            resId = R.string.rename_fail;
        } else if (pendingAction == compressAction) {
            resId = R.string.comp_fail;
        }
        if (resId != 0) {
            ToastHelper.show(resId);
        }
    }

    /**
     * Forwards the result to the picker, which reports through the permission callbacks. A parked
     * compress also posts COMPRESS whatever the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        folderPicker.onActivityResult(requestCode, resultCode, data);
        if (pendingAction == compressAction) {
            FileOperation compressOp = new FileOperation();
            compressOp.operation = FileOperation.OperationType.COMPRESS;
            EventBus.getDefault().post(compressOp);
        }
    }

    /**
     * A negative-button handler with no work; the dialog's standard button handling still closes
     * it.
     */
    private static void onCancel(DialogInterface dialog, int which) {
    }

    /**
     * NORMAL is the default; LARGE_FILE and ALL_FILE make up special mode.
     */
    public enum ViewMode {
        NORMAL, FILE_EXPLORE, LARGE_FILE, ALL_FILE
    }

    /**
     * Closes the popup before running the action. Favorite and Pin log their analytics inside
     * their toggle methods instead of here.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            morePopup.dismiss();
            switch (v.getId()) {
                case R.id.compress:
                    showCompressDialog();
                    AnalyticsHelper.trackScreen(fragmentTag, "Compress");
                    break;
                case R.id.favorite:
                    toggleFavorite();
                    break;
                case R.id.hide:
                    hideItems();
                    AnalyticsHelper.trackScreen(fragmentTag, "Hide");
                    break;
                case R.id.open_as:
                    openAs();
                    AnalyticsHelper.trackScreen(fragmentTag, "OpenAs");
                    break;
                case R.id.open_with:
                    openWith();
                    AnalyticsHelper.trackScreen(fragmentTag, "OpenWith");
                    break;
                case R.id.property:
                    showProperties();
                    AnalyticsHelper.trackScreen(fragmentTag, "Properties");
                    break;
                case R.id.share:
                    shareItems();
                    AnalyticsHelper.trackScreen(fragmentTag, "Share");
                    break;
                case com.obrobex.rate.R.id.top:
                    togglePinToTop();
                    break;
            }
        }
    };
}
