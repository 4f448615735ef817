/*
 * Hosts a file browser: one listing fragment in the content container shows a folder, either by
 * plain file path or, for storage whose size reads as zero, through a document uri the user grants
 * and that is remembered per path. Launch extras choose what goes into a separate controller pane:
 * path picker, zip, paste, recycle bin or common controls. Folders opened later are stacked as
 * fragments on the back stack, and each back-stack change copies the top listing's location into
 * currentPath. The ItemSelector methods use currentPath to forward item queries to that listing,
 * while EventBus events drive the mini player, permission retries, device removal and closing of
 * the controls.
 */
package filemanger.manager.iostudio.manager;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import filemanger.manager.iostudio.manager.bean.MyDiskInfo;
import filemanger.manager.iostudio.manager.bean.SdInfo;
import filemanger.manager.iostudio.manager.func.video.audio.AudioPlayer;
import filemanger.manager.iostudio.manager.utils.DiskUtils;
import filemanger.manager.iostudio.manager.utils.DocumentUriHelper;
import filemanger.manager.iostudio.manager.utils.SpUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.view.StoragePermissionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import unnamed.Analytics;
import unnamed.AudioPlayerAttachedEvent;
import unnamed.CommonControlFragment;
import unnamed.DocumentFileEntry;
import unnamed.Dismissible;
import unnamed.UsbExploreFragment;
import unnamed.FileEntry2;
import unnamed.FileListFragment;
import unnamed.FtpPathSelectFragment;
import unnamed.ItemSelector;
import unnamed.LabelModel;
import unnamed.MiniPlayerFragment;
import unnamed.PasteControlFragment;
import unnamed.PermissionDeniedEvent;
import unnamed.RecycleBinFragment;
import unnamed.TempPathStore;
import unnamed.ToggleState;
import unnamed.ValueBox;
import unnamed.ZipControlFragment;

public class FileExploreActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, ItemSelector {
    /**
     * Asked in order on back press; the first one whose canDismiss returns true consumes the
     * press.
     */
    private ArrayList<Dismissible> backPressListeners = new ArrayList<>();
    /**
     * Location of the listing on top, kept in step by the show, push and replace methods and by
     * onBackStackChanged; findExploreFragment compares against it.
     */
    private String currentPath;
    /**
     * Created afresh only in showUsbFragment, so it stays null for sessions opened by plain path
     * and pushUsbFolder then skips the push.
     */
    private Stack<FileEntry2> fileStack;
    /**
     * Set only when storage is opened through a document uri; usbPath is the key under which the
     * granted uri string is saved.
     */
    private StoragePermissionHelper usbPermissionHelper;
    private String usbPath;
    /**
     * Lets releaseResources, reached from both onPause and onDestroy, unregister from EventBus
     * only once.
     */
    boolean eventBusRegistered;
    /**
     * Last value given to setSortType; setItemCount feeds it the size of an item list.
     */
    private int sortType;
    private List<SelectionListener> sortListeners = new ArrayList<>();


    public void addSortListener(SelectionListener sortListener) {
        sortListeners.add(sortListener);
    }

    public void removeSortListener(SelectionListener sortListener) {
        sortListeners.remove(sortListener);
    }

    /**
     * Stores the value and hands it unchanged to every registered listener's
     * onSelectionCountChanged, in the order the listeners were added.
     */
    public void setSortType(int length) {
        sortType = length;
        for (SelectionListener listener : sortListeners){
            listener.onSelectionCountChanged(length);
        }
    }

    public int getSortType() {
        return sortType;
    }





    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Clearing first keeps repeated calls from stacking a second copy of the sort items.
        menu.clear();


