/*
 * Lists shortcut tabs, read from TabInfo.getAvailableTabs at construction, as icon-and-name rows
 * in two modes set by the host fragment. In edit mode each row shows a plus icon and a tap moves
 * that tab out of this list into the listener adapter; outside it a tap opens the tab's screen and
 * clears its new-favorite marker. A long press outside edit mode asks the host to start edit mode,
 * and setListener has to be called before any edit-mode tap because onClick uses the listener
 * directly.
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

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class TabAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Changed in place by onClick and addTab; getTabs returns this same list.
     */
    private List<TabInfo> tabs = TabInfo.getAvailableTabs();
    private ShortcutManageFragment callback;
    /**
     * While true, rows show the plus icon and no new-favorite tag, and taps move tabs instead of
     * opening them.
     */
    private boolean editMode;
    private ShortcutEditAdapter listener;

    public TabAdapter(ShortcutManageFragment callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createTabHolder(parent, viewType);
    }

    @NonNull
    public TabHolder createTabHolder(@NonNull ViewGroup parent, int viewType) {
        return new TabHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.sort_tab_item_edit_add, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TabHolder holder2 = (TabHolder) holder;
        bindTab(holder2, position);
    }

    public void bindTab(@NonNull TabHolder holder, int position) {
        TabInfo info = tabs.get(position);
        // Reset on every bind because rows are recycled; shown again only for a new favorite tab
        // outside edit mode.
        holder.topTagView.setVisibility(View.GONE);
        holder.iconView.setImageResource(info.iconRes);
        holder.nameView.setText(info.titleRes);
        holder.plusView.setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
        // The row's TabInfo, which onClick either removes or opens.
        holder.itemView.setTag(info);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);
        if (TabInfo.isNewFavoriteTab(info.type)) {
            if (!isEditMode()) {
                holder.topTagView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return tabs == null ? 0 : tabs.size();
    }

    @Override
    public void onClick(View v) {
        Object value = v.getTag();
        if (isEditMode()) {
            // Removed by object, handed to the listener adapter, and the host refreshes its empty
            // view.
            tabs.remove(value);
            notifyDataSetChanged();
            listener.addItem((TabInfo) value);
            notifyDataSetChanged();
            callback.updateEmptyView();
        } else {
            TabInfo info = (TabInfo) value;
            // Type 11 opens FileExploreActivity at the recycle bin and type 5 at the public
            // Downloads folder; every other type opens SortedActivity with the type as an extra.
            if (info.type == 11) {
                v.getContext().startActivity(new Intent(v.getContext(), FileExploreActivity.class)
                        .putExtra("path", StorageFiles.getRecycleBinDirectory().getAbsolutePath())
                );
            } else if (info.type == 5) {
                v.getContext().startActivity(new Intent(v.getContext(), FileExploreActivity.class)
                        .putExtra("path", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())
                );
            } else {
                v.getContext().startActivity(new Intent(v.getContext(), SortedActivity.class)
                        .putExtra("type", info.type)
                );
            }
            // After a new favorite tab is opened, its marker is cleared, rows rebind to drop the
            // tag, and a SortTabChangedEvent goes out on the default EventBus.
            if (TabInfo.isNewFavoriteTab(info.type)) {
                TabInfo.markFavoriteSeen(info.type);
                notifyDataSetChanged();
                EventBus.getDefault().post(new SortTabChangedEvent());
            }
            AnalyticsHelper.trackClick(info.type, false);
        }
    }

    public void setListener(ShortcutEditAdapter listener) {
        this.listener = listener;
    }

    public List<TabInfo> getTabs() {
        return tabs;
    }

    /**
     * Does nothing while the list is null; otherwise appends at the end and rebinds all rows.
     */
    public void addTab(TabInfo info) {
        if (tabs != null) {
            tabs.add(info);
            notifyDataSetChanged();
        }
    }

    /**
     * Rebinds every row so the plus icon and top tag follow the new mode.
     */
    public void setEditMode(boolean edit) {
        editMode = edit;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public boolean onLongClick(View v) {
        // The long press is always consumed; in edit mode it has no other effect.
        if (!isEditMode()) {
            callback.startEditMode();
        }
        return true;
    }

    class TabHolder extends RecyclerView.ViewHolder {
        ImageView iconView, plusView, topTagView;
        TextView nameView;

        public TabHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.tab_icon);
            nameView = itemView.findViewById(R.id.tab_name);
            plusView = itemView.findViewById(R.id.plus);
            topTagView = itemView.findViewById(R.id.top_tag);
        }
    }
}
