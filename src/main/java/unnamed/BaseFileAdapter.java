/*
 * Base RecyclerView adapter for lists of FileGroup entries that keeps a selected-group list and a
 * selection-mode flag and reports changes to its AbstractFileListFragment host. Binding tags each
 * row root with its position, group and checkbox, and tags the check zone with the checkbox.
 * onClick, onLongClick and onCheckedChanged read those tags to open a group, start selection mode
 * or toggle a checkbox, and each checkbox change redraws its row and updates the host's
 * action-mode title. AlbumAdapter replaces createHolder, bindItem and onItemClick.
 */
package unnamed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.bean.FileGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFileAdapter extends RecyclerView.Adapter
        implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Null until setItems is called, and getItemCount reports 0 meanwhile; setItems keeps the
     * given list itself rather than a copy.
     */
    List<FileGroup> items;

    AbstractFileListFragment host;
    /**
     * Groups are matched by equals and, in isSelected and removeSelected, also by path, so two
     * distinct FileGroup objects with the same path count as one selection.
     */
    List<FileGroup> selectedItems;
    private boolean selectionMode;

    public BaseFileAdapter(AbstractFileListFragment host) {
        this.host = host;
        selectedItems = new ArrayList<>();
    }

    public List<FileGroup> getSelectedItems() {
        return selectedItems;
    }

    public void setItems(List<FileGroup> items) {
        this.items = items;
    }

    public List<FileGroup> getItems() {
        return items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @NonNull
    public CleanerViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        return new CleanerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_item, parent, false));
    }

    protected boolean isSelected(FileGroup group) {
        if (selectedItems.contains(group)) {
            return true;
        }
        // Also treat a different entry with the same path as selected
        for (FileGroup fileGroup : selectedItems) {
            if (TextUtils.equals(fileGroup.path, group.path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((CleanerViewHolder) holder, position);
    }

    public void bindItem(@NonNull CleanerViewHolder holder, int position) {
        holder.getRoot().setTag(R.id.name, position);
        FileGroup group = items.get(position);
        holder.findTextView(R.id.name).setText(group.getName2());
        // Only VideoFolderAdapter and OpenFolderFragment subclasses fill the count text. Other
        // subclasses leave it as inflated or set it themselves.
        boolean b = this instanceof VideoFolderAdapter;
        boolean b1 = this instanceof OpenFolderFragment;
        if (b){
            holder.findTextView(R.id.count).setText(host.getString(group.getCount() <= 1 ? R.string._video : R.string._videos, group.getCount()));
        }else if (b1){
            holder.findTextView(R.id.count).setText(host.getString(group.getCount() <= 1 ? R.string._song : R.string._songs, group.getCount()));
        }
        holder.getRoot().setTag(group);
        // The root keeps its checkbox so a row tap or long press in selection mode can toggle it.
        holder.getRoot().setTag(com.obrobex.rate.R.id.checkbox, holder.findView(com.obrobex.rate.R.id.checkbox));
        holder.getRoot().setOnClickListener(this);
        holder.getRoot().setOnLongClickListener(this);
        CheckBox checkBox = (CheckBox) holder.findView(com.obrobex.rate.R.id.checkbox);
        checkBox.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
        checkBox.setTag(group);
        // Detached while the checked state of a recycled row is restored, so binding does not run
        // onCheckedChanged.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isSelected(group));
        checkBox.setOnCheckedChangeListener(this);
        // The hint and the checkbox show alternately: the hint outside selection mode, the
        // checkbox inside it.
        holder.findView(R.id.check_hint).setVisibility(isSelectionMode() ? View.GONE : View.VISIBLE);
        View view = holder.findView(R.id.check_zone);
        view.setTag(checkBox);
        view.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    protected void onItemClick(FileGroup group) {
    }

    @Override
    public void onClick(View v) {
        // Check-zone taps toggle the box in either mode; the toggle runs onCheckedChanged, which
        // enters selection mode if it is off.
        if (v.getTag() instanceof CheckBox) {
            ((CheckBox) v.getTag()).toggle();
            return;
        }
        if (!isSelectionMode()) {
            Object tag = v.getTag();
            if (tag instanceof FileGroup) {
                onItemClick(((FileGroup) tag));
            }
        } else {
            ((CheckBox) v.getTag(com.obrobex.rate.R.id.checkbox)).toggle();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Entering selection mode through selectItem(null) adds nothing, so the group is added
        // only once, by the branch below.
        if (!isSelectionMode()) {
            selectItem(null);
        }
        FileGroup group = (FileGroup) buttonView.getTag();
        if (isChecked) {
            selectedItems.add(group);
        } else {
            removeSelected(group);
        }
        notifyItemChanged(items.indexOf(group));
        host.updateActionModeTitle(selectedItems.size());
    }

    /**
     * Removes only the first entry whose path matches, so a path that was added twice stays
     * selected once.
     */
    private void removeSelected(FileGroup group) {
        for (int i = 0; i < selectedItems.size(); i++) {
            if (TextUtils.equals(selectedItems.get(i).path, group.path)) {
                selectedItems.remove(i);
                break;
            }
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Outside selection mode a long press selects the row's group and starts selection mode;
     * inside it, it toggles the row's checkbox. The position from the R.id.name tag then goes to
     * the host, and returning true consumes the press so no click follows.
     */
    @Override
    public boolean onLongClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof FileGroup) {
            if (!isSelectionMode()) {
                selectItem(((FileGroup) tag));
            } else {
                Object box = v.getTag(com.obrobex.rate.R.id.checkbox);
                if (box instanceof CheckBox) {
                    ((CheckBox) box).toggle();
                }
            }
        }
        Object positionTag = v.getTag(R.id.name);
        if (positionTag instanceof Integer)
            host.updateSelectionCount(Integer.parseInt(positionTag.toString()));
        return true;
    }

    /**
     * Null only switches selection mode on. The full redraw shows every row's checkbox, then the
     * host is told in this order, ending with the title set to the current count.
     */
    public void selectItem(FileGroup fileGroup) {
        if (fileGroup != null) {
            this.selectedItems.add(fileGroup);
        }
        selectionMode = true;
        notifyDataSetChanged();
        host.updateSortedList();
        host.onSelectionChanged();
        host.startActionMode();
        host.updateActionModeTitle(selectedItems.size());
    }

    /**
     * The list is cleared before the redraw, so every rebound row comes back unchecked with its
     * checkbox hidden.
     */
    public void clearSelection() {
        selectedItems.clear();
        selectionMode = false;
        notifyDataSetChanged();
        host.notifyActivityChanged();
        host.onSelectionCleared();
    }

    public void toggleSelectAll() {
        if (items == null) return;
        // Compares by equals, not by path: with 3 items and 2 selected the selection becomes all
        // 3, with all 3 selected it becomes empty; selection mode stays on either way.
        if (selectedItems.containsAll(items)) {
            selectedItems.clear();
            notifyDataSetChanged();
        } else {
            selectedItems.clear();
            selectedItems.addAll(items);
            notifyDataSetChanged();
        }
        host.updateActionModeTitle(selectedItems.size());
    }
}
