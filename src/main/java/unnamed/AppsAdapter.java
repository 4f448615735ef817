/*
 * Shows a list of APK file entries in a RecyclerView, each row with a name, an icon and a checkbox
 * that appears only while the owning fragment is in selection mode. Binding stores the entry, its
 * position and its checkbox as tags on the row root, and the click, long-click and checkbox
 * listeners read those tags back rather than keeping per-row state. Selection lives in lists owned
 * by the fragment. Checking a box adds the entry, and unchecking removes the first entry with the
 * same absolute path. The row is then re-bound with a payload and the fragment's count is updated.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.RateUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppsAdapter extends RecyclerView.Adapter
        implements View.OnClickListener, View.OnLongClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Set from outside and may be null, in which case getItemCount reports zero; bind and listener
     * methods index into it directly.
     */
    private List<FileEntry2> items;
    /**
     * Fragment that owns selection mode, the selected entries, scrolling, APK install and the
     * lifecycle used for icon loads.
     */
    private ApkListFragment callback;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((CleanerViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        bindItemWithPayloads((CleanerViewHolder) holder, position, payloads);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public void setItems(List<FileEntry2> items) {
        this.items = items;
    }

    public List<FileEntry2> getItems() {
        return this.items;
    }

    public AppsAdapter(ApkListFragment call) {
        callback = call;
    }

    @NonNull
    public CleanerViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
        return new CleanerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.apps_item, parent, false));
    }

    public void bindItem(@NonNull CleanerViewHolder holder, int position) {
        bindItemWithPayloads(holder, position, new ArrayList());
    }

    /**
     * Matches first by equals against the fragment's list, then falls back to comparing absolute
     * paths, so a different object for the same file still counts as selected.
     */
    protected boolean isSelected(FileEntry2 entry) {
        List<FileEntry2> selected = callback.getItems();
        if (selected.contains(entry)) {
            return true;
        } else {
            Iterator iterator = selected.iterator();

            FileEntry2 other;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                other = (FileEntry2) iterator.next();
            } while (!TextUtils.equals(other.getAbsolutePath(), entry.getAbsolutePath()));

            return true;
        }
    }

    public void bindItemWithPayloads(@NonNull CleanerViewHolder holder, int position, @NonNull List<Object> payloads) {
        final FileEntry2 item = this.items.get(position);
        holder.getRoot().setTag(item);
        holder.getRoot().setTag(R.id.name, position);
        CheckBox checkBox = (CheckBox) holder.findView(com.obrobex.rate.R.id.checkbox);
        checkBox.setTag(item);
        // The listener is detached before setChecked so that restoring the state during bind does
        // not fire onCheckedChanged and add or remove the entry again; it is reattached
        // afterwards.
        if (callback.isSelectionMode()) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(this.isSelected(item));
            checkBox.setOnCheckedChangeListener(this);
        } else {
            // Cleared here as well, so a recycled row's old listener does not stay attached while
            // the box is hidden.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setVisibility(View.GONE);
        }

        // The root keeps a reference to its checkbox so onClick and onLongClick can toggle it from
        // the row view alone.
        holder.getRoot().setTag(com.obrobex.rate.R.id.checkbox, checkBox);
        // A payload only refreshes the check state
        if (!payloads.isEmpty()) {
            return;
        }

        holder.findTextView(R.id.name).setText(item.getName());
        DrawableCrossFadeFactory options = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
        // Glide loads the icon tied to the fragment. The default APK drawable serves as both
        // placeholder and error image, with a cross-fade and fit-center plus 4 dp rounded corners.
        // Only the transformed result is cached on disk.
        Glide.with(callback).load(new ApkIconModel(item.getAbsolutePath())).placeholder(R.drawable.apk_def).error(R.drawable.apk_def).transition(DrawableTransitionOptions.withCrossFade(options)).transform(new FitCenter(), new RoundedCorners(DisplayUtils.dpToPx(callback.getContext(), 4.0f))).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(holder.findImageView(R.id.cover));
        // Set only on full binds; payload binds return earlier and keep the listeners set the last
        // time.
        holder.getRoot().setOnClickListener(this);
        holder.getRoot().setOnLongClickListener(this);
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FileEntry2 entry = (FileEntry2) buttonView.getTag();
        if (isChecked) {
            callback.getSelectedApps().add(entry);
        } else {
            this.removeSelected(entry);
        }

        // The position comes from indexOf on the adapter list, and isChecked itself is the
        // payload, which sends the re-bind down the checkbox-only path.
        this.notifyItemChanged(this.items.indexOf(entry), isChecked);
        callback.updateSelectionCount(callback.getSelectedApps().size());
    }

    /**
     * Removes only the first entry whose absolute path matches and does nothing when none does;
     * returning right after remove means no element is skipped by the index shift.
     */
    private void removeSelected(FileEntry2 entry) {
        List<FileEntry2> selected = callback.getItems();

        for (int index = 0; index < selected.size(); ++index) {
            if (TextUtils.equals(
                    selected.get(index).getAbsolutePath(), entry.getAbsolutePath())) {
                selected.remove(index);
                return;
            }
        }

    }

    @Override
    public void onClick(View v) {
        // In selection mode a tap toggles the row's checkbox, which goes through onCheckedChanged.
        // Otherwise the tap asks the sort helper to install the APK at the entry's path, logs the
        // event and calls RateUtils.countLaunch.
        if (callback.isSelectionMode()) {
            ((CheckBox) v.getTag(com.obrobex.rate.R.id.checkbox)).toggle();
        } else {
            FileEntry2 entry = (FileEntry2) v.getTag();
            callback.getSortHelper().installApk(entry.getAbsolutePath());
            Analytics.logEvent("AppsShortcutManage", "ApkOpenClick");
            RateUtils.countLaunch();
        }
    }

    /**
     * Outside selection mode a long press starts selection with the pressed entry; inside it, the
     * press toggles the checkbox like a tap. Both paths scroll to the stored position, and each
     * tag is type-checked before use, so a missing tag only skips its own step.
     */
    @Override
    public boolean onLongClick(View v) {
        Object positionTag = v.getTag(R.id.name);
        Object entryTag = v.getTag();
        if (!callback.isSelectionMode()) {
            if (entryTag instanceof FileEntry2) {
                callback.startSelection((FileEntry2) entryTag);
            }

            if (positionTag instanceof Integer) {
                callback.scrollToPosition(Integer.parseInt(positionTag.toString()));
            }

            Analytics.logEvent("AppsShortcutManage", "Longpress");
            return true;
        } else {
            Object checkBoxTag = v.getTag(com.obrobex.rate.R.id.checkbox);
            if (checkBoxTag instanceof CheckBox) {
                ((CheckBox) checkBoxTag).toggle();
            }

            if (positionTag instanceof Integer) {
                callback.scrollToPosition(Integer.parseInt(positionTag.toString()));
            }

            // Returning true consumes the long press so the click does not toggle the row again.
            return true;
        }
    }
}
