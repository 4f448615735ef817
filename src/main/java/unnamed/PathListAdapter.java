/*
 * Lists file and folder paths for a HiddenListFragment, drawing each row from a JavaFileEntry
 * built from the path at bind time. Selection state lives in the host, which owns the selected
 * paths and the select-mode flag, and this adapter reads and updates them from its click,
 * long-click and checkbox handlers. Checkbox changes refresh their row with a payload, so bindItem
 * updates only the selection widgets, while full binds also set the name, the path and an icon or
 * Glide thumbnail chosen by file type. Tapping a row outside select mode opens a folder in
 * FileExploreActivity or a file through a handler chosen by its type.
 */
package unnamed;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.FileExploreActivity;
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

import java.util.ArrayList;
import java.util.List;

public class PathListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

    private HiddenListFragment host;
    /**
     * Null until setPaths is called, and getItemCount reports 0 meanwhile. Each entry serves both
     * as the row's tag and as the value stored in the host's selected paths.
     */
    private List<String> paths;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((CleanerViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        // Reached through notifyItemChanged with a payload, as onCheckedChanged does; a non-empty
        // payload list makes bindItem stop after the selection widgets.
        bindItem((CleanerViewHolder) holder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setPaths(ArrayList<String> stringArrayListExtra) {
        this.paths = stringArrayListExtra;
    }

    public List<String> getPaths() {
        return paths;
    }

    public PathListAdapter(HiddenListFragment host) {
        this.host = host;
    }

    public CleanerViewHolder createHolder(ViewGroup parent, int viewType) {
        return new CleanerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false));
    }

    public void bindItem(@NonNull CleanerViewHolder holder, int position) {
        // An empty payload list means a full bind.
        bindItem(holder, position, new ArrayList<Object>());
    }

    protected boolean isSelected(String path) {
        return host.getSelectedPaths().contains(path);
    }

    public void bindItem( CleanerViewHolder holder, int position, @NonNull List<Object> payloads) {
        holder.getRoot().setTag(R.id.name, position);
        String path = paths.get(position);
        FileEntry2 item = new JavaFileEntry(path);
        CheckBox checkBox = (CheckBox) holder.findView(com.obrobex.rate.R.id.checkbox);
        checkBox.setVisibility(host.isSelectMode() ? View.VISIBLE : View.GONE);
        checkBox.setTag(path);
        // Detached while the checked state is restored, so binding does not add or remove the path
        // through onCheckedChanged.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isSelected(path));
        checkBox.setOnCheckedChangeListener(this);
        holder.findView(R.id.check_hint).setVisibility(host.isSelectMode() ? View.GONE : View.VISIBLE);
        View view = holder.findView(R.id.check_zone);
        view.setTag(checkBox);
        view.setOnClickListener(this);
        // The root keeps its checkbox so row taps and long presses in select mode can toggle it.
        holder.getRoot().setTag(com.obrobex.rate.R.id.checkbox, checkBox);
        // Payload updates only refresh the selection state
        if (!payloads.isEmpty()) return;
        holder.findTextView(R.id.item_name).setText(item.getName());
        holder.findTextView(R.id.date).setVisibility(View.GONE);
        // The file_size field shows the full path; for a missing file it is replaced below with
        // the not-found text.
        holder.findTextView(R.id.file_size).setText(path);
        // Cancels any Glide load still pending for this recycled row, so an older thumbnail cannot
        // replace the icon set below.
        Glide.with(host).clear(holder.findImageView(R.id.cover));
        holder.findView(R.id.quick_opera_icon).setVisibility(View.GONE);
        // Checks run in order and the first match wins: missing file, then folder, then each file
        // type, so a path that fits two types gets the earlier one's icon.
        if (!item.exists()) {
            holder.findTextView(R.id.file_size).setText(R.string.no_file_found);
            holder.findImageView(R.id.cover).setImageResource(R.drawable.type_unknown);
        } else if (item.isDirectory2()) {
            holder.findImageView(R.id.cover).setImageResource(R.drawable.ic_icon_folder);
        } else {
            // One cross-fade factory with cross-fade enabled is shared by every Glide branch
            // below.
            DrawableCrossFadeFactory bitmapTransform = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
            if (StorageFiles.isVideo(item.getAbsolutePath())) {
                // Videos load a VideoThumbnailModel rather than the bare path, cropped to the
                // centre with 4 dp rounded corners converted to pixels for the host's activity.
                Glide.with(host)
                        .load(new VideoThumbnailModel(item.getAbsolutePath()))
                        .placeholder(R.drawable.video_def)
                        .error(R.drawable.video_def)
                        .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(host.getActivity(), 4f)))
                        .transition(DrawableTransitionOptions.withCrossFade(bitmapTransform))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isAudio(item.getAbsolutePath())) {
                Glide.with(host)
                        .load(new AudioCoverKey(item.getAbsolutePath()))
                        .placeholder(R.drawable.audio_def)
                        .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(host.getActivity(), 4f)))
                        .transition(DrawableTransitionOptions.withCrossFade(bitmapTransform))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(holder.findImageView(R.id.cover));

            } else if (StorageFiles.isImage(item.getAbsolutePath())) {
                Glide.with(host)
                        .load(item.getAbsolutePath())
                        .placeholder(R.drawable.img_def)
                        .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(host.getActivity(), 4f)))
                        .transition(DrawableTransitionOptions.withCrossFade(bitmapTransform))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isArchive(item.getAbsolutePath())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_zip);
                // Only compressed archives outside the recycle bin get the unzip quick icon, and
                // it is shown only when the host is not in select mode.
                if (StorageFiles.isCompressed(item.getAbsolutePath()) && !item.getAbsolutePath().startsWith(StorageFiles.getRecycleBinDirectory().getAbsolutePath())) {
                    // quick_opera_icon is hidden earlier in bindItem, so a recycled row of another
                    // file type does not keep it visible from an earlier bind.
                    holder.findImageView(R.id.quick_opera_icon).setImageResource(R.drawable.ic_unzip);
                    if (!host.isSelectMode())
                        holder.findView(R.id.quick_opera_icon).setVisibility(View.VISIBLE);
                }
            } else if (StorageFiles.isApk(item.getAbsolutePath())) {
                // APK icons use fit-centre instead of centre crop, so the whole icon stays in the
                // frame before the corners are rounded.
                Glide.with(host)
                        .load(new ApkIconModel(item.getAbsolutePath()))
                        .placeholder(R.drawable.apk_def)
                        .transform(new FitCenter(), new RoundedCorners(DisplayUtils.dpToPx(host.getActivity(), 4f)))
                        .transition(DrawableTransitionOptions.withCrossFade(bitmapTransform))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isPdf(item.getAbsolutePath())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_pdf);
            } else if (StorageFiles.isPresentation(item.getAbsolutePath())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_pptx);
            } else if (StorageFiles.isSpreadsheet(item.getAbsolutePath())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_xls);
            } else if (StorageFiles.isDoc(item.getAbsolutePath())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_doc);
            } else if (StorageFiles.isTxt(item.getAbsolutePath())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_txt);
            } else {
                holder.findImageView(R.id.cover).setImageResource(R.drawable.type_unknown);
            }
        }
        // The path tag is set only on full binds; payload binds for the same position leave the
        // earlier tag in place.
        holder.getRoot().setTag(path);
        holder.getRoot().setOnClickListener(this);
        holder.getRoot().setOnLongClickListener(this);
    }


    @Override
    public int getItemCount() {
        return paths == null ? 0 : paths.size();
    }

    @Override
    public void onClick(View v) {
        // Check-zone views carry the checkbox as their tag and row roots carry the path string;
        // any other tag is ignored.
        Object tag = v.getTag();
        if (tag instanceof CheckBox) {
            ((CheckBox) tag).toggle();
        } else if (tag instanceof String) {
            // Outside select mode a folder opens in FileExploreActivity with the path as the
            // "path" extra and a file goes to openFile; in select mode the tap toggles the row's
            // checkbox, which updates the host's selection through onCheckedChanged.
            if (!host.isSelectMode()) {
                String path = (String) v.getTag();
                JavaFileEntry item = new JavaFileEntry(path);
                if (item.isDirectory2()) {
                    Analytics.logEvent("Hidelist", "FolderOpenClick");
                    v.getContext().startActivity(new Intent(v.getContext(), FileExploreActivity.class).putExtra("path", path));
                } else {
                    openFile(item);
                }
            } else {
                ((CheckBox) v.getTag(com.obrobex.rate.R.id.checkbox)).toggle();
            }
        }
    }

    private void openFile(JavaFileEntry file) {
        Analytics.logEvent("Hidelist", "FileOpenClick");
        // A missing file shows a toast and returns before countLaunch, so only attempts to open
        // existing files are counted.
        if (!file.exists()) {
            ToastUtils.showShort(R.string.no_file_found);
            return;
        }
        if (StorageFiles.isApk(file.getAbsolutePath())) {
            host.getResultHelper().installApk(file.getAbsolutePath());
        } else if (StorageFiles.isVideo(file.getAbsolutePath())) {
            ArrayList<FileEntry2> fileItems = new ArrayList<>();
            fileItems.add(file);
            FileOpener2.openFileAt(fileItems, 0,host.getActivity());
        } else if (StorageFiles.isAudio(file.getAbsolutePath())) {
            ArrayList<filemanger.manager.iostudio.manager.bean.FileEntry> fileItems = new ArrayList<>();
            FileEntry e = new filemanger.manager.iostudio.manager.bean.FileEntry(file);
            fileItems.add(e);
            FileOpener.openAudioList(fileItems, e, host.getActivity());
        } else if (StorageFiles.isImage(file.getAbsolutePath())) {
            ArrayList<FileEntry> storageFiles = new ArrayList<>();
            storageFiles.add(new filemanger.manager.iostudio.manager.bean.FileEntry(file));
            // The shared temp store is emptied and refilled with just this image before it opens
            // at index 0.
            TempFileStore.clearItems();
            TempFileStore.addItems(storageFiles);
            FileOpener2.openImage(file,host.getActivity(), 0);
        } else if (StorageFiles.isArchive(file.getAbsolutePath())) {
            // Compressed archives with the zip setting on take one of two routes: inside the
            // recycle bin they open with no MIME type; elsewhere the hidden helper gets the path
            // as its output and SortedActivity starts with type 13, code 4 and a one-path list.
            if (StorageFiles.isCompressed(file.getAbsolutePath()) && SettingsUtils.getUseZip()) {
                if (file.getAbsolutePath().startsWith(StorageFiles.getRecycleBinDirectory().getAbsolutePath())) {
                    FileOpener2.openFile(file, null,host.getActivity());
                } else {
                    host.getHiddenHelper().setOutputPath(file.getAbsolutePath());
                    Analytics.logEvent("OpenFileFormat", FileUtils.getFileExtension(file.getAbsolutePath()));
                    ArrayList<String> arrayList = new ArrayList<>();
                    arrayList.add(file.getAbsolutePath());
                    host.startActivity(FileIntents.createAppIntent(host.getContext(), SortedActivity.class).putExtra("type", 13).putExtra("code", 4).putStringArrayListExtra("list", arrayList));
                }
            } else {
                // Other archives, and compressed ones with the setting off, open with their MIME
                // type; the last flag is true only for archives that are not compressed.
                FileOpener2.openFile(file, StorageFiles.getMimeType(file.getAbsolutePath()), host.getActivity(),!StorageFiles.isCompressed(file.getAbsolutePath()));
            }
        } else {
            FileOpener2.openFile(file, null,host.getActivity());
        }
        RateUtils.countLaunch();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a check made outside select mode starts it, through selectPath(null), which passes
        // no path, so the path is added just once, by the branch below.
        if (isChecked && !host.isSelectMode()) {
            host.selectPath(null);
            Analytics.logEvent("Hidelist", "CircleClick");
        }
        String fileItem = (String) buttonView.getTag();
        if (isChecked) {
            host.getSelectedPaths().add(fileItem);
        } else {
            deselect(fileItem);
        }
        // The payload true makes bindItem refresh only this row's selection widgets.
        notifyItemChanged(paths.indexOf(fileItem), true);
        host.updateActionTitle(host.getSelectedPaths().size());
    }

    private void deselect(String fileItem) {
        // Relies on the host collection's remove, which drops at most one entry equal to the path.
        host.getSelectedPaths().remove(fileItem);
    }

    /**
     * Outside select mode a long press selects the row's path through the host; inside it, it
     * toggles the row's checkbox. The position from the R.id.name tag then goes to selectPosition,
     * and returning true keeps a click from following.
     */
    @Override
    public boolean onLongClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof String) {
            if (!host.isSelectMode()) {
                host.selectPath(((String) tag));
                Analytics.logEvent("Hidelist", "Longpress");
            } else {
                Object box = v.getTag(com.obrobex.rate.R.id.checkbox);
                if (box instanceof CheckBox) {
                    ((CheckBox) box).toggle();
                }
            }
        }
        Object positionTag = v.getTag(R.id.name);
        if (positionTag instanceof Integer)
            host.selectPosition(Integer.parseInt(positionTag.toString()));
        return true;
    }
}
