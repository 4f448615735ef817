/*
 * Binds file entries into grid cells with a cover image, a name and a selection checkbox, and
 * turns taps, long presses and checkbox changes into actions on the owning explorer fragment.
 * onBindViewHolder hands off to bindItem, which stores the position, the entry and the checkbox as
 * tags on the cell root. The click and long-click handlers read those tags back instead of asking
 * the RecyclerView for a position. The selected-file list lives in the fragment, and
 * onCheckedChanged is the only place here that edits it; it then rebinds the row and reports the
 * new count.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.utils.glide.audio.AudioCoverKey;

public class UsbGridFileAdapter extends BaseUsbFileAdapter {
    @Override
    public void onBindViewHolder(@NonNull CleanerViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public CleanerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public UsbGridFileAdapter(UsbExploreFragment explorerFragment) {
        super(explorerFragment);
    }

    public CleanerViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return new CleanerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_common_file, parent, false));
    }

    public void bindItem(CleanerViewHolder holder, int position) {
        // The position goes under the R.id.name key so onLongClick can start drag selection from
        // it. This keyed slot is separate from the plain tag that later receives the entry.
        holder.getRoot().setTag(R.id.name, position);
        FileEntry2 file = getItem(position);
        // Cancels any Glide load still pending on this recycled ImageView, so a late image for the
        // previous item cannot land on this cell.
        Glide.with(fragment).clear(holder.findImageView(R.id.cover));
        if (file.isDirectory2()) {
            holder.findImageView(R.id.cover).setImageResource(R.drawable.ic_icon_folder);
        } else {
            // One cross-fade factory is built per bind and shared by whichever Glide branch runs
            // below.
            DrawableCrossFadeFactory replaceOrTransform = new DrawableCrossFadeFactory.Builder()
                    .setCrossFadeEnabled(true)
                    .build();
            // Types are tested in order against the full path, and the first match wins. Video,
            // audio, image and APK files load through Glide, other known types get a fixed icon,
            // and a file matching none gets the unknown-type icon.
            if (StorageFiles.isVideo(file.getAbsolutePath())) {
                // The frame is center-cropped and rounded by 4 dp converted to pixels. RESOURCE
                // disk caching keeps the transformed result, so scrolling back reuses it instead
                // of decoding again.
                Glide.with(fragment).load(new VideoThumbnailModel(file.getAbsolutePath()))
                        .placeholder(R.drawable.video_def)
                        .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(fragment.getActivity(), 4.0F)))
                        .transition(DrawableTransitionOptions.withCrossFade(replaceOrTransform))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isAudio(file.getAbsolutePath())) {
                Glide.with(fragment).load(new AudioCoverKey(file.getAbsolutePath()))
                        .placeholder(R.drawable.audio_def)
                        .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(fragment.getActivity(), 4.0F)))
                        .transition(DrawableTransitionOptions.withCrossFade(replaceOrTransform))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isImage(file.getAbsolutePath())) {
                Glide.with(fragment).load(file.getAbsolutePath())
                        .placeholder(R.drawable.img_def)
                        .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(fragment.getActivity(), 4.0F)))
                        .transition(DrawableTransitionOptions.withCrossFade(replaceOrTransform))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isArchive(file.getAbsolutePath())) {
                // Glide was already cleared above, so setting a static resource is enough to
                // replace whatever image the recycled cell showed.
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_zip);
            } else if (StorageFiles.isPdf(file.getAbsolutePath())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_pdf);
            } else if (StorageFiles.isPresentation(file.getAbsolutePath())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_pptx);
            } else if (StorageFiles.isSpreadsheet(file.getAbsolutePath())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_xls);
            } else if (StorageFiles.isDoc(file.getAbsolutePath())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_doc);
            } else if (StorageFiles.isTxt(file.getAbsolutePath())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_txt);
            } else if (StorageFiles.isApk(file.getAbsolutePath())) {
                // APK icons use FitCenter rather than CenterCrop, so the whole icon stays inside
                // the cell before the corners are rounded.
                Glide.with(fragment).load(new ApkIconModel(file.getAbsolutePath()))
                        .placeholder(R.drawable.apk_def)
                        .transform(new FitCenter(), new RoundedCorners(DisplayUtils.dpToPx(fragment.getActivity(), 4.0F)))
                        .transition(DrawableTransitionOptions.withCrossFade(replaceOrTransform))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
            } else {
                holder.findImageView(R.id.cover).setImageResource(R.drawable.type_unknown);
            }
        }
        // The entry is put on the checkbox so onCheckedChanged knows which file was toggled
        // without a position lookup.
        CheckBox checkBox = (CheckBox) holder.findView(R.id.select);
        checkBox.setTag(file);
        if (fragment.isSelectionMode()) {
            checkBox.setVisibility(View.VISIBLE);
            // The listener is detached around setChecked so that restoring the state during bind
            // does not fire onCheckedChanged and edit the selection list.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(containsFile(file));
            checkBox.setOnCheckedChangeListener(this);
        } else {
            // Outside selection mode the checkbox is hidden and has no listener, so a stale
            // checked state on it changes nothing.
            checkBox.setVisibility(View.GONE);
            checkBox.setOnCheckedChangeListener(null);
        }
        holder.findTextView(R.id.name).setText(file.getName());
        holder.getRoot().setTag(file);
        // The checkbox is stored under R.id.select so both click handlers can toggle it in
        // selection mode.
        holder.getRoot().setTag(R.id.select, checkBox);
        holder.getRoot().setOnLongClickListener(this);
        holder.getRoot().setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        if (tag instanceof FileEntry2) {
            if (fragment.isSelectionMode()) {
                // In selection mode a tap toggles the checkbox, and the change is then handled by
                // onCheckedChanged just like a direct tick.
                Object innerTag = view.getTag(R.id.select);
                ((CheckBox) innerTag).toggle();
            } else {
                FileEntry2 file = (FileEntry2) tag;
                if (file.isDirectory2()) {
                    if (fragment != null && fragment.isAdded()) {
                        fragment.openFolder(file);
                    }
                } else {
                    // When the fragment reports request code 3, taps on files do nothing; only
                    // folders still open.
                    if (fragment.getRequestCode() == 3) { return; }
                    openItem(file);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // While the fragment's select mode is on or the adapter is selectable, a long press is
        // consumed and does nothing, not even drag selection.
        if (fragment.isInSelectMode() || selectable) {
            return true;
        }
        Object tag = view.getTag();
        if (tag instanceof FileEntry2) {
            if (!fragment.isSelectionMode()) {
                // The first long press starts selection with this entry. Later ones, already in
                // selection mode, toggle the checkbox instead.
                fragment.beginSelection((FileEntry2) tag);
            } else {
                Object innerTag = view.getTag(R.id.select);
                if (innerTag instanceof CheckBox) {
                    ((CheckBox) innerTag).toggle();
                }
            }
        }
        tag = view.getTag(R.id.name);
        if (tag instanceof Integer) {
            fragment.startDragSelect(Integer.parseInt(tag.toString()));
        }
        // Returning true consumes the gesture, so no click is delivered after the long press.
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        FileEntry2 file = (FileEntry2) compoundButton.getTag();
        // indexOf relies on FileEntry2.equals. A file is added only when absent and removed only
        // when present, so each file appears in the list at most once.
        int position = fragment.getSelectedFiles().indexOf(file);
        if (position == -1 && b) {
            fragment.getSelectedFiles().add(file);
        } else if (position != -1 && !b) {
            fragment.getSelectedFiles().remove(position);
        }
        // The row is found by its index in the adapter data and rebound, then the fragment is told
        // of the change and given the new size.
        notifyItemChanged(getData().indexOf(file));
        fragment.notifyFileSelection();
        fragment.updateSelectionCount(fragment.getSelectedFiles().size());
    }
}
