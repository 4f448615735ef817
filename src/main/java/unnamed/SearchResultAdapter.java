/*
 * Shows search results held as path strings, where an empty string stands for the deep-search
 * footer. The view type is worked out from the string and the file system: 2 for the footer, 1 for
 * a directory, 0 otherwise. Selection is a list of paths kept in step by `enterSelection`,
 * `clearSelection`, `toggleSelectAll` and `onCheckedChanged`, each of which reports the count to
 * the activity. A tap either toggles a row's checkbox in selection mode or opens the path by type.
 * A long press enters selection and starts drag-select from that row.
 */
package unnamed;

import android.content.Intent;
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
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.SearchActivity;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<CleanerViewHolder> implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * `setItems` only stores the reference without notifying, so the caller must refresh the list
     * itself.
     */
    private List<String> items;
    private List<String> selected;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    private SearchActivity activity;
    private boolean selectionMode;

    public SearchResultAdapter(SearchActivity activity) {
        this.activity = activity;
        selected = new ArrayList<>();
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    public List<String> getItems() {
        return items;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * The path is null when a checkbox starts selection, since `onCheckedChanged` then adds the
     * path itself. This keeps it from being added twice.
     */
    public void enterSelection(String path) {
        selectionMode = true;
        if (path != null) {
            selected.add(path);
        }
        activity.enterSelectionMode();
        activity.updateSelectionCount(selected.size());
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectionMode = false;
        selected.clear();
        notifyDataSetChanged();
    }

    /**
     * Works on a copy so that removing the footer does not change `items`; `remove("")` drops only
     * the first empty entry. If every path is already selected, the selection is cleared;
     * otherwise it is replaced with all paths. With no real results, `containsAll` on an empty
     * list is true, so the selection is cleared. `selectionMode` itself is left as it was.
     */
    public void toggleSelectAll() {
        List<String> paths = new ArrayList<>(items);
        // The empty entry is the deep search footer, not a file
        paths.remove("");
        if (selected.containsAll(paths)) {
            selected.clear();
        } else {
            selected.clear();
            selected.addAll(paths);
        }
        activity.updateSelectionCount(selected.size());
        notifyDataSetChanged();
    }

    public List<String> getSelected() {
        return selected;
    }

    @Override
    public int getItemViewType(int position) {
        String item = items.get(position);
        if (TextUtils.isEmpty(item)) {
            return 2;
        }
        File file = new File(item);
        if (file.isDirectory()) {
            return 1;
        }
        return 0;
    }

    @NonNull
    @Override
    public CleanerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 2) {
            return new CleanerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_deep_search_footer, parent, false));
        }
        return new CleanerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CleanerViewHolder holder, int position) {
        // The position is stored under the `item_name` key for `onLongClick`'s drag-select. This
        // is separate from the unkeyed root tag set to the path further down.
        holder.getRoot().setTag(R.id.item_name, position);
        String item = items.get(position);
        int type = getItemViewType(position);
        if (type == 2) {
            // The footer binds only the hint's click listener and skips all file fields.
            holder.findView(R.id.tv_deep_search_hint).setOnClickListener(this);
            return;
        }
        File file = new File(item);

        // Files show their byte size. Directories show the activity's result count, using the
        // plural string only above 1, so both 0 and 2 use `_items` and 1 uses `_item`.
        if (file.isFile()) {
            holder.findTextView(R.id.file_size).setText(StorageFiles.formatSize(file.length()));
        } else {
            int size = activity.getResultCount(item);
            holder.findTextView(R.id.file_size).setText(activity.getString(size > 1 ? R.string._items : R.string._item, size));
        }
        // Hidden on every bind because holders are reused. It is shown again only for compressed
        // archives outside selection mode.
        holder.findView(R.id.quick_opera_icon).setVisibility(View.GONE);
        // Cancels any load still pending for this recycled view, so an earlier row's thumbnail
        // cannot arrive here.
        Glide.with(activity).clear(holder.findImageView(R.id.cover));
        if (type == 1) {
            holder.findImageView(R.id.cover).setImageResource(R.drawable.ic_icon_folder);
        } else {
            // One cross-fade factory is built per bind and shared by whichever Glide branch runs.
            DrawableCrossFadeFactory options = new DrawableCrossFadeFactory
                    .Builder()
                    .setCrossFadeEnabled(true)
                    .build();
            if (StorageFiles.isVideo(item)) {
                Glide.with(activity)
                        .load(new VideoThumbnailModel(item))
                        .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(activity, 2.0F)))
                        .transition(DrawableTransitionOptions.withCrossFade(options))
                        .placeholder(R.drawable.video_def)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .error(R.drawable.video_def)
                        .into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isAudio(item)) {
                Glide.with(activity)
                        .load(new AudioCoverKey(item))
                        .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(activity, 2.0F)))
                        .transition(DrawableTransitionOptions.withCrossFade(options))
                        .placeholder(R.drawable.audio_def)
                        .error(R.drawable.audio_def)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isImage(item)) {
                Glide.with(activity)
                        .load(item)
                        .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(activity, 2.0F)))
                        .transition(DrawableTransitionOptions.withCrossFade(options))
                        .placeholder(R.drawable.img_def)
                        .error(R.drawable.img_def)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isArchive(item)) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_zip);
                if (StorageFiles.isCompressed(item)) {
                    holder.findImageView(R.id.quick_opera_icon).setImageResource(R.drawable.ic_unzip);
                    if (!isSelectionMode()) {
                        holder.findView(R.id.quick_opera_icon).setVisibility(View.VISIBLE);
                    }
                }
            } else if (StorageFiles.isApk(item)) {
                Glide.with(activity)
                        .load(new ApkIconModel(item))
                        .transform(new FitCenter(), new RoundedCorners(DisplayUtils.dpToPx(activity, 2.0F)))
                        .transition(DrawableTransitionOptions.withCrossFade(options))
                        .placeholder(R.drawable.apk_def)
                        .error(R.drawable.apk_def)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isPdf(item)) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_pdf);
            } else if (StorageFiles.isPresentation(item)) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_pptx);
            } else if (StorageFiles.isSpreadsheet(item)) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_xls);
            } else if (StorageFiles.isDoc(item)) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_doc);
            } else if (StorageFiles.isTxt(item)) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_txt);
            } else {
                holder.findImageView(R.id.cover).setImageResource(R.drawable.type_unknown);
            }
        }

        // In selection mode the checkbox replaces the check hint.
        CheckBox checkBox = (CheckBox) holder.findView(com.obrobex.rate.R.id.checkbox);
        checkBox.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
        holder.findView(R.id.check_hint).setVisibility(isSelectionMode() ? View.GONE : View.VISIBLE);
        // The check zone carries its checkbox as its tag, so `onClick` can tell it apart from a
        // row root, which carries a `String`.
        View check = holder.findView(R.id.check_zone);
        check.setTag(checkBox);
        check.setOnClickListener(this);
        checkBox.setTag(item);
        // The listener is removed while the stored state is applied, so binding does not fire
        // `onCheckedChanged` and alter the selection. It is attached again afterward.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(selected.contains(item));
        checkBox.setOnCheckedChangeListener(this);

        holder.findTextView(R.id.item_name).setText(file.getName());
        holder.findTextView(R.id.date).setText(dateFormat.format(new Date(file.lastModified())));
        // `onClick` and `onLongClick` read this path tag, plus the checkbox stored under its key.
        holder.getRoot().setTag(item);
        holder.getRoot().setTag(com.obrobex.rate.R.id.checkbox, checkBox);
        holder.getRoot().setOnLongClickListener(this);
        holder.getRoot().setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onClick(View v) {
        Object obj = v.getTag();
        // The footer hint hands off to the deep-search listener when one is set.
        if (v.getId() == R.id.tv_deep_search_hint) {
            if (deepSearchListener != null) {
                deepSearchListener.onDeepSearchClick();
                return;
            }
        }
        // A row root in selection mode toggles its checkbox, which then updates the selection
        // through `onCheckedChanged`. Outside selection mode it opens the path.
        if (obj instanceof String) {
            if (isSelectionMode()) {
                CheckBox checkBox = (CheckBox) v.getTag(com.obrobex.rate.R.id.checkbox);
                checkBox.toggle();
            } else {
                openFile(new File((String) obj));
            }
        } else if (obj instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) obj;
            checkBox.toggle();
        }
    }

    /**
     * A directory opens in `FileExploreActivity` and returns before the file-open event and launch
     * count. Files are matched in the order video, apk, audio, image, archive. Anything else opens
     * through `openFileWithMime` with a null MIME type.
     */
    private void openFile(File file) {
        if (file.isDirectory()) {
            Analytics.logEvent("SearchAllPage", "FolderOpenClick");
            activity.startActivity(
                    new Intent(activity, FileExploreActivity.class)
                            .putExtra("path", file.getAbsolutePath()));
            return;
        }
        if (StorageFiles.isVideo(file.getAbsolutePath())) {
            ArrayList<File> items = new ArrayList<>();
            items.add(file);
            FileOpener.openFileAt(items, 0, activity);
        } else if (StorageFiles.isApk(file.getAbsolutePath())) {
            activity.getResultHandler().installApk(file.getAbsolutePath());
        } else if (StorageFiles.isAudio(file.getAbsolutePath())) {
            FileOpener.openAudioList(null, new FileEntry(new JavaFileEntry(file)), activity);
        } else if (StorageFiles.isImage(file.getAbsolutePath())) {
            ArrayList<FileEntry> imgs = new ArrayList<>();
            imgs.add(new FileEntry(new JavaFileEntry(file)));
            TempFileStore.clearItems();
            TempFileStore.addItems(imgs);
            FileOpener.openImage(file, activity, 0);
        } else if (StorageFiles.isArchive(file.getAbsolutePath())) {
            // A compressed archive goes to `openFolderSorted` with the activity's path picker only
            // when the zip setting is on. Otherwise it goes to `openFile`, whose last argument is
            // true only for archives that are not compressed.
            if (StorageFiles.isCompressed(file.getAbsolutePath()) && SettingsUtils.getUseZip()) {
                openFolderSorted(activity.getPathPicker(), file);
            } else {
                FileOpener2.openFile(new JavaFileEntry(file), StorageFiles.getMimeType(file.getAbsolutePath()), activity, !StorageFiles.isCompressed(file.getAbsolutePath()));
            }
        } else if (StorageFiles.isApk(file.getAbsolutePath())) {
            activity.getResultHandler().installApk(file.getAbsolutePath());
        } else {
            FileOpener.openFileWithMime(file, null, activity);
        }
        // Reached after every file branch, but not after a directory.
        Analytics.logEvent("SearchAllPage", "FileOpenClick");
        RateUtils.countLaunch();
    }

    /**
     * Sets the picker's output path to the archive itself, then starts `SortedActivity` with type
     * 13, code 4 and a one-element path list.
     */
    public void openFolderSorted(@NonNull UnzipController unzipController, File file) {
        unzipController.setOutputPath(file.getAbsolutePath());
        ArrayList<String> list = new ArrayList<>();
        list.add(file.getAbsolutePath());
        activity.startActivity(
                FileIntents.createAppIntent(activity, SortedActivity.class)
                        .putExtra("type", 13)
                        .putExtra("code", 4)
                        .putStringArrayListExtra("list", list));
    }

    @Override
    public boolean onLongClick(View v) {
        Object obj = v.getTag();
        if (obj instanceof String) {
            if (!isSelectionMode()) {
                Analytics.logEvent("SearchAllPage", "Longpress");
                enterSelection((String) obj);
            } else {
                Object checkObj = v.getTag(com.obrobex.rate.R.id.checkbox);
                if (checkObj instanceof CheckBox) {
                    ((CheckBox) checkObj).toggle();
                }
            }
            Object pos = v.getTag(R.id.item_name);
            if (pos instanceof Integer) {
                activity.startDragSelect(Integer.parseInt(pos.toString()));
            }
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked && !isSelectionMode()) {
            Analytics.logEvent("SearchAllPage", "CircleClick");
            enterSelection(null);
        }
        String path = (String) buttonView.getTag();
        int index = selected.indexOf(path);
        if (index == -1) {
            if (isChecked) {
                selected.add(path);
            }
        } else if (!isChecked) {
            selected.remove(index);
        }
        notifyItemChanged(items.indexOf(path));
        activity.updateSelectionCount(selected.size());
    }

    /**
     * Optional; when it is null, tapping the footer hint does not call any deep-search callback.
     */
    private DeepSearchListener deepSearchListener;

    public void setDeepSearchListener(DeepSearchListener deepSearchListener) {
        this.deepSearchListener = deepSearchListener;
    }

    public interface DeepSearchListener {
        void onDeepSearchClick();
    }
}
