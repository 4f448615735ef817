/*
 * Feeds a RecyclerView with a mixed list in which Long values become month-day date headers and
 * FileEntry values become image thumbnails loaded with Glide. Selection state lives in the host
 * fragment: binding reads its selected list and selection mode, and the checkbox listener adds or
 * removes entries and reports the new count back to it. A tap either toggles the row's checkbox in
 * selection mode or copies all image entries into TempFileStore and opens the tapped one at its
 * index; a long press enters selection mode or toggles.
 */
package unnamed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.FileOpener2;
import filemanger.manager.iostudio.manager.utils.RateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Fragment that owns the selected list and selection mode; every click, check and long press
     * is routed back to it.
     */
    private ImageListFragment selectionHost;
    /**
     * Header format with only month and day, so month 3, day 5 renders as 03-05 and the year is
     * never shown.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
    /**
     * Long entries are header timestamps in milliseconds; anything else is treated as an image row
     * and cast to FileEntry.
     */
    private List<Object> items;

    public ImageListAdapter(ImageListFragment selectionHost) {
        this.selectionHost = selectionHost;
    }

    /**
     * Keeps the reference as given without notifying, so the caller must trigger a refresh.
     */
    public void setItems(List<Object> items) {
        this.items = items;
    }

    public List<Object> getItems() {
        return items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 comes from getItemViewType for Long entries; every other type gets an image row.
        if (viewType == 1) {
            return new TimeHeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_list_time_header, parent, false));
        }
        return new ImageItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item, parent, false));
    }

    /**
     * An entry counts as selected if the host's list holds an equal object or any entry with the
     * same path, so a different FileEntry instance for the same file still shows as checked.
     */
    protected boolean isItemSelected(FileEntry resultList) {
        List<FileEntry> items = selectionHost.getSelectedItems();
        if (items.contains(resultList)) return true;
        for (FileEntry item : items) {
            if (TextUtils.equals(item.getPath(), resultList.getPath())) return true;
        }
        return false;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The adapter position is stored on the row so onLongClick can pass it to setItemChecked.
        holder.itemView.setTag(R.id.name, position);
        Object object = items.get(position);
        if (holder instanceof ImageItemHolder) {
            DrawableCrossFadeFactory options = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
            ImageItemHolder h = (ImageItemHolder) holder;
            FileEntry p = (FileEntry) object;
            // Glide is bound to the fragment's lifecycle; the placeholder doubles as error image,
            // the image is center-cropped and then rounded by 4 dp converted to pixels, and
            // RESOURCE caching stores the transformed result on disk.
            Glide.with(selectionHost)
                    .load(p.source.getAbsolutePath())
                    .placeholder(R.drawable.img_def)
                    .error(R.drawable.img_def)
                    .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(selectionHost.getContext(), 4.0F)))
                    .transition(DrawableTransitionOptions.withCrossFade(options))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(h.coverView);
            // This tag is the entry that onClick opens and onLongClick starts selection with.
            holder.itemView.setTag(R.id.cover, object);
            holder.itemView.setOnClickListener(this);
            if (selectionHost.isSelectionMode()) {
                h.checkBox.setVisibility(View.VISIBLE);
                // Detaching the listener before setChecked keeps the restored state of a recycled
                // row from reaching onCheckedChanged and changing the selection again.
                h.checkBox.setOnCheckedChangeListener(null);
                h.checkBox.setTag(object);
                h.checkBox.setChecked(isItemSelected(p));
                h.checkBox.setOnCheckedChangeListener(this);
            } else {
                // Outside selection mode the hidden checkbox gets no listener, so it cannot report
                // changes.
                h.checkBox.setOnCheckedChangeListener(null);
                h.checkBox.setVisibility(View.GONE);
            }
            // Tagging the row with its checkbox lets onClick and onLongClick toggle it from a tap
            // anywhere on the row.
            holder.itemView.setTag(com.obrobex.rate.R.id.checkbox, h.checkBox);
            h.itemView.setOnLongClickListener(this);
        } else {
            TimeHeaderHolder timeHeader = (TimeHeaderHolder) holder;
            timeHeader.timeText.setText(sdf.format(new Date((Long) object)));
        }
    }

    @Override
    public int getItemCount() {
        // A null list before setItems counts as no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object o = items.get(position);
        if (o instanceof Long) {
            return 1;
        }
        // Non-Long entries fall back to the default type 0, which onCreateViewHolder maps to an
        // image row.
        return super.getItemViewType(position);
    }

    @Override
    public void onClick(View v) {
        if (selectionHost.isSelectionMode()) {
            Object checkBox = v.getTag(com.obrobex.rate.R.id.checkbox);
            if (checkBox instanceof CheckBox) {
                ((CheckBox) checkBox).toggle();
            }
        } else {
            FileEntry selected = (FileEntry) v.getTag(R.id.cover);
            // Only image entries are collected, so the index counts images and skips headers: with
            // [header, A, B, header, C], tapping C gives index 2.
            ArrayList<FileEntry> this_path_resultList = new ArrayList<>();
            for (Object item : items) {
                if (item instanceof FileEntry) {
                    this_path_resultList.add((FileEntry) item);
                }
            }
            // Clearing first leaves the store holding exactly this list for the viewer.
            TempFileStore.clearItems();
            TempFileStore.addItems(this_path_resultList);
            int index = this_path_resultList.indexOf(selected);
            FileOpener2.openImage(selected.source, selectionHost.getActivity(), index);
            Analytics.logEvent("ImageShortcutManage", "OpenClick");
            RateUtils.countLaunch();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FileEntry entry = (FileEntry) buttonView.getTag();
        // Checking appends the entry to the host's list; unchecking removes the first entry with
        // the same path.
        if (isChecked) {
            selectionHost.getSelectedItems().add(entry);
        } else {
            removeFromSelection(entry);
        }
        // Rebinds only this row so its checkbox is redrawn from the host's selection, then the
        // host gets the new total.
        notifyItemChanged(items.indexOf(entry));
        selectionHost.updateSelectionCount(selectionHost.getSelectedItems().size());
    }

    /**
     * Matches by path rather than identity, the same rule isItemSelected uses, and stops after the
     * first match.
     */
    private void removeFromSelection(FileEntry entry) {
        List<FileEntry> selected = selectionHost.getSelectedItems();
        for (int index = 0; index < selected.size(); index++) {
            if (TextUtils.equals(selected.get(index).getPath(), entry.getPath())) {
                selected.remove(index);
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        Object object = v.getTag(R.id.cover);
        if (object instanceof FileEntry) {
            // Outside selection mode a long press hands the entry to the host to start selection
            // with it; inside, it toggles the checkbox like a tap.
            if (!selectionHost.isSelectionMode()) {
                selectionHost.startSelectionWith((FileEntry) object);
                Analytics.logEvent("ImageShortcutManage", "Longpress");
            } else {
                Object checkBox = v.getTag(com.obrobex.rate.R.id.checkbox);
                if (checkBox instanceof CheckBox) {
                    ((CheckBox) checkBox).toggle();
                }
            }
        }
        // The stored position is forwarded in both modes, after the selection change above.
        Object positionObj = v.getTag(R.id.name);
        if (positionObj instanceof Integer) {
            int pos = Integer.parseInt(positionObj.toString());
            selectionHost.setItemChecked(pos);
        }
        // Returning true consumes the long press so no click follows it.
        return true;
    }

    static class ImageItemHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        CheckBox checkBox;

        public ImageItemHolder(@NonNull View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.cover);
            checkBox = itemView.findViewById(com.obrobex.rate.R.id.checkbox);
        }
    }

    static class TimeHeaderHolder extends RecyclerView.ViewHolder {
        TextView timeText;

        public TimeHeaderHolder(@NonNull View itemView) {
            super(itemView);
            timeText = itemView.findViewById(androidx.media.R.id.time);
        }
    }
}
