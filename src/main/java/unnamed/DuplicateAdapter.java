/*
 * Lists duplicate files for DuplicateActivity, mixing file rows with plain colored spacer rows,
 * and tracks which files the user has checked. Each DuplicateItem's enabled flag sets the row
 * type: enabled items become file rows with a checkbox, name, parent path, size and thumbnail, and
 * disabled items become spacers. Checked items are kept in the inherited items collection, while
 * the rows themselves come from getData. A checkbox change edits that collection, rebinds only the
 * row's checkbox through a payload and asks the activity to refresh its clean button. Tapping a
 * file row opens the file with a handler chosen from its type.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.FileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.DuplicateActivity;
import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.DuplicateItem;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.FileOpener;
import filemanger.manager.iostudio.manager.utils.FileOpener2;
import filemanger.manager.iostudio.manager.utils.FileIntents;
import filemanger.manager.iostudio.manager.utils.RateUtils;
import filemanger.manager.iostudio.manager.utils.SettingsUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;
import filemanger.manager.iostudio.manager.utils.glide.audio.AudioCoverKey;
import filemanger.manager.iostudio.manager.view.UnzipController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DuplicateAdapter extends BaseCleanerAdapter<DuplicateItem> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The activity serves as the Glide lifecycle owner, as the host for opening files and starting
     * viewers, and as the receiver of clean-button refreshes.
     */
    private final DuplicateActivity activity;
    private final int spacing;
    private final int backgroundColor;

    /**
     * Spacing and background color are resolved once here and reused for every spacer row; spacing
     * is 10 dp converted to pixels.
     */
    public DuplicateAdapter(DuplicateActivity duplicateActivity) {
        this.activity = duplicateActivity;
        this.spacing = DisplayUtils.dpToPx((Context) MyApplication.getInstance(), 10.0f);
        this.backgroundColor = ThemeUtils.getThemeColorOrDefault(R.attr.color_home_background);
    }

    /**
     * Left empty on purpose, because RecyclerView binds through the payload overload below, which
     * does all the work.
     */
    @Override
    public void onBindViewHolder(CleanerViewHolder holder, int position) {
        bindPlaceholder(holder, position);
    }

    /**
     * Receives every bind, with an empty payload list for full binds and a non-empty one for
     * partial refreshes such as the one onCheckedChanged requests.
     */
    @Override
    public void onBindViewHolder(CleanerViewHolder holder, int position, List payloads) {
        bindItemWithPayloads(holder, position, payloads);
    }

    @Override
    public CleanerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(CleanerViewHolder holder) {
        recycleItem(holder);
    }

    /**
     * The view types match getItemViewType: 0 inflates the file-row layout, and any other value
     * builds a plain View in code.
     */
    public CleanerViewHolder createHolder(ViewGroup parent, int type) {
        CleanerViewHolder cleanerViewHolder = null;
        if (type == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_duplicate, parent, false);
            cleanerViewHolder = new CleanerViewHolder(view);
        } else {
            // Colored spacer row between duplicate groups
            View gapItem = new View((Context) this.activity);
            gapItem.setBackgroundColor(this.backgroundColor);
            // The gap spans the full width and is 10 dp tall.
            gapItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.spacing));
            cleanerViewHolder = new CleanerViewHolder(gapItem);
        }
        return cleanerViewHolder;
    }

    public void bindItemWithPayloads(CleanerViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        // Spacer rows get no binding beyond the base class call.
        if (getItemViewType(position) == 0) {
            DuplicateItem item = getItem(position);
            // The checkbox is rebound on every pass, full or partial, with its listener detached
            // so that restoring a recycled row's checked state does not fire onCheckedChanged and
            // add or remove items.
            CheckBox checkBox = (CheckBox) holder.findView(com.obrobex.rate.R.id.checkbox);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setTag(item);
            checkBox.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) null);
            checkBox.setChecked(isChecked(item));
            checkBox.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) this);
            // A partial refresh stops here and keeps the text, thumbnail and click handling from
            // the last full bind, so toggling a box does not reload the thumbnail.
            if (payloads.size() > 0) {
                return;
            }
            // The date view shows the item's formatted size, and the file_size view shows the
            // parent folder path.
            TextView date = holder.findTextView(R.id.date);
            date.setText((CharSequence) StorageFiles.formatSize(item.getSize()));
            TextView fileSize = holder.findTextView(R.id.file_size);
            JavaFileEntry javaFileEntry1 = item.getFile();
            fileSize.setText((CharSequence) (javaFileEntry1 != null ? javaFileEntry1.getParentPath() : null));
            TextView name = holder.findTextView(R.id.item_name);
            JavaFileEntry javaFileEntry2 = item.getFile();
            name.setText((CharSequence) (javaFileEntry2 != null ? javaFileEntry2.getName() : null));
            JavaFileEntry javaFileEntry3 = item.getFile();
            String absolutePath;
            // A missing file or missing path becomes an empty string, so loadThumbnail always
            // receives a non-null path.
            if (javaFileEntry3 == null || (absolutePath = javaFileEntry3.getPath()) == null) {
                absolutePath = "";
            }
            ImageView cover = holder.findImageView(R.id.cover);
            loadThumbnail(absolutePath, cover);
            View view = holder.getRoot();
            // The root's tag carries the item so onClick can find its file.
            view.setTag(item);
            holder.getRoot().setOnClickListener(this);
        }
    }

    public void recycleItem(CleanerViewHolder holder) {
        // Glide rejects requests against a destroyed activity, so nothing is cleared once the
        // activity is finishing or destroyed; in that case the base recycle step is skipped as
        // well.
        if (this.activity.isDestroyed() || this.activity.isFinishing()) {
            return;
        }
        ImageView cover = holder.findImageView(R.id.cover);
        // Clearing cancels any pending load into the cover, so a reused view does not receive an
        // old thumbnail; the null check skips holders where no cover view is found.
        if (cover != null) {
            Glide.with((FragmentActivity) this.activity).clear((View) cover);
        }
        super.onViewRecycled(holder);
    }


    /**
     * Checked state is membership in the inherited items collection, which onCheckedChanged adds
     * to and removes from; membership relies on DuplicateItem equality.
     */
    private final boolean isChecked(DuplicateItem item) {
        return this.items.contains(item);
    }

    @Override
    public int getItemViewType(int position) {
        // Disabled items map to type 1, the spacer row, and enabled items map to type 0, a file
        // row.
        DuplicateItem item = getItem(position);
        return !item.isEnabled() ? 1 : 0;
    }

    @Override
    public void onClick(View view) {
        // Only file rows carry a DuplicateItem tag, so clicks on anything else, or on an item
        // without a file, are ignored.
        Object tag = view != null ? view.getTag() : null;
        if (!(tag instanceof DuplicateItem)) {
            return;
        }
        JavaFileEntry fileEntry2 = ((DuplicateItem) tag).getFile();
        if (fileEntry2 == null) {
            return;
        }
        FileEntry2 it = fileEntry2;
        openFile(it);
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        Object tag = view != null ? view.getTag() : null;
        if (tag == null || !(tag instanceof DuplicateItem)) {
            return;
        }
        // Checking adds the item to the checked collection, and unchecking removes the matching
        // item by equality.
        if (isChecked) {
            this.items.add((DuplicateItem) tag);
        } else {
            this.items.remove(tag);
        }
        // The position is looked up in getData, the row list, and the true payload makes the
        // rebind partial so only the checkbox is refreshed.
        notifyItemChanged(getData().indexOf(tag), true);
        activity.updateCleanButton(false);
    }

    private final void loadThumbnail(String path, ImageView icon) {
        // Every Glide-loaded type cross-fades in and is rounded to a 4 dp corner radius; RESOURCE
        // disk caching stores the decoded, transformed result rather than the source data.
        DrawableCrossFadeFactory options = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
        int roundRadius = DisplayUtils.dpToPx((Context) MyApplication.getInstance(), 4.0f);
        // Types are tested in order and the first match wins; video, audio, image and APK previews
        // load asynchronously, while the remaining types get a fixed icon at once.
        if (StorageFiles.isVideo(path)) {
            // Only the video request sets an error drawable, so the other loaded types keep
            // showing their placeholder if loading fails.
            Glide.with((FragmentActivity) this.activity)
                    .load(new VideoThumbnailModel(path)).placeholder(R.drawable.video_def).error(R.drawable.video_def)
                    .transform(new CenterCrop(), new RoundedCorners(roundRadius))
                    .transition(DrawableTransitionOptions.withCrossFade(options)).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(icon);
        } else if (StorageFiles.isAudio(path)) {
            Glide.with((FragmentActivity) this.activity)
                    .load(new AudioCoverKey(path)).placeholder(R.drawable.audio_def)
                    .transform(new CenterCrop(), new RoundedCorners(roundRadius))
                    .transition(DrawableTransitionOptions.withCrossFade(options)).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(icon);
        } else if (StorageFiles.isImage(path)) {
            Glide.with((FragmentActivity) this.activity)
                    .load(path).placeholder(R.drawable.img_def)
                    .transform(new CenterCrop(), new RoundedCorners(roundRadius))
                    .transition(DrawableTransitionOptions.withCrossFade(options)).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(icon);
        } else if (StorageFiles.isArchive(path)) {
            icon.setImageResource(R.mipmap.type_zip);
        } else if (StorageFiles.isApk(path)) {
            // APK icons use FitCenter instead of CenterCrop, so the whole icon stays visible
            // rather than being cropped to fill the view.
            Glide.with((FragmentActivity) this.activity)
                    .load(new ApkIconModel(path)).placeholder(R.drawable.apk_def)
                    .transform(new FitCenter(), new RoundedCorners(roundRadius))
                    .transition(DrawableTransitionOptions.withCrossFade(options)).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(icon);
        } else if (StorageFiles.isPdf(path)) {
            icon.setImageResource(R.mipmap.type_pdf);
        } else if (StorageFiles.isPresentation(path)) {
            icon.setImageResource(R.mipmap.type_pptx);
        } else if (StorageFiles.isSpreadsheet(path)) {
            icon.setImageResource(R.mipmap.type_xls);
        } else if (StorageFiles.isDoc(path)) {
            icon.setImageResource(R.mipmap.type_doc);
        } else if (StorageFiles.isTxt(path)) {
            icon.setImageResource(R.mipmap.type_txt);
        } else {
            icon.setImageResource(R.drawable.type_unknown);
        }
    }

    private final void openFile(FileEntry2 fileEntry2) {
        // APKs go to the installer; video, audio and images open in single-item lists; archives
        // depend on compression and settings; anything else opens with no MIME type.
        if (StorageFiles.isApk(fileEntry2.getPath())) {
            activity.getActivityHelper().installApk(fileEntry2.getPath());
        } else if (StorageFiles.isVideo(fileEntry2.getPath())) {
            ArrayList arrayList = new ArrayList();
            arrayList.add(fileEntry2);
            // The player receives a one-element list and starts at index 0.
            FileOpener2.openFileAt((List<FileEntry2>) arrayList, 0, (Activity) this.activity);
        } else if (StorageFiles.isAudio(fileEntry2.getPath())) {
            // Audio opens as a one-track list whose current track is the same wrapped FileEntry.
            FileEntry e = new FileEntry(fileEntry2);
            ArrayList tracks = new ArrayList();
            tracks.add(e);
            FileOpener.openAudioList((List<FileEntry>) tracks, e, (Activity) this.activity);
        } else if (StorageFiles.isImage(fileEntry2.getPath())) {
            // TempFileStore is cleared and refilled with this image alone before the viewer opens
            // at index 0.
            TempFileStore.clearItems();
            ArrayList images = new ArrayList();
            images.add(new FileEntry(fileEntry2));
            TempFileStore.addItems((List<FileEntry>) images);
            FileOpener2.openImage(fileEntry2, (Activity) this.activity, 0);
        } else if (StorageFiles.isArchive(fileEntry2.getPath())) {
            // Archives open externally when they are not compressed or when getUseZip is off; the
            // last argument is true only for uncompressed archives.
            if (!StorageFiles.isCompressed(fileEntry2.getPath()) || !SettingsUtils.getUseZip()) {
                FileOpener2.openFile(fileEntry2, StorageFiles.getMimeType(fileEntry2.getPath()), (Activity) this.activity, !StorageFiles.isCompressed(fileEntry2.getPath()));
            } else {
                String path = fileEntry2.getPath();
                // The comparison uses a plain path prefix, so any file whose path starts with the
                // recycle bin directory takes the direct-open branch.
                File recycleBin = StorageFiles.getRecycleBinDirectory();
                String recycleBinPath = recycleBin.getAbsolutePath();
                // Archives inside the recycle bin are opened directly instead of being extracted
                if (path.startsWith(recycleBinPath)) {
                    FileOpener2.openFile(fileEntry2, (String) null, (Activity) this.activity);
                } else {
                    // If the activity supplies no controller, nothing is opened, but the launch
                    // below is still counted.
                    UnzipController storageDialog = this.activity.getStoragePermissionDialog();
                    if (storageDialog != null) {
                        openInViewer(storageDialog, fileEntry2);
                    }
                }
            }
        } else {
            FileOpener2.openFile(fileEntry2, (String) null, (Activity) this.activity);
        }
        // Runs after every branch, including the case where nothing could be opened.
        RateUtils.countLaunch();
    }

    /**
     * Points the controller's output path at the archive itself, logs the file extension, then
     * starts SortedActivity with the extras type 13, code 4 and a one-element list holding the
     * archive path.
     */
    private final void openInViewer(UnzipController unzipController, FileEntry2 file) {
        unzipController.setOutputPath(file.getPath());
        Analytics.logEvent("OpenFileFormat", FileUtils.getFileExtension(file.getPath()));
        ArrayList<String> list = new ArrayList<>();
        list.add(file.getPath());
        this.activity.startActivity(FileIntents.createAppIntent((Context) this.activity, SortedActivity.class)
                .putExtra("type", 13)
                .putExtra("code", 4).putStringArrayListExtra("list", list));
    }


    // Rows are bound in bindItemWithPayloads.
    public void bindPlaceholder(CleanerViewHolder holder, int position) {
    }
}
