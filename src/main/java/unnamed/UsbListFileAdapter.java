/*
 * Binds file entries into list rows, each with a cover, a size or item count, a modification date,
 * an optional quick-action icon and a selection checkbox, and routes taps, long presses and
 * checkbox changes to the explorer fragment. bindItem stores the position, the entry and the
 * checkbox as tags for the handlers to read back. A separate check zone carries the checkbox as
 * its plain tag, so a tap there toggles it directly. The fragment's selected-file list is shared
 * state, edited only in onCheckedChanged, which can also switch the fragment into selection mode
 * when a box is ticked.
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

import java.text.SimpleDateFormat;
import java.util.Date;

public class UsbListFileAdapter extends BaseUsbFileAdapter {
    @Override
    public void onBindViewHolder(@NonNull CleanerViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public CleanerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public UsbListFileAdapter(UsbExploreFragment explorerFragment) {
        super(explorerFragment);
    }

    public CleanerViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return new CleanerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false));
    }

    /**
     * Rows are recycled, so every view is reset on each bind. Unlike the grid, file types here are
     * matched on the name rather than on the full path.
     */
    public void bindItem(CleanerViewHolder holder, int position) {
        // The position is kept under R.id.item_name so onLongClick can pass it on for drag
        // selection.
        holder.getRoot().setTag(R.id.item_name, position);
        FileEntry2 file = getItem(position);
        Glide.with(fragment).clear(holder.findImageView(R.id.cover));
        if (file.isDirectory2()) {
            holder.findImageView(R.id.cover).setImageResource(R.drawable.ic_icon_folder);
            int fileCount = fragment.getFileCount(file.getAbsolutePath());
            // Only counts above 1 use the plural string, so 0 and 1 both use the _item resource,
            // while 5 uses _items filled with 5.
            holder.findTextView(R.id.file_size).setText(fragment.getString(fileCount > 1 ? R.string._items : R.string._item, fileCount));
        } else {
            holder.findTextView(R.id.file_size).setText(StorageFiles.formatSize(file.getLength()));

            DrawableCrossFadeFactory replaceOrTransform = new DrawableCrossFadeFactory.Builder()
                    .setCrossFadeEnabled(true)
                    .build();

            if (StorageFiles.isVideo(file.getName())) {
                // Only the video branch also sets an error drawable, so a failed thumbnail still
                // shows the video placeholder.
                Glide.with(fragment).load(new VideoThumbnailModel(file.getAbsolutePath()))
                        .placeholder(R.drawable.video_def)
                        .error(R.drawable.video_def)
                        .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(fragment.getActivity(), 4.0F)))
                        .transition(DrawableTransitionOptions.withCrossFade(replaceOrTransform))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isAudio(file.getName())) {
                Glide.with(fragment).load(new AudioCoverKey(file.getAbsolutePath()))
                        .placeholder(R.drawable.audio_def)
                        .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(fragment.getActivity(), 4.0F)))
                        .transition(DrawableTransitionOptions.withCrossFade(replaceOrTransform))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isImage(file.getName())) {
                Glide.with(fragment).load(file.getAbsolutePath())
                        .placeholder(R.drawable.img_def)
                        .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(fragment.getActivity(), 4.0F)))
                        .transition(DrawableTransitionOptions.withCrossFade(replaceOrTransform))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isArchive(file.getName())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_zip);
                // Archives that pass isCompressed get the unzip image on the quick-action icon.
                // The icon's visibility is decided again below for every row.
                if (StorageFiles.isCompressed(file.getAbsolutePath())) {
                    holder.findImageView(R.id.quick_opera_icon).setImageResource(R.drawable.ic_unzip);
                    if (!fragment.isSelectionMode()) {
                        holder.findView(R.id.quick_opera_icon).setVisibility(View.VISIBLE);
                    }
                }
            } else if (StorageFiles.isApk(file.getName())) {
                // FitCenter keeps the whole APK icon visible instead of cropping it like the media
                // covers.
                Glide.with(fragment).load(new ApkIconModel(file.getAbsolutePath()))
                        .placeholder(R.drawable.apk_def)
                        .transform(new FitCenter(), new RoundedCorners(DisplayUtils.dpToPx(fragment.getActivity(), 4.0F)))
                        .transition(DrawableTransitionOptions.withCrossFade(replaceOrTransform))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isPdf(file.getName())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_pdf);
            } else if (StorageFiles.isPresentation(file.getName())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_pptx);
            } else if (StorageFiles.isSpreadsheet(file.getName())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_xls);
            } else if (StorageFiles.isDoc(file.getName())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_doc);
            } else if (StorageFiles.isTxt(file.getName())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_txt);
            } else {
                holder.findImageView(R.id.cover).setImageResource(R.drawable.type_unknown);
            }
        }
        // This line sets the quick-action icon's final visibility for every row. It is shown only
        // for non-folders, outside selection mode, whose name passes isCompressed. Otherwise it is
        // hidden, which also clears it on a row recycled from an archive.
        holder.findView(R.id.quick_opera_icon).setVisibility(!file.isDirectory2() && !fragment.isSelectionMode() && isArchive(file.getName()) ? View.VISIBLE : View.GONE);
        // The checkbox id comes from a different package's R class, and the same key is used for
        // the root tag below.
        CheckBox checkBox = (CheckBox) holder.findView(com.obrobex.rate.R.id.checkbox);
        checkBox.setVisibility(fragment.isSelectionMode() ? View.VISIBLE : View.GONE);
        checkBox.setTag(file);
        // Unlike the grid, the checkbox always gets its state and listener, even while hidden. The
        // listener is detached around setChecked so binding does not fire onCheckedChanged.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(containsFile(file));
        checkBox.setOnCheckedChangeListener(this);
        // The hint is hidden whenever either of the fragment's two selection flags is on.
        holder.findView(R.id.check_hint).setVisibility(fragment.isSelectionMode() || fragment.isInSelectMode() ? View.GONE : View.VISIBLE);
        View view = holder.findView(R.id.check_zone);
        // The check zone's plain tag is the checkbox, which onClick recognises and toggles. This
        // works even outside selection mode.
        view.setTag(checkBox);
        view.setOnClickListener(this);

        holder.findTextView(R.id.item_name).setText(file.getName());
        // Last-modified milliseconds are formatted as year/month/day separated by slashes.
        holder.findTextView(R.id.date).setText(dateFormat.format(new Date(file.getLastModified())));
        holder.getRoot().setTag(file);
        holder.getRoot().setTag(com.obrobex.rate.R.id.checkbox, checkBox);
        holder.getRoot().setOnLongClickListener(this);
        holder.getRoot().setOnClickListener(this);
    }

    /**
     * One formatter per adapter, using the default locale and reused on every bind.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    /**
     * Used only by the quick-action visibility check in bindItem.
     */
    private boolean isArchive(String name) {
        return StorageFiles.isCompressed(name);
    }

    /**
     * Folders report type 1 and files the base type. createItemHolder inflates the same layout for
     * both, so the type only keeps folder and file rows in separate recycling pools.
     */
    @Override
    public int getItemViewType(int position) {
        FileEntry2 fileEntry = getItem(position);
        if (fileEntry.isDirectory2()) {
            return 1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onClick(View view) {
        // Rows carry a FileEntry2 as their plain tag and check zones carry a CheckBox, so the
        // tag's type tells which view was tapped.
        Object tag = view.getTag();
        if (tag instanceof FileEntry2) {
            if (fragment.isSelectionMode()) {
                Object innerTag = view.getTag(com.obrobex.rate.R.id.checkbox);
                ((CheckBox) innerTag).toggle();
            } else {
                FileEntry2 fileEntry = (FileEntry2) tag;
                if (fileEntry.isDirectory2()) {
                    if (fragment != null && fragment.isAdded()) {
                        fragment.openFolder(fileEntry);
                    }
                } else {
                    // With request code 3, taps on files are ignored and only folders open.
                    if (fragment.getRequestCode() == 3) { return; }
                    openItem(fileEntry);
                }
            }
        } else if (tag instanceof CheckBox) {
            // A check-zone tap toggles the box in any mode. If that ticks it outside selection
            // mode, onCheckedChanged starts selection.
            Object realTag = view.getTag();
            ((CheckBox) realTag).toggle();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press is consumed without action while select mode is on or the adapter is
        // selectable.
        if (fragment.isInSelectMode() || selectable) {
            return true;
        }
        Object tag = view.getTag();
        if (tag instanceof FileEntry2) {
            if (!fragment.isSelectionMode()) {
                // The first long press begins selection with this entry; in selection mode, later
                // presses toggle the row's checkbox.
                fragment.beginSelection((FileEntry2) tag);
            } else {
                Object innerTag = view.getTag(com.obrobex.rate.R.id.checkbox);
                if (innerTag instanceof CheckBox) {
                    ((CheckBox) innerTag).toggle();
                }
            }
        }

        // pass the long-pressed position on to the fragment
        tag = view.getTag(R.id.item_name);
        if (tag instanceof Integer) {
            fragment.startDragSelect(Integer.parseInt(tag.toString()));
        }
        // Returning true stops a click from following the long press.
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Ticking a box while selection mode is off, as a check-zone tap can do, first starts
        // selection with no initial entry; the file itself is added below.
        if (b && !fragment.isSelectionMode()) {
            fragment.beginSelection(null);
        }
        FileEntry2 file = (FileEntry2) compoundButton.getTag();
        // Matching uses FileEntry2.equals. Adding only when absent and removing only when present
        // keeps each file in the list at most once.
        int position = fragment.getSelectedFiles().indexOf(file);
        if (position == -1 && b) {
            fragment.getSelectedFiles().add(file);
        } else if (position != -1 && !b) {
            fragment.getSelectedFiles().remove(position);
        }
        // The row is rebound by its index in the adapter data, then the fragment is notified and
        // given the new selection size.
        notifyItemChanged(getData().indexOf(file));
        fragment.notifyFileSelection();
        fragment.updateSelectionCount(fragment.getSelectedFiles().size());
    }
}
