/*
 * Binds a strip of image thumbnails from items, loading each with Glide using center crop and
 * rounded corners. When totalCount exceeds the number of items, the last cell becomes a "+N"
 * button. That button opens FileExploreActivity at the image's parent folder and ends selection.
 * Checkbox state is read from and reported to the HomeAdapter selector, so selection is kept
 * there, not here. Tapping an image refills TempFileStore with all items and opens the image at
 * its index. setItems and setTotalCount only store values; neither notifies RecyclerView.
 */
package unnamed;

import android.content.Intent;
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.MainActivity;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.FileOpener2;
import filemanger.manager.iostudio.manager.utils.RateUtils;

import java.util.ArrayList;
import java.util.List;

public class FileImageAdapter extends RecyclerView.Adapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private MainActivity activity;
    private HomeAdapter selector;
    private List<FileEntry2> items;

    /**
     * Count of all matching images, which can exceed items.size(); the excess is shown on the last
     * cell.
     */
    private int totalCount;

    public FileImageAdapter(MainActivity activity, HomeAdapter selector) {
        this.activity = activity;
        this.selector = selector;
    }

    public void setItems(List<FileEntry2> items) {
        this.items = items;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public int getItemCount() {
        // A null list before setItems gives zero cells, so binding never reads it.
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ImageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sub_img_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Bridges the raw-typed Adapter callback to the typed overload. The cast holds because
        // onCreateViewHolder only creates ImageHolder.
        onBindViewHolder((ImageHolder) holder, position);
    }

    public void onBindViewHolder(@NonNull ImageHolder holder, int position) {
        // Skips the whole bind, including the Glide load, while the activity is finishing or
        // destroyed.
        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        FileEntry2 fileEntry2 = items.get(position);
        boolean showMore = false;
        // Worked example: totalCount 20 with 8 items makes position 7 the more cell, showing
        // "+12". The other cells get the same text, but their button stays GONE.
        if (position == items.size() - 1) {
            if (totalCount > items.size()) {
                showMore = true;
            }
        }
        holder.moreButton.setVisibility(showMore ? View.VISIBLE : View.GONE);
        holder.moreButton.setText("+" + (totalCount - items.size()));
        holder.moreButton.setTag(fileEntry2);
        holder.moreButton.setOnClickListener(this);


        // A new cross-fade factory is built on every bind. Placeholder and error both show the
        // default image.
        DrawableCrossFadeFactory requestOptions = new DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build();
        Glide.with(activity)
                .load(fileEntry2.getAbsolutePath())
                .placeholder(R.drawable.img_def)
                .error(R.drawable.img_def)
                .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(activity, 4.0f)))
                .transition(DrawableTransitionOptions.with(requestOptions))
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(holder.cover);

        // The more cell never shows a checkbox, so it cannot be selected.
        holder.checkBox.setVisibility((selector.isSelectionMode() && !showMore) ? View.VISIBLE : View.GONE);
        holder.checkBox.setTag(fileEntry2);
        // The listener is removed before setChecked, so restoring state on a recycled holder does
        // not report a change to the selector.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selector.isSelected(fileEntry2));
        holder.checkBox.setOnCheckedChangeListener(this);
        holder.itemView.setTag(fileEntry2);
        holder.itemView.setOnClickListener(this);
        holder.checkHint.setVisibility(selector.isSelectionMode() || showMore ? View.GONE : View.VISIBLE);
        // The check zone carries the checkbox as its tag, which onClick toggles. Disabling the
        // zone on the more cell blocks that path as well.
        holder.checkZone.setTag(holder.checkBox);
        holder.checkZone.setEnabled(!showMore);
        holder.checkZone.setOnClickListener(this);
    }


    /**
     * Views of one grid cell, looked up once when the cell is created.
     */
    static class ImageHolder extends RecyclerView.ViewHolder {

        ImageView cover;
        CheckBox checkBox;
        View checkHint;
        TextView moreButton;
        View checkZone;

        public ImageHolder(@NonNull View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.cover);
            checkBox = itemView.findViewById(com.obrobex.rate.R.id.checkbox);
            checkHint = itemView.findViewById(R.id.check_hint);
            moreButton = itemView.findViewById(R.id.more_img);
            checkZone = itemView.findViewById(R.id.check_zone);

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The box's tag holds its FileEntry2, set during bind, for the selector to use.
        selector.onCheckedChanged(buttonView, isChecked);
    }

    @Override
    public void onClick(View v) {
        // Logged for every click, including check-zone toggles and the more button.
        Analytics.logEvent("NewFileManage", "OpenClick");
        // Checked by id before the tag, because the more button's tag is also a FileEntry2 and
        // would otherwise open the image.
        if (v.getId() == R.id.more_img) {
            FileEntry2 fileEntry2 = (FileEntry2) v.getTag();
            String parentPath = fileEntry2.getParentPath();
            v.getContext().startActivity(new Intent(v.getContext(), FileExploreActivity.class).putExtra("path", parentPath));
            activity.finishSelection();

            return;
        }
        Object tag = v.getTag();
        if (tag instanceof FileEntry2) {
            FileEntry2 item = (FileEntry2) tag;

            // The store is cleared and refilled with every item in list order, so the index passed
            // below points to the same entry in the stored list.
            TempFileStore.clearItems();
            ArrayList<FileEntry> fileEntries = new ArrayList<>();
            for (FileEntry2 entry2 : items) {
                fileEntries.add(new FileEntry(entry2));
            }
            TempFileStore.addItems(fileEntries);

            FileOpener2.openImage(item, activity, items.indexOf(item));
            RateUtils.countLaunch();
        } else if (tag instanceof CheckBox) {
            ((CheckBox) tag).toggle();
        }
    }

}
