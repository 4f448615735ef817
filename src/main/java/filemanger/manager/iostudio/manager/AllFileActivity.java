package filemanger.manager.iostudio.manager;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.CommonControlFragment;
import unnamed.Dismissible;
import unnamed.ExploreFragment;
import unnamed.FileEntry2;
import unnamed.ItemSelector;

/**
 * All files of the storage by folder size (opened from the cleaner): a stack of ExploreFragment,
 * one per folder, with the common file pane shown while the top one selects.
 */
public class AllFileActivity extends BaseActivity implements ItemSelector {

    private final List<Dismissible> backPressHandlers = new ArrayList<>();
    private final List<SelectionListener> itemCountListeners = new ArrayList<>();
    private ActionMode actionMode;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sorted;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHomeButtonEnabled(true);
        setTitle(R.string.all_files);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, newExploreFragment("/")).commit();
        }
    }

    private ExploreFragment newExploreFragment(String path) {
        ExploreFragment fragment = new ExploreFragment();
        fragment.setCurrentPath(path);
        return fragment;
    }

    /**
     * Opens a folder on top; back returns to the previous one.
     */
    public void pushExploreFragment(String path) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, newExploreFragment(path), path)
                .addToBackStack(path).commitAllowingStateLoss();
    }

    /**
     * Shows another folder in place of the current one.
     */
    public void replaceExploreFragment(String path) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, newExploreFragment(path)).commitAllowingStateLoss();
    }

    public void addBackPressHandler(Dismissible handler) {
        if (!backPressHandlers.contains(handler)) {
            backPressHandlers.add(handler);
        }
    }

    public void removeBackPressHandler(Dismissible handler) {
        backPressHandlers.remove(handler);
    }

    @Override
    public void onBackPressed() {
        for (Dismissible handler : new ArrayList<>(backPressHandlers)) {
            if (handler.canDismiss()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showCommonPanel(String tag) {
        if (getSupportFragmentManager().findFragmentByTag("controller") != null) {
            return;
        }
        CommonControlFragment controller = new CommonControlFragment();
        controller.setFragmentTag(tag);
        controller.setViewMode(CommonControlFragment.ViewMode.ALL_FILE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.controller_pane, controller, "controller").commitAllowingStateLoss();
    }

    public void hideCommonPanel() {
        Fragment controller = getSupportFragmentManager().findFragmentByTag("controller");
        if (controller != null) {
            getSupportFragmentManager().beginTransaction().remove(controller).commitAllowingStateLoss();
        }
    }

    public void addItemCountListener(SelectionListener listener) {
        if (!itemCountListeners.contains(listener)) {
            itemCountListeners.add(listener);
        }
    }

    public void removeItemCountListener(SelectionListener listener) {
        itemCountListeners.remove(listener);
    }

    public void setItemCount(int count) {
        for (SelectionListener listener : new ArrayList<>(itemCountListeners)) {
            listener.onSelectionCountChanged(count);
        }
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        actionMode = mode;
    }

    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        actionMode = null;
    }

    /**
     * After an operation of the pane: the folder leaves its selection.
     */
    public void setupToolbar() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private ItemSelector getItemSelector() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof ItemSelector ? (ItemSelector) fragment : null;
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

    public void updateItemCount(List<FileEntry2> items) {
        setItemCount(items.size());
    }
}
