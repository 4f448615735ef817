/*
 * Lists archive entries with name, size, date and a fixed zip icon, and drives a multi-select mode
 * held by ZipFragment. The shown entries live in items, while the selection is the host's list
 * from getItems(), matched by equality or absolute path. Checkbox changes add to or remove from
 * that list and report the new count. A tap toggles the checkbox in select mode or opens the file,
 * and a long press starts selection or toggles before passing the row position to the host.
 */
package unnamed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.TimeUtils;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.utils.SettingsUtils;
import filemanger.manager.iostudio.manager.utils.FileOpener2;
import filemanger.manager.iostudio.manager.utils.RateUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;

import java.text.SimpleDateFormat;
import java.util.List;

public class ZipAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    ZipFragment host;
    /**
     * Set by setItems, which does not notify the adapter; getItemCount treats null as empty.
     */
    private List<FileEntry2> items;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    public ZipAdapter(ZipFragment host) {
        this.host = host;
    }

    public void setItems(List<FileEntry2> items) {
        this.items = items;
    }

    public List<FileEntry2> getItems() {
        return items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((CleanerViewHolder) holder, position);
    }

    public CleanerViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        return new CleanerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false));
    }

    /**
     * Tries contains first, then falls back to comparing absolute paths, so a different FileEntry2
     * object for a selected file still shows as checked.
     */
    protected boolean isChecked(FileEntry2 item) {
        List<FileEntry2> items = host.getItems();
        if (items.contains(item)) {
            return true;
        } else {
            for (FileEntry2 it : items) {
                if (TextUtils.equals(it.getAbsolutePath(), item.getAbsolutePath())) {
                    return true;
                }
            }

            return false;
        }
    }

    public void bindItem(CleanerViewHolder holder, int position) {
        FileEntry2 item = items.get(position);
        // The adapter position is stored under the item_name key so that onLongClick can pass it
        // to host.selectPosition.
        holder.getRoot().setTag(R.id.item_name, position);
        holder.findTextView(R.id.item_name).setText(item.getName());
        holder.findTextView(R.id.file_size).setText(StorageFiles.formatSize(item.getLength()));

        holder.findTextView(R.id.date).setText(TimeUtils.millis2String(item.getLastModified(), dateFormat));

        holder.findImageView(R.id.cover).setImageResource(R.mipmap.icon_zip);

        // The icon is hidden first because views are recycled, and it is shown again only for
        // compressed files outside select mode.
        ImageView quickOperaIcon = holder.findImageView(R.id.quick_opera_icon);
        quickOperaIcon.setVisibility(View.GONE);
        if (StorageFiles.isCompressed(item.getAbsolutePath())) {
            quickOperaIcon.setImageResource(R.drawable.ic_unzip);
            if (!host.isInSelectMode()) {
                quickOperaIcon.setVisibility(View.VISIBLE);
                quickOperaIcon.setTag(item);
                quickOperaIcon.setOnClickListener(this);
            }
        }

        CheckBox box = (CheckBox) holder.findView(com.obrobex.rate.R.id.checkbox);
        box.setVisibility(host.isInSelectMode() ? View.VISIBLE : View.GONE);
        box.setTag(item);
        // The listener is removed before setChecked so that restoring a recycled box's state does
        // not call onCheckedChanged and alter the host's selection.
        box.setOnCheckedChangeListener(null);
        box.setChecked(isChecked(item));
        box.setOnCheckedChangeListener(this);

        holder.findView(R.id.check_hint).setVisibility(host.isInSelectMode() ? View.GONE : View.VISIBLE);

        // The check zone and the root both carry the checkbox, as a plain tag and under the
        // checkbox key, so that onClick and onLongClick can toggle it. The root's plain tag is the
        // entry itself.
        holder.findView(R.id.check_zone).setTag(box);
        holder.findView(R.id.check_zone).setOnClickListener(this);
        holder.getRoot().setTag(com.obrobex.rate.R.id.checkbox, box);
        holder.getRoot().setTag(item);
        holder.getRoot().setOnClickListener(this);
        holder.getRoot().setOnLongClickListener(this);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A box checked outside select mode first calls host.selectItem with null and logs the
        // circle tap, and only then adds the entry.
        if (isChecked && !host.isInSelectMode()) {
            host.selectItem(null);
            Analytics.logEvent("ArchiveShortcutManage", "CircleClick");
        }
        // The tagged entry is added to the host's selection or removed by path, then its row is
        // redrawn and the new selection size is reported.
        FileEntry2 item = (FileEntry2) buttonView.getTag();
        if (isChecked) {
            host.getItems().add(item);
        } else {
            removeItem(item);
        }
        notifyItemChanged(items.indexOf(item));
        host.updateSelectionCount(host.getItems().size());
    }

    /**
     * Removes only the first entry with the same absolute path; nothing changes when none matches.
     */
    private void removeItem(FileEntry2 item) {
        List<FileEntry2> list = host.getItems();
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.equals(list.get(i).getAbsolutePath(), item.getAbsolutePath())) {
                list.remove(i);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // A CheckBox tag comes from the check zone, and toggling it runs onCheckedChanged, which
        // updates the selection.
        if (tag instanceof CheckBox) {
            ((CheckBox) tag).toggle();
            return;
        }
        if (tag instanceof FileEntry2) {
            FileEntry2 item = (FileEntry2) v.getTag();
            // The quick icon also carries a FileEntry2 tag, so it is told apart by view id and
            // returns early, skipping the row logic below.
            if(v.getId()==R.id.quick_opera_icon){
                // Compressed files go to host.openFile when getUseZip() is true; otherwise
                // FileOpener2 opens them by MIME type, with the last flag true only for
                // non-compressed files.
                if(StorageFiles.isCompressed(item.getAbsolutePath()) && SettingsUtils.getUseZip()){
                    host.openFile(item.getFile());
                }else {
                    FileOpener2.openFile(item, StorageFiles.getMimeType(item.getAbsolutePath()), host.getActivity(), !StorageFiles.isCompressed(item.getAbsolutePath()));
                }
                Analytics.logEvent("ArchiveShortcutManage", "ExtractButton");

                RateUtils.countLaunch();
                return;
            }
            if (host.isInSelectMode()) {
                ((CheckBox) v.getTag(com.obrobex.rate.R.id.checkbox)).toggle();
            } else {

                if(StorageFiles.isCompressed(item.getAbsolutePath()) && SettingsUtils.getUseZip()){
                    host.openFile(item.getFile());
                }else {
                    FileOpener2.openFile(item, StorageFiles.getMimeType(item.getAbsolutePath()), host.getActivity(), !StorageFiles.isCompressed(item.getAbsolutePath()));
                }
                RateUtils.countLaunch();
                Analytics.logEvent("ArchiveShortcutManage", "OpenClick");
            }
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        Object tag = v.getTag();
        if (tag instanceof FileEntry2) {
            if (!host.isInSelectMode())
            {
                host.selectItem((FileEntry2) tag);
                Analytics.logEvent("ArchiveShortcutManage", "Longpress");
            }
            else {
                Object objectCheckbox = v.getTag(com.obrobex.rate.R.id.checkbox);
                if (objectCheckbox instanceof CheckBox)
                    ((CheckBox) objectCheckbox).toggle();
            }
        }

        // Runs after either branch; the stored position is passed to host.selectPosition.
        Object position = v.getTag(R.id.item_name);
        if (position instanceof Integer)
        {
            host.selectPosition(Integer.parseInt(position.toString()));
        }
        // Returning true consumes the long press, so the row's click listener does not fire as
        // well.
        return true;
    }
}
