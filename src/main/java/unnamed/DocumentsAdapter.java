/*
 * Binds a list of document entries to RecyclerView rows that show the name, modification date,
 * size and a type icon, and runs a multi-select flow owned by the host DocumentsFragment. The
 * adapter keeps only the displayed list. Select mode, the selection lists and the selection count
 * all live in the host, which the adapter reads on every bind and updates on every checkbox
 * change. A tap opens the file outside select mode and toggles the row's checkbox inside it, and a
 * long press enters select mode. Every toggle passes through onCheckedChanged, which keeps the
 * host lists, the row and the count in step.
 */
package unnamed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.TimeUtils;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.utils.FileOpener2;
import filemanger.manager.iostudio.manager.utils.RateUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Acts as its own click, long-click and checked-change listener; the handlers tell rows and zones
 * apart by the view tags set in bindItem rather than by holding a listener per row.
 */
public class DocumentsAdapter extends RecyclerView.Adapter implements View.OnClickListener,
        View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Displayed rows; this stays null until setItems is called, and getItemCount reports zero rows
     * in that case.
     */
    private List<FileEntry2> items;
    private DocumentsFragment host;
    /**
     * Shared formatter for the last-modified column, rendering year, month and day separated by
     * slashes; SimpleDateFormat is not thread-safe, so keep its use on the binding thread.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    public DocumentsAdapter(DocumentsFragment host) {
        this.host = host;
    }

    /**
     * Stores the reference without notifying; callers must call a notify method themselves for the
     * list to redraw.
     */
    public void setItems(List<FileEntry2> items) {
        this.items = items;
    }

    public List<FileEntry2> getItems() {
        return items;
    }

    public CleanerViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        return new CleanerViewHolder(root);
    }

    /**
     * Matches by equality first and then falls back to comparing paths, so a different FileEntry2
     * instance for the same file still counts as selected; two entries whose paths are both null
     * also match, because TextUtils.equals treats two nulls as equal.
     */
    protected boolean isSelected(FileEntry2 entry) {
        List<FileEntry2> selected = host.getItems();
        if (selected.contains(entry)) {
            return true;
        }

        for (FileEntry2 file : selected) {
            if (TextUtils.equals(file.getPath(), entry.getPath())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The position is stored as a keyed tag on the root, separate from the plain tag that later
     * holds the entry, so both can live on the same view.
     */
    public void bindItem(CleanerViewHolder holder, int position) {
        holder.getRoot().setTag(R.id.name, position);

        FileEntry2 entry = items.get(position);

        holder.findTextView(R.id.item_name).setText(entry.getName());
        holder.findTextView(R.id.date).setText(TimeUtils.millis2String(entry.getLastModified(), dateFormat));
        holder.findTextView(R.id.file_size).setText(StorageFiles.formatSize(entry.getLength()));
        // Icon checks run in a fixed order and the first match wins; any name that matches none of
        // them gets the unknown-type drawable.
        if (StorageFiles.isPdf(entry.getName())) {
            holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_pdf);
        } else if (StorageFiles.isPresentation(entry.getName())) {
            holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_pptx);
        } else if (StorageFiles.isSpreadsheet(entry.getName())) {
            holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_xls);
        } else if (StorageFiles.isTxt(entry.getName())) {
            holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_txt);
        } else if (StorageFiles.isDoc(entry.getName())){
            holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_doc);
        } else {
            holder.findImageView(R.id.cover).setImageResource(R.drawable.type_unknown);
        }

        CheckBox box = (CheckBox) holder.findView(com.obrobex.rate.R.id.checkbox);
        box.setVisibility(host.isSelectMode() ? View.VISIBLE : View.GONE);
        box.setTag(entry);
        // Detaching the listener before setChecked keeps a recycled row's restored check state
        // from firing onCheckedChanged and editing the host's selection.
        box.setOnCheckedChangeListener(null);
        box.setChecked(isSelected(entry));
        box.setOnCheckedChangeListener(this);

        // The hint and the checkbox are shown alternately: the checkbox in select mode, the hint
        // otherwise.
        holder.findView(R.id.check_hint).setVisibility(host.isSelectMode() ? View.GONE : View.VISIBLE);

        // The check zone carries the checkbox itself as its tag, so onClick toggles it directly in
        // either mode.
        View tapView = holder.findView(R.id.check_zone);
        tapView.setTag(box);
        tapView.setOnClickListener(this);

        // The plain tag holds the entry for onClick and onLongClick, and the keyed tag holds the
        // checkbox so select mode can toggle it from the root.
        holder.getRoot().setTag(entry);
        holder.getRoot().setTag(com.obrobex.rate.R.id.checkbox, box);
        holder.getRoot().setOnClickListener(this);
        holder.getRoot().setOnLongClickListener(this);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CleanerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onClick(View v) {
        // A CheckBox tag identifies the check zone, and a FileEntry2 tag identifies the row root.
        Object tag = v.getTag();
        if (tag instanceof CheckBox) {
            CheckBox box = (CheckBox) tag;
            box.toggle();
        } else if (tag instanceof FileEntry2) {
            if (host.isSelectMode()) {
                CheckBox box = (CheckBox) v.getTag(com.obrobex.rate.R.id.checkbox);
                box.toggle();
            } else {
                // Outside select mode the file opens with a null MIME type, then the open is
                // tracked and RateUtils.countLaunch is called.
                FileOpener2.openFile((FileEntry2) v.getTag(), null, host.getActivity());
                Analytics.track("DocumentShortcutManage", "OpenClick");
                RateUtils.countLaunch();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking a box while the host is not in select mode first switches it into select mode
        // with no initial entry, so a tap on the check zone of an idle list starts a selection.
        if (isChecked && !host.isSelectMode()) {
            host.startSelection(null);
            Analytics.track("DocumentShortcutManage", "CircleClick");
        }

        FileEntry2 entry = (FileEntry2) buttonView.getTag();

        // Unchecking removes the entry by matching its path, not by identity, through
        // removeFromSelection.
        if (isChecked) {
            host.getSelectedFiles().add(entry);
        } else {
            removeFromSelection(entry);
        }

        // Rebinding the row refreshes checkbox visibility and state, and the count passed to the
        // host is the size of getSelectedFiles after the change.
        notifyItemChanged(items.indexOf(entry));

        host.updateSelectionCount(host.getSelectedFiles().size());
    }

    /**
     * Removes only the first entry whose path matches and then stops, so the loop never continues
     * over indices shifted by the removal; an entry with no match leaves the list unchanged.
     */
    private void removeFromSelection(FileEntry2 entry) {
        List<FileEntry2> selected = host.getItems();

        for (int i = 0; i < selected.size(); i++) {
            FileEntry2 file = selected.get(i);
            if (TextUtils.equals(file.getPath(), entry.getPath())) {
                selected.remove(i);
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        Object tag = v.getTag();
        // A long press outside select mode starts selection with the pressed entry; inside select
        // mode it toggles that row's checkbox, just as a tap does.
        if (tag instanceof FileEntry2) {
            if (!host.isSelectMode()) {
                host.startSelection((FileEntry2) tag);
                Analytics.track("DocumentShortcutManage", "Longpress");
            } else {
                Object box = v.getTag(com.obrobex.rate.R.id.checkbox);
                if (box instanceof CheckBox) {
                    ((CheckBox) box).toggle();
                }
            }
        }

        // The root view carries the bound adapter position under R.id.name.
        Object column = v.getTag(R.id.name);
        if (column instanceof Integer) {
            host.setLayoutColumns(Integer.parseInt(column.toString()));
        }

        // Returning true consumes the long press, so the view does not also deliver a click
        // afterwards.
        return true;
    }
}
