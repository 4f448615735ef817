/*
 * Shows the user's shortcut tabs, loaded from TabInfo, in two modes: a normal mode that opens each
 * shortcut, and an edit mode, entered by long-press through the fragment, that shows a minus on
 * each row. In edit mode a tap moves the tapped tab out of this list into the TabAdapter given by
 * setCallback, so setCallback must be called before editing. saveItems persists the current list.
 * Tabs flagged as new favorites carry a badge outside edit mode until opened, after which a
 * SortTabChangedEvent is posted.
 */
package unnamed;

import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.TabInfo;
import filemanger.manager.iostudio.manager.utils.StorageFiles;

import java.util.List;

public class ShortcutEditAdapter extends RecyclerView.Adapter<ShortcutEditAdapter.TabViewHolder> implements View.OnClickListener,View.OnLongClickListener {

    private List<TabInfo> items;
    private boolean editMode;
    private ShortcutManageFragment actions;
    private TabAdapter callback;

    public ShortcutEditAdapter(ShortcutManageFragment fragment) {
        this.actions = fragment;
        this.items = TabInfo.loadTabs();
    }

    public void addItem(TabInfo item) {
        // When loading yielded no list, the item is dropped.
        if (items != null) {
            items.add(item);
            notifyDataSetChanged();
        }
    }

    public void setCallback(TabAdapter callback) {
        this.callback = callback;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public List<TabInfo> getItems() {
        return items;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void saveItems() {
        TabInfo.saveTabs(items);
    }

    @NonNull
    @Override
    public TabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TabViewHolder viewHolder = new TabViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.sort_tab_item_edit_minus, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull TabViewHolder holder, int position) {
        TabInfo item = items.get(position);
        // The badge is reset first because a recycled row may still show it from another tab.
        holder.topTag.setVisibility(View.GONE);
        holder.icon.setImageResource(item.iconRes);
        holder.name.setText(item.titleRes);
        holder.minus.setVisibility(isEditMode()?View.VISIBLE:View.GONE);
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);
        if (TabInfo.isNewFavoriteTab(item.type) && !isEditMode()) {
            holder.topTag.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        if (isEditMode()) {
            // At least three shortcuts are kept: with 3 rows a tap only shows a hint, while with 4
            // it removes one, leaving 3.
            if(getItemCount()<=3){
                ToastHelper.show(R.string.short_cut_hint);
                return;
            }
            // The view's tag is the bound TabInfo, so removal is by object, not by position.
            items.remove(tag);
            notifyDataSetChanged();
            callback.addTab((TabInfo) tag);
            callback.notifyDataSetChanged();
            actions.updateEmptyView();
        } else {
            TabInfo info = (TabInfo) tag;
            // Type 11 opens the file explorer in the recycle bin directory, type 5 opens it in the
            // public Downloads directory, and all other types open the sorted category screen with
            // the type passed along.
            if (info.type==11) {//回收站
                view.getContext().startActivity(new Intent(view.getContext(), FileExploreActivity.class)
                        .putExtra("path", StorageFiles.getRecycleBinDirectory().getAbsolutePath()));
            }else if(info.type==5){
                view.getContext().startActivity(new Intent(view.getContext(), FileExploreActivity.class)
                        .putExtra("path", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()));
            } else {
                view.getContext().startActivity(new Intent(view.getContext(), SortedActivity.class)
                        .putExtra("type", info.type));
            }
            // Marking the favorite as seen and rebinding removes its badge. The posted event lets
            // other subscribers refresh their tabs.
            if (TabInfo.isNewFavoriteTab(info.type)) {
                TabInfo.markFavoriteSeen(info.type);
                notifyDataSetChanged();
                org.greenrobot.eventbus.EventBus.getDefault().post(new SortTabChangedEvent());
            }
            AnalyticsHelper.trackClick(info.type,false);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (!isEditMode()) {
            actions.startEditMode();
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    class TabViewHolder extends RecyclerView.ViewHolder {
        ImageView icon, minus,topTag;
        TextView name;

        public TabViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.tab_icon);
            name = itemView.findViewById(R.id.tab_name);
            minus = itemView.findViewById(R.id.minus);
            topTag = itemView.findViewById(R.id.top_tag);
        }
    }

}
