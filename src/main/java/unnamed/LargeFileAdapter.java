/*
 * Shows a list of FileEntry2 files as rows with name, absolute path and formatted size, picking a
 * cover by file kind: Glide loads for video, audio, image and APK files, fixed icons for archives
 * and document types, and an unknown icon otherwise. Selection lives in the host fragment; each
 * row's checkbox carries its file as tag, and its changes update the host's lists and report the
 * count. In selection mode taps on the row or its check zone toggle the checkbox; otherwise a row
 * tap opens the file by kind, and a long press enters selection mode.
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

import com.blankj.utilcode.util.FileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.FileOpener;
import filemanger.manager.iostudio.manager.utils.FileOpener2;
import filemanger.manager.iostudio.manager.utils.FileIntents;
import filemanger.manager.iostudio.manager.utils.RateUtils;
import filemanger.manager.iostudio.manager.utils.SettingsUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.utils.glide.audio.AudioCoverKey;
import filemanger.manager.iostudio.manager.view.UnzipController;

import java.util.ArrayList;
import java.util.List;

public class LargeFileAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Files in display order; bindItem tags each row with its position in this list.
     */
    private List<FileEntry2> items;
    /**
     * Fragment holding the selection lists and mode; it also supplies the Glide lifecycle, the
     * activity and the APK install helper.
     */
    private LargeFileFragment selectionHost;

    public LargeFileAdapter(LargeFileFragment f) {
        selectionHost = f;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType plays no part.
        return createItemHolder(parent, viewType);
    }

    public void setItems(List<FileEntry2> items) {
        this.items = items;
    }

    public List<FileEntry2> getItems() {
        return items;
    }

    @NonNull
    public CleanerViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
        return new CleanerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false));
    }

    /**
     * Selected if the host's getItems list holds an equal object or any file with the same
     * absolute path, so a separate instance of the same file still shows as checked.
     */
    protected boolean isItemSelected(FileEntry2 file) {
        List<FileEntry2> items = selectionHost.getItems();
        if (items.contains(file)) return true;
        for (FileEntry2 f : items) {
            if (TextUtils.equals(f.getAbsolutePath(), file.getAbsolutePath())) return true;
        }
        return false;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // This cast holds because createItemHolder is the only holder factory.
        CleanerViewHolder holder2 = (CleanerViewHolder) holder;
        bindItem(holder2, position);
    }

    public void bindItem(@NonNull CleanerViewHolder holder, int position) {
        // Stored under the item_name key for onLongClick to pass to selectPosition; the plain tag
        // is set to the file further down.
        holder.getRoot().setTag(R.id.item_name, position);
        FileEntry2 file = items.get(position);
        // Name, absolute path and formatted size go into the item_name, file_size and date views
        // respectively.
        holder.findTextView(R.id.item_name).setText(file.getName());
        holder.findTextView(R.id.file_size).setText(file.getAbsolutePath());
        holder.findTextView(R.id.date).setText(StorageFiles.formatSize(file.getLength()));
        View quickOperation = holder.findView(R.id.quick_opera_icon);
        // Hidden on every bind because rows are recycled; only the compressed-archive branch shows
        // it again.
        quickOperation.setVisibility(View.GONE);
        DrawableCrossFadeFactory options = new DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build();
        // Cancelling any Glide load still pending on this cover keeps an earlier file's request
        // from finishing into the recycled row, including rows that then get a fixed icon.
        Glide.with(selectionHost).clear(holder.findImageView(R.id.cover));
        // Kinds are tested in order and the first match decides the cover.
        if (StorageFiles.isVideo(file.getAbsolutePath())) {
            // Videos load through VideoThumbnailModel with the video placeholder, center-cropped
            // and rounded by 4 dp.
            Glide.with(selectionHost)
                    .load(new VideoThumbnailModel(file.getPath()))
                    .placeholder(R.drawable.video_def)
                    .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(selectionHost.getActivity(), 4.0F)))
                    .transition(DrawableTransitionOptions.withCrossFade(options))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(holder.findImageView(R.id.cover));
        } else if (StorageFiles.isAudio(file.getAbsolutePath())) {
            // Audio covers load through AudioCoverKey keyed by the absolute path, with the audio
            // placeholder.
            Glide.with(selectionHost)
                    .load(new AudioCoverKey(file.getAbsolutePath()))
                    .placeholder(R.drawable.audio_def)
                    .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(selectionHost.getActivity(), 4.0F)))
                    .transition(DrawableTransitionOptions.withCrossFade(options))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(holder.findImageView(R.id.cover));
        } else if (StorageFiles.isImage(file.getAbsolutePath())) {
            Glide.with(selectionHost)
                    .load(file.getPath())
                    .placeholder(R.drawable.img_def)
                    .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(selectionHost.getActivity(), 4.0F)))
                    .transition(DrawableTransitionOptions.withCrossFade(options))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(holder.findImageView(R.id.cover));
        } else if (StorageFiles.isArchive(file.getAbsolutePath())) {
            // Archives get a fixed zip icon; compressed ones also get the unzip quick icon, shown
            // only outside selection mode.
            holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_zip);
            if (StorageFiles.isCompressed(file.getAbsolutePath())) {
                holder.findImageView(R.id.quick_opera_icon).setImageResource(R.drawable.ic_unzip);
                if (!selectionHost.isInSelectMode()) holder.findView(R.id.quick_opera_icon).setVisibility(View.VISIBLE);
            }
        } else if (StorageFiles.isApk(file.getAbsolutePath())) {
            // APK icons use FitCenter instead of CenterCrop so the whole icon stays visible before
            // rounding.
            Glide.with(selectionHost)
                    .load(new ApkIconModel(file.getAbsolutePath()))
                    .placeholder(R.drawable.apk_def)
                    .transform(new FitCenter(), new RoundedCorners(DisplayUtils.dpToPx(selectionHost.getActivity(), 4.0F)))
                    .transition(DrawableTransitionOptions.withCrossFade(options))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(holder.findImageView(R.id.cover));
        } else if (StorageFiles.isPdf(file.getAbsolutePath())) {
            // The remaining kinds get fixed icons in the order PDF, presentation, spreadsheet,
            // doc, plain text.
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
        CheckBox mCheckBox = (CheckBox) holder.findView(com.obrobex.rate.R.id.checkbox);
        mCheckBox.setTag(file);
        // The listener is detached during setChecked so restoring a recycled row's state does not
        // reach onCheckedChanged and alter the host's selection.
        mCheckBox.setOnCheckedChangeListener(null);
        mCheckBox.setChecked(isItemSelected(file));
        mCheckBox.setOnCheckedChangeListener(this);
        // The checkbox shows only in selection mode and the check hint only outside it.
        mCheckBox.setVisibility(selectionHost.isInSelectMode() ? View.VISIBLE : View.GONE);

        holder.findView(R.id.check_hint).setVisibility(selectionHost.isInSelectMode() ? View.GONE : View.VISIBLE);
        View checkZone = holder.findView(R.id.check_zone);
        // The check zone's plain tag is the checkbox itself, so onClick toggles it directly in
        // either mode.
        checkZone.setTag(mCheckBox);
        checkZone.setOnClickListener(this);
        // The root's plain tag is the file and its checkbox sits under the checkbox key; onClick
        // tells root from check zone by the plain tag's type.
        holder.getRoot().setTag(file);
        holder.getRoot().setTag(com.obrobex.rate.R.id.checkbox, mCheckBox);
        holder.getRoot().setOnClickListener(this);
        holder.getRoot().setOnLongClickListener(this);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking a box outside selection mode first has the host enter it, with null instead of
        // a file.
        if (isChecked && !selectionHost.isInSelectMode()) {
            selectionHost.selectItem(null);
        }
        FileEntry2 entry = (FileEntry2) buttonView.getTag();
        if (isChecked) {
            selectionHost.getItems2().add(entry);
        } else {
            removeFromSelection(entry);
        }
        // Rebinds just this row, then reports the size of getItems2 as the new count.
        notifyItemChanged(items.indexOf(entry));
        selectionHost.updateSelectionCount(selectionHost.getItems2().size());
    }

    /**
     * Removes the first file in the host's getItems list with the same absolute path; nothing
     * changes if none matches.
     */
    private void removeFromSelection(FileEntry2 entry) {
        List<FileEntry2> selected = selectionHost.getItems();
        for (int index = 0; index < selected.size(); index++) {
            if (TextUtils.equals(selected.get(index).getAbsolutePath(), entry.getAbsolutePath())) {
                selected.remove(index);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A CheckBox tag means the check zone was tapped; a FileEntry2 tag means the row root.
        Object tag = v.getTag();
        if (tag instanceof CheckBox) {
            ((CheckBox) tag).toggle();
        } else {
            if (tag instanceof FileEntry2) {
                if (selectionHost.isInSelectMode()) {
                    ((CheckBox) v.getTag(com.obrobex.rate.R.id.checkbox)).toggle();
                } else {
                    openItem((FileEntry2) v.getTag());
                }
            }
        }
    }

    /**
     * Picks an opener by kind in order: APK install, video, audio, image, compressed archive when
     * the zip setting is on, otherwise a generic open with the file's MIME type; every branch then
     * counts a launch.
     */
    private void openItem(FileEntry2 file) {
        if (StorageFiles.isApk(file.getAbsolutePath())) {
            selectionHost.getHelper().installApk(file.getAbsolutePath());
        } else if (StorageFiles.isVideo(file.getAbsolutePath())) {
            // Videos open as a one-element list at index 0.
            ArrayList<FileEntry2> list = new ArrayList<>();
            list.add(file);
            FileOpener2.openFileAt(list, 0, selectionHost.getActivity());
        } else if (StorageFiles.isAudio(file.getAbsolutePath())) {
            FileOpener.openAudioList(null, new FileEntry(file), selectionHost.getActivity());
        } else if (StorageFiles.isImage(file.getAbsolutePath())) {
            // The image is wrapped as a FileEntry, added to TempFileStore and opened at index 0 of
            // it.
            ArrayList<FileEntry> list = new ArrayList<>();
            list.add(new FileEntry(file));
            TempFileStore.addItems(list);
            FileOpener2.openImage(file, selectionHost.getActivity(), 0);
        } else if (StorageFiles.isCompressed(file.getAbsolutePath()) && SettingsUtils.getUseZip()) {
            // Compressed files take this branch only when SettingsUtils.getUseZip is on; otherwise
            // they reach the generic open.
            openInExternalApp(file);
        } else if (StorageFiles.isApk(file.getAbsolutePath())) {
            selectionHost.getHelper().installApk(file.getAbsolutePath());
        } else {
            FileOpener2.openFile(file, StorageFiles.getMimeType(file.getAbsolutePath()), selectionHost.getActivity());
        }
        RateUtils.countLaunch();
    }

    /**
     * Needs the unzip controller of a hosting SortedActivity; under any other activity, or with a
     * null controller, it returns without acting.
     */
    public void openInExternalApp(FileEntry2 file) {
        UnzipController helper;
        if (selectionHost.getActivity() instanceof SortedActivity) {
            helper = ((SortedActivity) selectionHost.getActivity()).getUnzipController();
        } else {
            helper = null;
        }
        if (helper == null) return;
        // The controller's output path is set to the archive's own path before SortedActivity is
        // started with that path as a one-element list extra.
        helper.setOutputPath(file.getAbsolutePath());
        // The file's extension is logged as the event value.
        Analytics.logEvent("OpenFileFormat", FileUtils.getFileExtension(file.getAbsolutePath()));
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getAbsolutePath());
        selectionHost.startActivity(FileIntents.createAppIntent(selectionHost.getContext(), SortedActivity.class)
                .putExtra("type", 13)
                .putExtra("code", 4)
                .putStringArrayListExtra("list", paths)
        );
    }

    @Override
    public boolean onLongClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof FileEntry2) {
            // Outside selection mode a long press enters it with this file; inside, it toggles the
            // row's checkbox.
            if (!selectionHost.isInSelectMode()) {
                selectionHost.selectItem((FileEntry2) tag);
            } else {
                Object cb = v.getTag(com.obrobex.rate.R.id.checkbox);
                if (cb instanceof CheckBox) {
                    ((CheckBox) cb).toggle();
                }
            }
        }
        // The stored position is forwarded in either mode, and returning true keeps a click from
        // following.
        Object positionObj = v.getTag(R.id.item_name);
        if (positionObj instanceof Integer) {
            int position = Integer.parseInt(positionObj.toString());
            selectionHost.selectPosition(position);
        }
        return true;
    }
}
