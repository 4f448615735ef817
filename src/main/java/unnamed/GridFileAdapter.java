/*
 * Binds file entries to grid cells in a RecyclerView and turns taps, long presses and checkbox
 * changes into navigation, file opening or selection changes on the owning FileListFragment. On a
 * full bind, each cell gets a cover chosen by file type: video, audio, image and APK files get
 * Glide thumbnails, and other files get fixed icons. Folders also get pin and app badges, and
 * favorites get a star. The selection lives in the fragment's item list; checkbox changes edit
 * that list and then call notifyItemChanged with a payload, so the next bind refreshes only the
 * checkbox. The root view carries the entry, its checkbox and its position as tags, which the
 * click handlers read back.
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
import androidx.constraintlayout.widget.ConstraintLayout;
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
import java.util.ArrayList;
import java.util.List;

/**
 * Uses the base class for getItem, getData, isAlreadySelected, openItem and the folder badge
 * lookups, and acts as its own click, long-click and checked-change listener.
 */
public class GridFileAdapter extends BaseFileListAdapter {

    public GridFileAdapter(FileListFragment fragment) {
        super(fragment);
    }

    /**
     * attachToRoot is false because RecyclerView attaches the view itself; viewType is ignored, so
     * every position inflates the same cell layout.
     */
    public CleanerViewHolder createGridHolder(ViewGroup parent, int viewType) {
        return new CleanerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_common_file, parent, false));
    }

    /**
     * With an empty payload list the whole cell is rebound; with any payload the bind stops after
     * the checkbox, its tag and the root tag, as happens for the payload 101 sent from
     * onCheckedChanged.
     */
    public void bindGridItem(@NonNull CleanerViewHolder holder, int position, @NonNull List<Object> payloads) {
        final FileEntry2 file = getItem(position);

        // The entry is stored on the checkbox so onCheckedChanged can tell which file was toggled.
        CheckBox checkBox = (CheckBox) holder.findView(R.id.select);
        checkBox.setTag(file);
        if (fragment.isSelectMode()) {
            checkBox.setVisibility(View.VISIBLE);

            // The listener is detached before setChecked so that restoring a reused checkbox's
            // state does not fire onCheckedChanged, which would add or remove the entry and queue
            // another item change during the bind.
            checkBox.setOnCheckedChangeListener(null);
            boolean selected = isAlreadySelected(file);
            checkBox.setChecked(selected);

            checkBox.setOnCheckedChangeListener(this);
        } else {
            // Outside select mode the listener stays off, so the hidden checkbox cannot change the
            // selection.
            checkBox.setVisibility(View.GONE);
            checkBox.setOnCheckedChangeListener(null);
        }

        // onClick and onLongClick read the checkbox back from the root through this key to toggle
        // it in select mode.
        holder.getRoot().setTag(R.id.select, checkBox);

        // a payload only refreshes the selection state
        if (!payloads.isEmpty()) return;

        // Both badges are hidden first because holders are reused; only the folder branch turns
        // them back on, so a file cell never keeps a badge from a folder it showed before.
        holder.findView(R.id.top_tag).setVisibility(View.GONE);
        holder.findView(R.id.app_tag).setVisibility(View.GONE);
        // The type checks run in order and the first match wins; thumbnail loads use a type
        // placeholder, a crop and 4 dp rounded corners, and every other type gets a fixed icon.
        if (!file.isDirectory2()) {
            // One cross-fade factory serves every load in this bind, fading from the placeholder
            // to the loaded image.
            DrawableCrossFadeFactory options = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
            if (StorageFiles.isVideo(file.getAbsolutePath())) {
                // RESOURCE disk caching stores the decoded, transformed thumbnail, so a later bind
                // of the same path can reuse it instead of decoding the video again.
                Glide.with(fragment)
                        .load(new VideoThumbnailModel(file.getAbsolutePath()))
                        .placeholder(R.drawable.video_def)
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
                // APK icons use FitCenter instead of CenterCrop, so the whole icon fits inside the
                // cover rather than being cropped to fill it.
                Glide.with(fragment)
                        .load(new ApkIconModel(file.getAbsolutePath()))
                        .placeholder(R.drawable.apk_def)
                        .transform(new FitCenter(),
                                new RoundedCorners(DisplayUtils.dpToPx(fragment.getActivity(), 4.0F)))
                        .transition(DrawableTransitionOptions.withCrossFade(options))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
            } else {
                holder.findImageView(R.id.cover).setImageResource(R.drawable.type_unknown);
            }
        } else {
            holder.findImageView(R.id.cover).setImageResource(R.drawable.ic_icon_folder);
            // Pinned folders get the top tag badge back after the reset above.
            if (PinToTopDao.getInstance().isPinned(file.getAbsolutePath())) {
                holder.findView(R.id.top_tag).setVisibility(View.VISIBLE);
            }
            // A return of -1 means there is no fixed icon for the path; any other value is a
            // drawable resource shown directly.
            int iconRes = getIconForPath(file.getAbsolutePath());
            if (iconRes != -1) {
                // Clearing cancels any Glide load still aimed at this badge from an earlier bind
                // of the holder; that load could otherwise finish later and replace the fixed
                // icon.
                Glide.with(fragment).clear(holder.findImageView(R.id.app_tag));
                holder.findView(R.id.app_tag).setVisibility(View.VISIBLE);
                holder.findImageView(R.id.app_tag).setImageResource(iconRes);
            } else {
                // Without a fixed icon, a non-empty root folder name loads the badge as an APK
                // icon model. If that fails, it falls back to folderName + ".png" in the app cache
                // directory, drawn in grayscale. An empty name leaves the badge hidden.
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
        }
        TextView name = holder.findTextView(R.id.name);
        name.setText(file.getName());
        // The start margin is reset to 0 on every full bind so a reused holder does not keep a
        // favorite's offset; e.g. a favorite cell gets 14 dp, and the next non-favorite bound into
        // it gets 0.
        final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.findView(R.id.name).getLayoutParams();
        params.setMarginStart(0);
        // A cached favorite time above 0 marks a favorite; the 0 argument is the value used for
        // paths with no record.
        if (FavoriteDb.getInstance().getCachedFavoriteTime(file.getAbsolutePath(), 0) > 0) {
            holder.findView(R.id.favorite_img).setVisibility(View.VISIBLE);
            params.setMarginStart(DisplayUtils.dpToPx(MyApplication.getInstance(), 14.0F));
        } else {
            holder.findView(R.id.favorite_img).setVisibility(View.GONE);
        }
        name.setLayoutParams(params);

        // The entry goes under the default tag for the click handlers, and the adapter position
        // goes under the R.id.name key, which onLongClick hands to updateSelectionCount2.
        holder.getRoot().setTag(file);
        holder.getRoot().setTag(R.id.name, position);
        holder.getRoot().setOnLongClickListener(this);
        holder.getRoot().setOnClickListener(this);
    }

    /**
     * Passing an empty payload list makes bindGridItem run every step.
     */
    public void bindGridItem(CleanerViewHolder holder, int position) {
        this.bindGridItem(holder, position, new ArrayList<>());
    }

    /**
     * Glide.with needs an attached fragment, so once the fragment is no longer added this returns
     * before clearing the cover and also skips the base recycle step.
     */
    public void recycleHolder(@NonNull CleanerViewHolder holder) {
        if (!fragment.isAdded()) return;
        ImageView cover = holder.findImageView(R.id.cover);
        if (cover != null) {
            Glide.with(fragment).clear(cover);
        }
        // This calls the base onViewRecycled, not this class's override, which would route back
        // into this method.
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(@NonNull CleanerViewHolder holder, int position) {
        this.bindGridItem(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull CleanerViewHolder holder, int position, @NonNull List<Object> payloads) {
        this.bindGridItem(holder, position, payloads);
    }

    @Override
    public CleanerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return this.createGridHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(@NonNull CleanerViewHolder holder) {
        this.recycleHolder(holder);
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Only the root view carries a FileEntry2 tag. Other views that route clicks here are
        // ignored.
        if (!(tag instanceof FileEntry2)) return;
        // In select mode a tap toggles the checkbox, and that toggle runs onCheckedChanged to edit
        // the selection.
        if (fragment.isSelectMode()) {
            CheckBox selector = (CheckBox) v.getTag(R.id.select);
            selector.toggle();
        } else {
            FileEntry2 file = (FileEntry2) tag;
            // Folders navigate by absolute path; files open through openItem unless the request
            // code is 3.
            if(file.isDirectory2()){
                if (fragment != null && fragment.isAdded()) {
                    fragment.navigateToPath(file.getAbsolutePath());
                }
            } else {
                // files are not opened in request mode 3
                if (fragment.getRequestCode() == 3) return;
                this.openItem(file);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // While the activity is selecting, the long press is consumed with no other effect.
        if (fragment.isSelectingInActivity()) return true;

        Object tag = v.getTag();
        if (tag instanceof FileEntry2) {
            // Outside select mode a long press starts selection with this entry and logs a file or
            // folder event; in select mode it toggles the checkbox as a tap would.
            if (!fragment.isSelectMode()) {
                fragment.beginSelection((FileEntry2) tag);
                Analytics.logEvent(((FileEntry2) tag).isFile()? "StorageFileManage":"StorageFolderManage", "Longpress");
            } else {

                Object checkBox = v.getTag(R.id.select);
                if (checkBox instanceof CheckBox) {
                    ((CheckBox) checkBox).toggle();
                }
            }
        }
        // The position stored during bind is passed to updateSelectionCount2 after either branch.
        if (v.getTag(R.id.name) instanceof Integer) {
            fragment.updateSelectionCount2(Integer.parseInt(v.getTag(R.id.name).toString()));
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The entry tag set in bind identifies which file changed.
        FileEntry2 file = (FileEntry2) buttonView.getTag();
        if (isChecked) {
            // Checking appends the entry to the fragment's list; unchecking removes the first
            // entry with the same path.
            fragment.getItems().add(file);
        } else {
            this.deselectItem(file);
        }
        // Payload 101 makes the rebind stop after the checkbox step, so the cover is not reloaded;
        // the activity is then notified and the count is updated, e.g. checking a third file
        // reports 3.
        this.notifyItemChanged(this.getData().indexOf(file), Integer.valueOf(101));
        fragment.notifySelectionToActivity();
        fragment.updateSelectionCount(fragment.getItems().size());
    }

    /**
     * Matches by absolute path rather than by instance, so an entry from a fresh listing still
     * removes the selected copy; only the first match is removed.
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
