/*
 * Lets the user edit shortcut tabs in two grids: the top grid holds the chosen shortcuts and can
 * be reordered by dragging, the bottom grid holds the other tabs, and each adapter is linked to
 * the other. Editing happens inside a support action mode. Entering it copies both lists;
 * confirming with OK saves the top list, posts SortTabChangedEvent and drops the copies, and any
 * other exit restores both lists from the copies. While resumed, the fragment is registered as a
 * Dismissible with SortedActivity, and canDismiss closes an open action mode.
 */
package unnamed;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.TabInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShortcutManageFragment extends BaseFragment implements Dismissible {

    private RecyclerView topRecycler;
    private ShortcutEditAdapter topAdapter;

    private RecyclerView bottomRecycler;
    private TabAdapter bottomAdapter;

    private View titleView;

    private ActionMode actionMode;
    private List<TabInfo> topBackup, bottomBackup;

    /**
     * Registration lasts only from onResume to onPause, so a paused fragment is not asked to
     * dismiss.
     */
    @Override
    public void onPause() {
        super.onPause();
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).removeDismissible(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreen("ShortcutManage");
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).addDismissible(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_more, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.short_cut);

        titleView = view.findViewById(R.id.more_title);

        topRecycler = view.findViewById(R.id.top_rec);
        topRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The grid uses 7 columns in landscape and 4 in portrait, set again in
        // onConfigurationChanged.
        topRecycler.setLayoutManager(new GridLayoutManager(getActivity(), getSpanCount(), RecyclerView.VERTICAL, false));
        topAdapter = new ShortcutEditAdapter(this);
        topRecycler.setAdapter(topAdapter);

        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Dragging is allowed in every direction and no swipe flags are given, so items
                // can be reordered but not swiped away.
                int dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                        ItemTouchHelper.START | ItemTouchHelper.END;
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
                // The item moves by adjacent swaps, which shift everything in between by one; e.g.
                // a move from 1 to 4 swaps 1-2, 2-3 and 3-4, so the old item 1 ends at 4 and the
                // old items 2 to 4 move to 1 to 3.
                int fromPosition = source.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        List<TabInfo> tabs = topAdapter.getItems();
                        Collections.swap(tabs, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(topAdapter.getItems(), i, i - 1);
                    }
                }
                // Returns true to tell ItemTouchHelper the move was applied, after the adapter has
                // been notified.
                topAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
            }

        }).attachToRecyclerView(topRecycler);

        bottomRecycler = view.findViewById(R.id.bottom_rec);
        bottomRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
        bottomRecycler.setLayoutManager(new GridLayoutManager(getActivity(), getSpanCount(), RecyclerView.VERTICAL, false));
        bottomAdapter = new TabAdapter(this);
        bottomRecycler.setAdapter(bottomAdapter);

        // Runs after the bottom adapter exists, since it reads that adapter's tabs.
        updateEmptyView();

        topAdapter.setCallback(bottomAdapter);
        bottomAdapter.setListener(topAdapter);
    }

    /**
     * Called only when the activity handles orientation changes itself; otherwise the view is
     * rebuilt and getSpanCount picks the column count.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSpanCount(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    private void updateSpanCount(boolean landscape) {
        RecyclerView.LayoutManager layoutManager1 = topRecycler.getLayoutManager();
        if (layoutManager1 instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager1).setSpanCount(landscape ? 7 : 4);
        }
        RecyclerView.LayoutManager layoutManager2 = bottomRecycler.getLayoutManager();
        if (layoutManager2 instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager2).setSpanCount(landscape ? 7 : 4);
        }
    }

    private int getSpanCount() {
        return isLandscape() ? 7 : 4;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The title above the bottom grid is hidden when there are no other tabs, including when the
     * list is null.
     */
    public void updateEmptyView() {
        List<TabInfo> tab = bottomAdapter.getTabs();
        titleView.setVisibility(tab == null || tab.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items already in the menu are cleared, so this fragment's menu replaces them.
        menu.clear();
        inflater.inflate(R.menu.more_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit) {
            startEditMode();
        }
        return super.onOptionsItemSelected(item);
    }

    public void startEditMode() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            actionMode = ((AppCompatActivity) activity).startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.edit_action_mode, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    mode.setTitle(R.string.edit);
                    // Snapshots are taken before edit mode is switched on, so onDestroyActionMode
                    // can restore the order from before editing. Returning false reports that the
                    // menu was not changed.
                    topBackup = new ArrayList<>(topAdapter.getItems());
                    bottomBackup = new ArrayList<>(bottomAdapter.getTabs());
                    topAdapter.setEditMode(true);
                    bottomAdapter.setEditMode(true);
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    if (item.getItemId() == R.id.ok) {
                        // Clearing the snapshots first tells onDestroyActionMode not to restore
                        // them, so the saved order is kept.
                        topBackup = null;
                        bottomBackup = null;
                        topAdapter.saveItems();
                        org.greenrobot.eventbus.EventBus.getDefault().post(new SortTabChangedEvent());
                        mode.finish();
                    }
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Cleared so that canDismiss no longer finds an open action mode.
                    actionMode = null;
                    // Restore the lists when editing was left without confirming
                    if (topBackup != null) {
                        topAdapter.getItems().clear();
                        topAdapter.getItems().addAll(topBackup);
                    }
                    if (bottomBackup != null) {
                        bottomAdapter.getTabs().clear();
                        bottomAdapter.getTabs().addAll(bottomBackup);
                        updateEmptyView();
                    }
                    // Leaving edit mode redraws both grids, restored or saved.
                    topAdapter.setEditMode(false);
                    bottomAdapter.setEditMode(false);
                }
            });
        }
    }

    @Override
    public boolean canDismiss() {
        // Returns true only when it closed an open action mode, so the caller can treat the
        // dismissal as handled; finishing runs onDestroyActionMode, which restores edits that were
        // not confirmed.
        if (actionMode != null) {
            actionMode.finish();
            return true;
        }
        return false;
    }
}