        getMenuInflater().inflate(R.menu.sort_item_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_file_explore;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setHomeButtonEnabled(true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Registered here and removed in releaseResources, so onBackStackChanged tracks every push
        // and pop during the activity's life.
        fragmentManager.addOnBackStackChangedListener(this);
        // Registration comes before any launch branch runs so the event handlers are live from the
        // start; eventBusRegistered records it for the one-time unregister.
        EventBus.getDefault().register(this);
        eventBusRegistered = true;

        // Shows the mini player at once if audio is already playing; otherwise it appears on an
        // AudioPlayerAttachedEvent.
        if (AudioPlayer.getInstance().isPlaying()) {
            showMusicPlayer();
        }

        Intent intent = getIntent();
        // A SdInfo under "data" takes the storage branch; without it the "path" branch below runs
        // and also honours the "code" extra.
        SdInfo sdInfo = intent.getParcelableExtra("data");
        if (sdInfo != null) {
            long total = DiskUtils.getTotalBytes(sdInfo.getPath());
            // No readable space: the storage is opened through a document uri instead
            if (total == 0) {
                usbPath = sdInfo.getPath();
                usbPermissionHelper = new StoragePermissionHelper(this);
                // On grant the uri string is saved under the storage path so later launches reuse
                // it, a ValueBox carrying the path is posted and the listing opens; denial closes
                // the activity.
                usbPermissionHelper.setCallback(new StoragePermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionGranted(Uri uri) {
                        if (usbPath != null) {
                            SpUtils.putString2(usbPath, uri.toString());
                            EventBus.getDefault().post(new ValueBox(usbPath));
                        }
                        Analytics.logEvent("USBStorage");
                        showUriFragment(uri);
                    }

                    @Override
                    public void onPermissionDenied() {
                        finish();
                    }
                });
                // A previously saved uri that is still persisted skips the system prompt entirely.
                if (DocumentUriHelper.hasPersistedUri(SpUtils.getString2(sdInfo.getPath(), null))) {
                    Analytics.logEvent("USBStorage");
                    showUriFragment(Uri.parse(SpUtils.getString2(sdInfo.getPath(), null)));

                } else {
                    usbPermissionHelper.requestAccess(sdInfo.getPath());
                }
                // Returning here means the "code" extra is never read for storage opened this way.
                return;
            } else {
                logStorageType(sdInfo);
                showFolder(sdInfo.getPath());
            }
        } else {
            String path = intent.getStringExtra("path");
            MyDiskInfo disk = intent.getParcelableExtra("extra_disk");
            // A USB disk whose path reports zero total bytes gets the same document-uri flow as
            // above, without the analytics event.
            if (disk != null && disk.isUsb() && DiskUtils.getTotalBytes(path) == 0) {
                usbPath = path;
                usbPermissionHelper = new StoragePermissionHelper(this);
                usbPermissionHelper.setCallback(new StoragePermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionGranted(Uri uri) {
                        if (usbPath != null) {
                            SpUtils.putString2(usbPath, uri.toString());
                            EventBus.getDefault().post(new ValueBox(usbPath));
                        }
                        showUriFragment(uri);
                    }

                    @Override
                    public void onPermissionDenied() {
                        finish();
                    }
                });
                if (DocumentUriHelper.hasPersistedUri(SpUtils.getString2(path, null))) {
                    showUriFragment(Uri.parse(SpUtils.getString2(path, null)));

                } else {
                    usbPermissionHelper.requestAccess(path);
                }
            } else {
                showFolder(path);
            }
            // Controller pane choice: 0 leaves it empty, 3 opens the path picker, 4 opens the zip
            // controls, and any other non-zero value opens the paste controls with that code
            // passed on.
            int code = intent.getIntExtra("code", 0);
            if (code != 0) {
                if (code == 3) {
                    showSecondaryPane();
                } else {
                    ArrayList<String> paths = intent.getStringArrayListExtra("list");

                    // Falls back to paths held in TempPathStore when the extra list is missing or
                    // empty; for example code 4 with no "list" and two stored paths gives the zip
                    // controls a new two-element list.
                    if ((paths == null || paths.size() == 0) && TempPathStore.getPaths() != null) {
                        paths = new ArrayList<>(TempPathStore.getPaths());
                    }
                    if (code == 4) {
                        showListPane(paths);
                    } else {
                        showListWithMode(paths, code);
                    }

                }
            }
        }

    }

    /**
     * Picks one analytics key by checking, in order, removable storage, a path under the public
     * Downloads folder, a path under the recycle bin directory, and otherwise internal storage;
     * the first match wins.
     */
    private void logStorageType(SdInfo sdInfo) {
        if (sdInfo == null) {
            return;
        }
        String logKey = "";
        if (sdInfo.isRemovable()) {
            logKey = "SDStorage";

        } else if (sdInfo.getPath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())) {
            logKey = "Download";
        } else if (sdInfo.getPath().startsWith(StorageFiles.getRecycleBinDirectory().getAbsolutePath())) {
            logKey = "RecycleBin";
        } else {
            logKey = "InternalStorage";
        }
        // Every branch above sets a non-empty key, so an event is always logged for a non-null
        // SdInfo.
        if (!TextUtils.isEmpty(logKey)) {
            Analytics.logEvent(logKey);
        }

    }

    /**
     * Re-requests document access for the stored usbPath on the main thread; does nothing when no
     * helper exists, as in sessions opened by plain path.
     */
    @Subscribe
    public void onPermissionNeeded(PermissionDeniedEvent permissionDeniedEvent) {
        MyApplication.getInstance().runOnMainThread(()->{
            if (usbPermissionHelper != null) {
                usbPermissionHelper.requestAccess(usbPath);
            }

        });
    }

    private void showUriFragment(Uri uri) {
        showUsbFragment(new DocumentFileEntry(uri));
    }

    /**
     * The result is forwarded so the helper can turn the system picker response into its granted
     * or denied callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (usbPermissionHelper != null) {
            usbPermissionHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Subscribe
    public void onAudioPlayerAttached(AudioPlayerAttachedEvent event) {
        showMusicPlayer();
    }

    /**
     * The entry count is read once and each entry is then popped immediately, so three stacked
     * folders give three pops before the activity finishes.
     */
    @Subscribe
    public void onMediaDeviceRemoved(LabelModel event) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        int stackEntry = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < stackEntry; i++) {
            fragmentManager.popBackStackImmediate();
        }
        finish();

    }

    /**
     * The "music" tag check keeps a single mini player; a second event while one is attached does
     * nothing.
     */
    private void showMusicPlayer() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment f = fragmentManager.findFragmentByTag("music");
        if (f != null) {
            return;
        }
        f = new MiniPlayerFragment();
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.music_player_controller, f, "music").commitAllowingStateLoss();
    }


    /**
     * True when the activity was launched with a non-zero "code", that is, with a controller pane.
     */
    public boolean setupToolbar() {
        return getIntent().getIntExtra("code", 0) != 0;
    }


    /**
     * Zip controls get the selected paths and replace whatever occupies the controller pane.
     */
    private void showListPane(List<String> paths) {
        ZipControlFragment f = new ZipControlFragment();
        f.setSelectedPaths(paths);
        getSupportFragmentManager().beginTransaction().replace(R.id.controller_pane, f).commitAllowingStateLoss();
    }

    private void showSecondaryPane() {
        getSupportFragmentManager().beginTransaction().replace(R.id.controller_pane, new FtpPathSelectFragment()).commitAllowingStateLoss();
    }

    public void setCurrentPath(String currentPath) {
        this.currentPath = currentPath;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * Starts a fresh document-uri session: sets currentPath, resets fileStack to empty and
     * replaces the content container with a listing tagged "explore" without adding a back-stack
     * entry. A null entry is ignored.
     */
    private void showUsbFragment(FileEntry2 file) {
        if (file == null) {
            return;
        }
        Log.i("FileExploreActivity", "showFragmentWithUsb: ");
        setCurrentPath(file.getAbsolutePath());
        fileStack = new Stack<FileEntry2>();
        UsbExploreFragment fragment = new UsbExploreFragment();
        fragment.setCurrentFile(file);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "explore").commitAllowingStateLoss();
    }

    public Stack<FileEntry2> getFileStack() {
        return fileStack;
    }

    /**
     * Root listing by plain path, placed with replace so it is not on the back stack and back from
     * it leaves the activity.
     */
    private void showFolder(String path) {
        setCurrentPath(path);
        FileListFragment fragment = new FileListFragment();
        fragment.setCurrentPath(path);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "explore").commitAllowingStateLoss();
    }

    /**
     * Paste controls carry both the selected paths and the launch code, which they receive
     * unchanged.
     */
    private void showListWithMode(ArrayList<String> filePaths, int code) {
        PasteControlFragment fragment = new PasteControlFragment();
        fragment.setSelectedPaths(filePaths);
        fragment.setOperationCode(code);
        getSupportFragmentManager().beginTransaction().replace(R.id.controller_pane, fragment).commitAllowingStateLoss();
    }

    /**
     * Does nothing if a "common" fragment exists; otherwise replaces the controller pane content,
     * displacing zip, paste or bin controls.
     */
    public void showCommonFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("common");
        if (f != null) {
            return;
        }
        CommonControlFragment fragment = new CommonControlFragment();
        fragment.setFileExploreMode(true);
        getSupportFragmentManager().beginTransaction().replace(R.id.controller_pane, fragment, "common").commitAllowingStateLoss();
    }

    /**
     * Same as showCommonFragment, but also hands the path to the fragment through setFragmentTag.
     */
    public void showCommonFragmentWithPath(String path) {
        Fragment f = getSupportFragmentManager().findFragmentByTag("common");
        if (f != null) {
            return;
        }
        CommonControlFragment fragment = new CommonControlFragment();
        fragment.setFileExploreMode(true);
        fragment.setFragmentTag(path);
        getSupportFragmentManager().beginTransaction().replace(R.id.controller_pane, fragment, "common").commitAllowingStateLoss();

    }

    /**
     * Returns whether a "common" fragment was found and scheduled for removal.
     */
    public boolean removeCommonFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("common");
        if (fragment == null) {
            return false;
        }
        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        return true;
    }

    /**
     * Same contract as removeCommonFragment, for the fragment tagged "bin".
     */
    public boolean removeBinFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("bin");
        if (fragment == null) {
            return false;
        }
        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        return true;
    }

    /**
     * Recycle bin controls share the controller pane, so showing them replaces common or other
     * controls there.
     */
    public void showBinFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("bin");
        if (f != null) {
            return;
        }
        RecycleBinFragment fragment = new RecycleBinFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.controller_pane, fragment, "bin").commitAllowingStateLoss();
    }

    /**
     * Adds the new listing on top of the current one and records the transaction on the back
     * stack, so back pops it and onBackStackChanged restores the previous path.
     */
    public void pushFolder(String path) {
        setCurrentPath(path);
        FileListFragment oldFragment = new FileListFragment();
        oldFragment.setCurrentPath(path);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack("explore").add(R.id.fragment_container, oldFragment, "explore").commitAllowingStateLoss();
    }

    /**
     * Document-uri counterpart of pushFolder; the entry is also pushed onto fileStack when that
     * stack exists. The entry must not be null, since its path is read.
     */
    public void pushUsbFolder(FileEntry2 file) {
        if (fileStack != null) {
            fileStack.push(file);
        }
        setCurrentPath(file.getAbsolutePath());
        UsbExploreFragment oldFragment = new UsbExploreFragment();
        oldFragment.setCurrentFile(file);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack("explore").add(R.id.fragment_container, oldFragment, "explore").commitAllowingStateLoss();
    }

    /**
     * Swaps the top listing in place without a back-stack entry, so back does not return to the
     * previous folder.
     */
    public void replaceFolder(String path) {
        setCurrentPath(path);
        FileListFragment oldFragment = new FileListFragment();
        oldFragment.setCurrentPath(path);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, oldFragment, "explore").commitAllowingStateLoss();
    }

    public void replaceUsbFolder(FileEntry2 file) {
        setCurrentPath(file.getAbsolutePath());
        UsbExploreFragment oldFragment = new UsbExploreFragment();
        oldFragment.setCurrentFile(file);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, oldFragment, "explore").commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home always finishes the activity rather than stepping back through stacked folders.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void addBackPressListener(Dismissible dismissible) {
        backPressListeners.add(dismissible);
    }

    public void removeBackPressListener(Dismissible dismissible) {
        backPressListeners.remove(dismissible);
    }

    /**
     * Only when every listener returns false does the default handling run, popping the fragment
     * back stack or finishing.
     */
    @Override
    public void onBackPressed() {
        if (backPressListeners != null) {
            for (Dismissible dismissible : backPressListeners) {
                if (dismissible.canDismiss()) {
                    return;
                }
            }

        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    /**
     * Ends the action mode of whichever listing type sits in the content container; any other
     * fragment is left alone.
     */
    public void refreshCurrentFragment() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (f instanceof FileListFragment) {
            ((FileListFragment) f).finishActionMode();
        } else if (f instanceof UsbExploreFragment) {
            ((UsbExploreFragment) f).finishActionMode();
        }


    }

    private void releaseResources() {
        backPressListeners.clear();
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        if (eventBusRegistered) {
            eventBusRegistered = false;
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Releasing when finishing stops the EventBus and back-stack listeners before onDestroy; the
     * flag keeps the later call from unregistering twice.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            releaseResources();
        }
    }

    /**
     * Looks at the fragment tagged "explore", the most recently added one with that tag. A
     * FileListFragment is returned when its path matches currentFile ignoring case, any fragment
     * implementing ItemSelector is returned by the second check, and anything else gives null.
     */
    private ItemSelector findExploreFragment(String currentFile) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment f = fragmentManager.findFragmentByTag("explore");
        if (f instanceof FileListFragment) {
            FileListFragment fragment = (FileListFragment) f;
            if (fragment.getCurrentPath() != null && fragment.getCurrentPath().equalsIgnoreCase(currentFile)) {
                return fragment;
            }
        }
        if (f instanceof ItemSelector) {
            return (ItemSelector) f;
        }
        return null;
    }

    /**
     * Forwards to the top listing; null when no listing is found.
     */
    @Override
    public List<FileEntry2> getItems() {
        ItemSelector fragment = findExploreFragment(currentPath);
        if (fragment == null) {
            return null;
        }
        return fragment.getItems();
    }

    /**
     * Answers by removing the "common" fragment: true when one was present and removed, false
     * otherwise.
     */
    @Override
    public boolean isMultiSelect() {
        return removeCommonFragment();
    }

    @Override
    public void swapItems(FileEntry2 fromItem, FileEntry2 anotherItem) {
        ItemSelector fragment = findExploreFragment(currentPath);
        if (fragment != null) {
            fragment.swapItems(fromItem, anotherItem);
        }
    }

    @Override
    public FileEntry2 getFirstItem() {
        ItemSelector fragment = findExploreFragment(currentPath);
        if (fragment != null) {
            return fragment.getFirstItem();
        }
        return null;
    }

    /**
     * Null counts as zero; for example, a list of five entries sends 5 to every sort listener
     * through setSortType.
     */
    public void setItemCount(List<FileEntry2> items) {
        setSortType(items == null ? 0 : items.size());
    }

    /**
     * Runs after every push or pop: copies the top listing's location into currentPath and lets
     * that listing reload if it reports that it needs to.
     */
    @Override
    public void onBackStackChanged() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment f = fragmentManager.findFragmentByTag("explore");
        if (f instanceof FileListFragment) {
            FileListFragment fragment = (FileListFragment) f;
            setCurrentPath(fragment.getCurrentPath());
            if (fragment.shouldReloadList()) {
                fragment.refreshList();
            }
        } else if (f instanceof UsbExploreFragment) {
            UsbExploreFragment fragment = (UsbExploreFragment) f;
            setCurrentPath(fragment.getCurrentFile().getAbsolutePath());
            if (fragment.shouldReload()) {
                fragment.refresh();
            }
        }
    }

    /**
     * With enabled set and no launch code the activity closes; otherwise, if visible is set, the
     * common controls are removed and the listing's action mode ends.
     */
    @Subscribe
    public void onControlRemove(ToggleState state) {
        if (state.getEnabled() && getIntent().getIntExtra("code", 0) == 0) {
            finish();
        } else if (state.visible) {
            removeCommonFragment();
            refreshCurrentFragment();
        }

    }

}
