/*
 * Hosts one category screen, picked by the "type" extra, in a container and lets it push further
 * pages over itself, keeping a stack of titles in step with the fragment back stack. Screens talk
 * back to the activity through shared state: search text is forwarded to one TextChangeListener
 * only while search mode is on, back presses go first to registered Dismissibles, and selection
 * runs through an action mode, a count broadcast to SelectionListeners and a controller pane keyed
 * by the selecting fragment's tag. Item queries go to whichever container fragment is an
 * ItemSelector, with currentFragment as fallback.
 */
package filemanger.manager.iostudio.manager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AudioFragment;
import unnamed.AudioListFragment;
import unnamed.CloudFragment;
import unnamed.AppControlFragment;
import unnamed.AppsTabFragment;
import unnamed.CleanerFragment;
import unnamed.CommonControlFragment;
import unnamed.Dismissible;
import unnamed.FavoriteControllerFragment;
import unnamed.HiddenControllerFragment;
import unnamed.HiddenListFragment;
import unnamed.FavoriteFragment;
import unnamed.ShortcutManageFragment;
import unnamed.DocumentsFragment;
import unnamed.FileEntry2;
import unnamed.FtpFragment;
import unnamed.ImageListFragment;
import unnamed.ImageTabFragment;
import unnamed.ItemSelector;
import unnamed.LargeFileFragment;
import unnamed.PathSelectFragment;
import unnamed.TextChangeListener;
import unnamed.VideoListFragment;
import unnamed.VideoTabFragment;
import unnamed.ZipFragment;

/**
 * Host of the category screens. The extra "type" picks the screen (see createFragment), the
 * extra "mediaPath" narrows a media type to one folder. It carries the search field, the back
 * handlers, the selection action mode and the controller pane of the fragment that selects.
 */
