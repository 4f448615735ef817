/*
 * Binds file entries to list rows in a RecyclerView, showing each entry's name, date, size or item
 * count, a type cover, folder badges, a favorite mark and, for compressed archives, an unzip
 * shortcut. Each row's checkbox mirrors the selection list held by the owning FileListFragment.
 * Checking a box edits that list and rebinds the row with a payload, so only the selection part is
 * redrawn. Row taps, check-zone taps, long presses and checkbox changes all route through this
 * adapter to navigate, open files, enter select mode and log analytics events. The root view
 * stores the entry, its checkbox and its position as tags for those handlers.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.utils.glide.audio.AudioCoverKey;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListFileAdapter extends BaseFileListAdapter {

    /**
     * Formats last-modified times as year, month and day separated by slashes, in the default
     * locale and time zone; every bind of this adapter reuses this one instance.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    public ListFileAdapter(FileListFragment fragment) {
        super(fragment);
    }

    /**
     * Every row inflates the same layout; the viewType that getItemViewType sets to 1 for folders
     * is ignored here.
     */
    public CleanerViewHolder createListHolder(ViewGroup parent, int viewType) {
        return new CleanerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false));
    }

    /**
     * An empty payload list rebinds the whole row; any payload, such as 101 from onCheckedChanged,
     * stops the bind once the selection controls and the checkbox tag are set.
     */
    public void bindListItem(@NonNull CleanerViewHolder holder, int position, @NonNull List<Object> payloads) {
        final FileEntry2 file = getItem(position);

        // The checkbox keeps its listener in every mode, so checking it while select mode is off
        // starts selection in onCheckedChanged. The listener is detached around setChecked so
        // restoring state does not fire it during the bind.
        CheckBox checkBox = (CheckBox) holder.findView(com.obrobex.rate.R.id.checkbox);
        checkBox.setVisibility(fragment.isSelectMode() ? View.VISIBLE : View.GONE);
        checkBox.setTag(file);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isAlreadySelected(file));
        checkBox.setOnCheckedChangeListener(this);
        // The hint shows only when neither the fragment's select mode nor the activity's selection
        // is active.
        holder.findView(R.id.check_hint).setVisibility(!fragment.isSelectMode() && !fragment.isSelectingInActivity() ? View.VISIBLE : View.GONE);
        // The check zone carries the checkbox as its tag, and onClick toggles it; during activity
        // selection the zone gets no listener and is made unclickable.
        View checkZone = holder.findView(R.id.check_zone);
        checkZone.setTag(checkBox);
        checkZone.setOnClickListener(!fragment.isSelectingInActivity()? this : null);
        checkZone.setClickable(!fragment.isSelectingInActivity());

        // Stored on the root so onClick and onLongClick can toggle it in select mode.
        holder.getRoot().setTag(com.obrobex.rate.R.id.checkbox, checkBox);

        // a payload only refreshes the selection state
        if (!payloads.isEmpty()) return;

        // The quick action icon and both badges are hidden first because rows are reused; later
        // branches show them again only when they apply.
        holder.findView(R.id.quick_opera_icon).setVisibility(View.GONE);
        holder.findView(R.id.top_tag).setVisibility(View.GONE);
        holder.findView(R.id.app_tag).setVisibility(View.GONE);

        if (!file.isDirectory2()) {
            // For files, the fragment's size value for the path is shown through
            // StorageFiles.formatSize.
            holder.findTextView(R.id.file_size).setText(StorageFiles.formatSize(fragment.getFolderSize(file.getAbsolutePath())));
            DrawableCrossFadeFactory options = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
            // The first matching type wins; video is the only thumbnail load that also shows its
            // default image on error.
            if (StorageFiles.isVideo(file.getAbsolutePath())) {
                Glide.with(fragment)
                        .load(new VideoThumbnailModel(file.getAbsolutePath()))
                        .placeholder(R.drawable.video_def)
                        .error(R.drawable.video_def)
                        .transform(new CenterCrop(),
                                new RoundedCorners(DisplayUtils.dpToPx(fragment.getActivity(), 4.0F)))
                        .transition(DrawableTransitionOptions.withCrossFade(options))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isAudio(file.getAbsolutePath())) {
                Glide.with(fragment)
                        .load(new AudioCoverKey(file.getAbsolutePath()))
                        .placeholder(R.drawable.audio_def)
                        .transform(new CenterCrop(),
                                new RoundedCorners(DisplayUtils.dpToPx(fragment.getActivity(), 4.0F)))
                        .transition(DrawableTransitionOptions.withCrossFade(options))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isImage(file.getAbsolutePath())) {
                Glide.with(fragment)
                        .load(file.getAbsolutePath())
                        .placeholder(R.drawable.img_def)
                        .transform(new CenterCrop(),
                                new RoundedCorners(DisplayUtils.dpToPx(fragment.getActivity(), 4.0F)))
                        .transition(DrawableTransitionOptions.withCrossFade(options))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isArchive(file.getAbsolutePath())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_zip);
                // The unzip icon is set for compressed archives outside the recycle bin directory,
                // but it is made visible only while select mode is off.
                if (StorageFiles.isCompressed(file.getAbsolutePath())
                        && !file.getAbsolutePath().startsWith(StorageFiles.getRecycleBinDirectory().getAbsolutePath())) {
                    holder.findImageView(R.id.quick_opera_icon).setImageResource(R.drawable.ic_unzip);
                    if (!fragment.isSelectMode()) {
                        holder.findView(R.id.quick_opera_icon).setVisibility(View.VISIBLE);
                    }
                }
            } else if (StorageFiles.isApk(file.getAbsolutePath())) {
                // FitCenter keeps the whole APK icon visible instead of cropping it to fill the
                // cover.
                Glide.with(fragment)
                        .load(new ApkIconModel(file.getAbsolutePath()))
                        .placeholder(R.drawable.apk_def)
                        .transform(new FitCenter(),
                                new RoundedCorners(DisplayUtils.dpToPx(fragment.getActivity(), 4.0F)))
                        .transition(DrawableTransitionOptions.withCrossFade(options))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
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
            } else {
                holder.findImageView(R.id.cover).setImageResource(R.drawable.type_unknown);
            }
        } else {
            holder.findImageView(R.id.cover).setImageResource(R.drawable.ic_icon_folder);

            // Pinned folders get the top tag badge back after the reset above.
            if (PinToTopDao.getInstance().isPinned(file.getAbsolutePath())) {
                holder.findView(R.id.top_tag).setVisibility(View.VISIBLE);
            }

            // -1 means no fixed icon; otherwise the badge shows that drawable after any pending
            // Glide load on it is cancelled, so a late load cannot overwrite it.
            int iconRes = getIconForPath(file.getAbsolutePath());
            if (iconRes != -1) {
                Glide.with(fragment).clear(holder.findImageView(R.id.app_tag));
                holder.findView(R.id.app_tag).setVisibility(View.VISIBLE);
                holder.findImageView(R.id.app_tag).setImageResource(iconRes);
            } else {
                // Without a fixed icon, a non-empty root folder name loads the badge as an APK
                // icon, falling back to a grayscale folderName + ".png" from the app cache
                // directory; an empty name leaves the badge hidden.
                String folderName = getRootFolderName(file.getAbsolutePath());
                if (!TextUtils.isEmpty(folderName)) {
                    holder.findView(R.id.app_tag).setVisibility(View.VISIBLE);
                    Glide.with(fragment)
                            .load(new ApkIconModel(folderName))
                            .transform(new FitCenter(),
                                    new RoundedCorners(DisplayUtils.dpToPx(MyApplication.getInstance(), 4.0F)))
                            .error(Glide.with(fragment)
                                    .load(new File(StorageFiles.getAppCacheDirectory(), folderName + ".png"))
                                    .transform(new GrayscaleTransformation()))
                            .skipMemoryCache(false)
                            .into(holder.findImageView(R.id.app_tag));
                }
            }

            // For folders, the same fragment value is read as an item count: counts above 1 use
            // the plural string, so 2 shows _items while 1 and 0 use _item.
            int count = (int) fragment.getFolderSize(file.getAbsolutePath());
            holder.findTextView(R.id.file_size).setText(fragment.getString(count > 1 ? R.string._items : R.string._item, count));
        }
        holder.findTextView(R.id.item_name).setText(file.getName());
        // A cached favorite time above 0 marks a favorite; the spacer and the star both follow it,
        // so a reused row drops them when the new entry is not a favorite.
        boolean fav = FavoriteDb.getInstance().getCachedFavoriteTime(file.getAbsolutePath(), 0) > 0;
        holder.findView(R.id.space).setVisibility(fav ? View.VISIBLE : View.GONE);
        holder.findView(R.id.favorite_img).setVisibility(fav ? View.VISIBLE : View.GONE);
        holder.findTextView(R.id.date).setText(dateFormat.format(new Date(file.getLastModified())));

        // The entry goes under the default tag, and the adapter position goes under the R.id.date
        // key, which onLongClick hands to updateSelectionCount2.
        holder.getRoot().setTag(file);
        holder.getRoot().setTag(R.id.date, position);
        holder.getRoot().setOnLongClickListener(this);
        holder.getRoot().setOnClickListener(this);
    }

    /**
     * Passing an empty payload list makes bindListItem run every step.
     */
    public void bindListItem(CleanerViewHolder holder, int position) {
        this.bindListItem(holder, position, new ArrayList<>());
    }

    /**
     * Glide.with needs an attached fragment, so once it is detached this returns before clearing
     * the cover and also skips the base recycle step.
     */
    public void recycleHolder(@NonNull CleanerViewHolder holder) {
        if (!fragment.isAdded()) return;
        ImageView cover = holder.findImageView(R.id.cover);
        if (cover != null) {
            Glide.with(fragment).clear(cover);
        }
        // This calls the base onViewRecycled directly; calling the override would loop back here.
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(@NonNull CleanerViewHolder holder, int position) {
        this.bindListItem(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull CleanerViewHolder holder, int position, @NonNull List<Object> payloads) {
        this.bindListItem(holder, position, payloads);
    }

    @Override
    public CleanerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return this.createListHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(@NonNull CleanerViewHolder holder) {
        this.recycleHolder(holder);
    }

    @Override
    public int getItemViewType(int position) {
        // Folders report view type 1 and files fall back to the base type; onCreateViewHolder
        // inflates the same layout for both.
        FileEntry2 file = getItem(position);
        return file.isDirectory2() ? 1 : super.getItemViewType(position);
    }

    @Override
    public void onClick(View v) {
        // Two tag kinds arrive here: the root carries the entry, and the check zone carries the
        // checkbox, which is simply toggled.
        Object tag = v.getTag();
        if (tag instanceof FileEntry2) {
            // In select mode a row tap toggles the checkbox, and that toggle runs
            // onCheckedChanged.
            if (fragment.isSelectMode()) {
                CheckBox selector = (CheckBox) v.getTag(com.obrobex.rate.R.id.checkbox);
                selector.toggle();
            } else {
                FileEntry2 file = (FileEntry2) tag;
                if(file.isDirectory2()){
                    if (fragment != null && fragment.isAdded()) {
                        // Folders navigate by getPath here; files open through openItem unless the
                        // request code is 3.
                        fragment.navigateToPath(file.getPath());
                    }
                } else {
                    // files are not opened in request mode 3
                    if (fragment.getRequestCode() == 3) return;
                    this.openItem(file);
                }

            }
        } else if (tag instanceof CheckBox) {
            ((CheckBox) tag).toggle();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // While the activity is selecting, the long press is consumed with no other effect.
        if (fragment.isSelectingInActivity()) return true;
        if (!fragment.isSelectMode()) {
            // The root's entry tag goes to beginSelection even when it is null, but the analytics
            // event is logged only for a non-null entry.
            FileEntry2 file = (FileEntry2) v.getTag();
            fragment.beginSelection(file);
            if (file != null) {
                // Files under the download directory log DownloadManage, other files log
                // StorageFileManage, and folders log StorageFolderManage.
                Analytics.logEvent(file.isFile() ? file.getAbsolutePath().startsWith(getDownloadDir()) ? "DownloadManage" : "StorageFileManage" : "StorageFolderManage", "Longpress");
            }
        } else {

            Object checkBox = v.getTag(com.obrobex.rate.R.id.checkbox);
            if (checkBox instanceof CheckBox) {
                ((CheckBox) checkBox).toggle();
            }
        }
        // After either branch, the position stored during bind is passed to updateSelectionCount2.
        if (v.getTag(R.id.date) instanceof Integer) {
            fragment.updateSelectionCount2(Integer.parseInt(v.getTag(R.id.date).toString()));
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This also runs when the check zone or a row tap toggles the box, since toggling changes
        // the checked state.
        FileEntry2 file = (FileEntry2) buttonView.getTag();
        if (isChecked) {
            // Checking while select mode is off first enters select mode with no initial entry and
            // logs a CircleClick event; the file is then added like any other check.
            if (!fragment.isSelectMode()) {
                fragment.beginSelection((FileEntry2) null);
                Analytics.logEvent(file.isFile() ? file.getAbsolutePath().startsWith(getDownloadDir()) ? "DownloadManage" : "StorageFileManage" : "StorageFolderManage", "CircleClick");
            }
            fragment.getItems().add(file);
        } else {
            this.deselectItem(file);
        }
        // Payload 101 rebinds only the selection part of this row; the activity is then notified
        // and the count is set to the list size, e.g. 2 after a second check.
        this.notifyItemChanged(this.getData().indexOf(file), Integer.valueOf(101));
        fragment.notifySelectionToActivity();
        fragment.updateSelectionCount(fragment.getItems().size());
    }

    /**
     * Removes the first selected entry with a matching absolute path, so equal paths match even
     * across different FileEntry2 instances.
     */
    private void deselectItem(FileEntry2 file) {
        List<FileEntry2> items = fragment.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).getAbsolutePath(), file.getAbsolutePath())) {
                items.remove(i);
                return;
            }
        }
    }
}