public class SortedActivity extends BaseActivity implements ItemSelector, TextWatcher,
        FragmentManager.OnBackStackChangedListener {

    /**
     * Asked in registration order on back; the first that handles the press consumes it.
     */
    private final List<Dismissible> dismissibles = new ArrayList<>();
    private final List<SelectionListener> selectionListeners = new ArrayList<>();
    /**
     * One title per back stack entry: entry i holds the title that was on screen before page i+1
     * was pushed, so its size tracks getBackStackEntryCount.
     */
    private final ArrayList<CharSequence> levelTitles = new ArrayList<>();
    /**
     * Title of the page on top, taken when it becomes the top and pushed onto levelTitles when
     * another page covers it.
     */
    private CharSequence topTitle;
    private TextChangeListener textChangeListener;
    private EditText searchEdit;
    private boolean searchMode;
    private ActionMode actionMode;
    private Fragment currentFragment;
    /**
     * Tag whose pane is in controller_pane; null when none is shown.
     */
    private String controllerTag;
    /**
     * Set by the screens through updateSelectedCount and reset to 0 by exitSelectionMode.
     */
    private int selectedCount;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sorted;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHomeButtonEnabled(true);
        searchEdit = findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(this);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // The screen is created only on a fresh start; after recreation the fragment manager
        // restores the fragments itself, and only the titles need to come from the bundle.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment(getIntent().getIntExtra("type", 0), getIntent());
            // An unknown type (including the default 0 when no extra is given) yields null, so the
            // activity closes instead of showing an empty container.
            if (fragment == null) {
                finish();
                return;
            }
            currentFragment = fragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        } else {
            levelTitles.addAll(savedInstanceState.getCharSequenceArrayList("key_level_titles"));
            setTitle(savedInstanceState.getCharSequence("key_title"));
        }
    }

    /**
     * The screen for a type; null (unknown type) closes the activity.
     */
    protected Fragment createFragment(int type, Intent intent) {
        // With no "mediaPath" the media types open their tab screen; with one, the list for that
        // folder.
        String mediaPath = intent.getStringExtra("mediaPath");
        switch (type) {
            case 1:
                return mediaPath == null ? new VideoTabFragment() : withMediaPath(new VideoListFragment(), mediaPath);
            case 2:
                return mediaPath == null ? new AudioFragment() : withMediaPath(new AudioListFragment(), mediaPath);
            case 3:
                return mediaPath == null ? new ImageTabFragment() : withMediaPath(new ImageListFragment(), mediaPath);
            case 7:
                return new DocumentsFragment();
            case 6:
                return new AppsTabFragment();
            case 12:
                return new LargeFileFragment();
            case 16:
                return new CleanerFragment();
            case 8:
                return new ShortcutManageFragment();
            case 14:
                return new FavoriteFragment();
            case 15:
                return new HiddenListFragment();
            case 4:
                return new CloudFragment();
            case 9:
                return new ZipFragment();
            case 10:
                return new FtpFragment();
            case 13:
                // Destination picker: code 4 extract, 3 FTP root, 1/2 paste. Openers that run their
                // own extraction on resume say so with "fromPage".
                PathSelectFragment pathSelect = new PathSelectFragment();
                pathSelect.setOperationCode(intent.getIntExtra("code", 0));
                pathSelect.setSelectedPaths(intent.getStringArrayListExtra("list"));
                pathSelect.setFinishOnSelect(intent.hasExtra("fromPage"));
                return pathSelect;
        }
        return null;
    }

    /**
     * Passes the folder to the list as its argument and titles the activity with the folder's last
     * segment, e.g. "/sdcard/DCIM/Camera" gives "Camera".
     */
    private Fragment withMediaPath(Fragment fragment, String mediaPath) {
        Bundle args = new Bundle();
        args.putString("mediaPath", mediaPath);
        fragment.setArguments(args);
        setTitle(new File(mediaPath).getName());
        return fragment;
    }

    /**
     * The controller pane shown while the fragment tagged so selects; null shows none.
     */
    protected Fragment createController(String tag) {
        // A switch on a String throws on null, so enterSelectionMode never calls this with a null
        // tag.
        switch (tag) {
            case "AppListFragment2":
                return new AppControlFragment();
            case "hidden":
                return new HiddenControllerFragment();
            case "favorite":
                return new FavoriteControllerFragment();
            case "AudioListFragment":
            case "AudioFolderFragment":
            case "ImageListFragment":
            case "ImageFolderFragment":
            case "VideoListFragment":
            case "VideoFolderFragment":
            case "DocumentsFragment":
            case "ApkListFragment":
            case "LargeFileFragment":
            case "ZipFragment":
                CommonControlFragment common = new CommonControlFragment();
                common.setFragmentTag(tag);
                // The common pane is shared by the list tags above; only "LargeFileFragment" turns
                // on its large-file mode.
                common.setLargeFileMode("LargeFileFragment".equals(tag));
                return common;
            default:
                return null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set only once, so it records the root screen's title after it is first shown; later
        // values come from onBackStackChanged.
        if (topTitle == null) {
            topTitle = currentTitle();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can rebuild the title stack, since the fragments come back on the back
        // stack but their titles do not.
        outState.putCharSequenceArrayList("key_level_titles", levelTitles);
        outState.putCharSequence("key_title", currentTitle());
    }

    /**
     * Shows a page over the shown screen, which is hidden and keeps its view and pages; back
     * brings it and its title again.
     */
    public void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Hidden rather than replaced, so the lower page keeps its view and state for when back
        // pops the new one.
        if (shown != null) {
            transaction.hide(shown);
        }
        currentFragment = fragment;
        // Adding to the back stack is what fires onBackStackChanged, which stores the current
        // title; the commit allows state loss, so it still runs after onSaveInstanceState.
        transaction.add(R.id.fragment_container, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    /**
     * The title shown: screens set it on the activity or straight on the action bar.
     */
    private CharSequence currentTitle() {
        ActionBar actionBar = getSupportActionBar();
        // Prefers the action bar title, because screens that set it on the bar directly leave
        // getTitle() unchanged.
        return actionBar != null && actionBar.getTitle() != null ? actionBar.getTitle() : getTitle();
    }

    @Override
    public void onBackStackChanged() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // One page was pushed: keep the title of the page now covered and read the new top's
        // title.
        if (count > levelTitles.size()) {
            levelTitles.add(topTitle);
            topTitle = currentTitle();
            return;
        }
        if (count < levelTitles.size()) {
            // Pops as many titles as entries were removed, e.g. titles [A, B] and count 0 removes
            // B then A, leaving topTitle A, the root's title.
            while (count < levelTitles.size()) {
                topTitle = levelTitles.remove(levelTitles.size() - 1);
            }
            setTitle(topTitle);
            // Leaving a page also leaves its search, and currentFragment is reset to the page now
            // visible in the container.
            setSearchMode(false);
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
    }

    public void setSearchMode(boolean search) {
        // Repeated calls with the same value do nothing, so the field is not cleared and the
        // keyboard is not toggled again.
        if (searchMode == search) {
            return;
        }
        // Set before setText(null) below, so clearing the field on exit is not forwarded to the
        // TextChangeListener.
        searchMode = search;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(!search);
        }
        searchEdit.setVisibility(search ? View.VISIBLE : View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (search) {
            searchEdit.requestFocus();
            imm.showSoftInput(searchEdit, 0);
        } else {
            searchEdit.setText(null);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
    }

    public String getSearchQuery() {
        // Null outside search mode, even if the field still held text.
        return searchMode ? searchEdit.getText().toString() : null;
    }

    public void setTextChangeListener(TextChangeListener listener) {
        // A single listener: a new one replaces the previous, and each text callback below reaches
        // it only while search mode is on.
        textChangeListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (textChangeListener != null && searchMode) {
            textChangeListener.beforeTextChanged(s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (textChangeListener != null && searchMode) {
            textChangeListener.onTextChanged(s, start, before, count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (textChangeListener != null && searchMode) {
            textChangeListener.afterTextChanged(s);
        }
    }

    public void addDismissible(Dismissible dismissible) {
        // Registering the same dismissible twice keeps one entry, so it is asked only once per
        // press.
        if (!dismissibles.contains(dismissible)) {
            dismissibles.add(dismissible);
        }
    }

    public void removeDismissible(Dismissible dismissible) {
        dismissibles.remove(dismissible);
    }

    /**
     * A dismissible that handles the press (leaves its selection) stops it; else the previous
     * screen comes back or the activity closes.
     */
    @Override
    public void onBackPressed() {
        // Iterates over a copy, so a dismissible may remove itself from canDismiss without
        // breaking the loop.
        for (Dismissible dismissible : new ArrayList<>(dismissibles)) {
            if (dismissible.canDismiss()) {
                return;
            }
        }
        // No dismissible took the press: the default pops the back stack, or closes the activity
        // at the root screen.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves exactly like back, including the dismissible checks.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public ActionMode startSelectionActionMode(final ActionMode.Callback callback) {
        // Wraps the caller's callback so the activity can keep the mode and clear it when the mode
        // ends, whoever ends it; the field then backs finishSelection.
        actionMode = startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return callback.onCreateActionMode(mode, menu);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Cleared before forwarding, so finishSelection called from the callback's
                // onDestroyActionMode finds no mode and does nothing.
                actionMode = null;
                callback.onDestroyActionMode(mode);
            }
        });
        return actionMode;
    }

    /**
     * Ends the selection of the screen (its action mode), e.g. after an operation of the pane.
     */
    public void finishSelection() {
        if (actionMode != null) {
            // Finishing goes through onDestroyActionMode above, which clears actionMode.
            actionMode.finish();
        }
    }

    public void addSelectionListener(SelectionListener listener) {
        if (!selectionListeners.contains(listener)) {
            selectionListeners.add(listener);
        }
    }

    public void removeSelectionListener(SelectionListener listener) {
        selectionListeners.remove(listener);
    }

    public void updateSelectedCount(int count) {
        selectedCount = count;
        // Iterates over a copy, so a listener may unregister itself while being told.
        for (SelectionListener listener : new ArrayList<>(selectionListeners)) {
            listener.onSelectionCountChanged(count);
        }
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * Shows the controller pane of the fragment tagged so; a pane already shown for it stays.
     */
    public void enterSelectionMode(String tag) {
        // Same tag with its pane still attached: nothing to do, and the pane keeps its state.
        if (TextUtils.equals(tag, controllerTag)
                && getSupportFragmentManager().findFragmentByTag("controller") != null) {
            return;
        }
        // A null tag, or a tag without a pane, leaves any pane already shown in place.
        Fragment controller = tag == null ? null : createController(tag);
        if (controller == null) {
            return;
        }
        controllerTag = tag;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.controller_pane, controller, "controller").commitAllowingStateLoss();
        // The menu is rebuilt so the screen's menu can react to the pane being shown.
        invalidateOptionsMenu();
    }

    /**
     * Removes the controller pane and lets the screen's menu back.
     */
    public void exitSelectionMode() {
        Fragment controller = getSupportFragmentManager().findFragmentByTag("controller");
        if (controller != null) {
            // Removed only if attached; the tag and count are reset either way.
            getSupportFragmentManager().beginTransaction().remove(controller).commitAllowingStateLoss();
        }
        controllerTag = null;
        // Set directly without calling updateSelectedCount, so SelectionListeners are not told of
        // this 0.
        selectedCount = 0;
        invalidateOptionsMenu();
    }

    /**
     * True while the search field is shown: the lists then filter the items they were given
     * instead of loading their own.
     */
    public boolean isLoading() {
        return searchMode;
    }

    private ItemSelector getItemSelector() {
        // The container's fragment is asked first; currentFragment, as set by showFragment,
        // setCurrentFragment or a back pop, is used only when that one is not an ItemSelector.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof ItemSelector) {
            return (ItemSelector) fragment;
        }
        return currentFragment instanceof ItemSelector ? (ItemSelector) currentFragment : null;
    }

    /**
     * The selection of the shown screen, in the type its pane asks for.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getSelectedItems() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The hidden and favorite lists are asked for their own selection; every other screen
        // answers through its ItemSelector.
        if (fragment instanceof HiddenListFragment) {
            return (List<T>) ((HiddenListFragment) fragment).getSelectedPaths();
        }
        if (fragment instanceof FavoriteFragment) {
            return (List<T>) ((FavoriteFragment) fragment).getSelectedItems();
        }
        ItemSelector selector = getItemSelector();
        // The cast is unchecked, so a caller asking for the wrong element type fails only when it
        // reads an element.
        return selector == null ? null : (List<T>) selector.getItems();
    }

    @Override
    public List<FileEntry2> getItems() {
        ItemSelector selector = getItemSelector();
        return selector == null ? null : selector.getItems();
    }

    @Override
    public FileEntry2 getFirstItem() {
        ItemSelector selector = getItemSelector();
        return selector == null ? null : selector.getFirstItem();
    }

    @Override
    public void swapItems(FileEntry2 e1, FileEntry2 e2) {
        ItemSelector selector = getItemSelector();
        if (selector != null) {
            selector.swapItems(e1, e2);
        }
    }

    @Override
    public boolean isMultiSelect() {
        ItemSelector selector = getItemSelector();
        return selector != null && selector.isMultiSelect();
    }

    private filemanger.manager.iostudio.manager.view.UnzipController unzipController;

    /** Extraction started from a list here opens the destination folder when it is done. */
    public filemanger.manager.iostudio.manager.view.UnzipController getUnzipController() {
        // Created on first use and then reused for this activity; when an extraction ends it opens
        // FileExploreActivity at the given path.
        if (unzipController == null) {
            unzipController = new filemanger.manager.iostudio.manager.view.UnzipController(this,
                    path -> startActivity(new android.content.Intent(this, FileExploreActivity.class).putExtra("path", path)));
        }
        return unzipController;
    }
}
