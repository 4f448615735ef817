/*
 * RecyclerView adapter for the favorites list: each row binds a PathInfo from items, shows its
 * name, a size or item count and a cover, and routes taps either to opening or to selection.
 * Selection state lives in the fragment's selected list. The adapter reads it through isSelected
 * while binding, changes it in onCheckedChanged and unselect, then rebinds just that row with a
 * payload so only the checkbox part runs. Check-zone clicks, long presses and row taps in select
 * mode all end by toggling the row's checkbox, and that checkbox's listener does the bookkeeping.
 * setItems swaps the list reference without any notify call.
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

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.bean.PathInfo;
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

public class FavoriteAdapter extends RecyclerView.Adapter implements View.OnClickListener,
    View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {


    /**
     * Rows in display order, indexed by the positions stored in row tags; null is allowed and
     * counts as zero rows in getItemCount.
     */
    private List<PathInfo> items;

    private FavoriteFragment fragment;


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every holder this adapter creates is a CleanerViewHolder, which is what makes these
        // casts hold.
        bindItem((CleanerViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        // Partial rebinds arrive here; the notifyItemChanged call with a true payload in
        // onCheckedChanged produces them.
        bindItemWithPayload((CleanerViewHolder) holder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * Keeps the caller's list object itself and triggers no refresh.
     */
    public void setItems(List<PathInfo> items) {
        this.items = items;

    }




    public List<PathInfo> getItems() {
        return items;
    }

    public FavoriteAdapter(FavoriteFragment fragment) {
        this.fragment = fragment;
    }




    public CleanerViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching to parent, since RecyclerView adds the item view itself.
        return new CleanerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false));
    }

    public void bindItem(@NonNull CleanerViewHolder holder,
        int position) {
        // An empty payload list makes bindItemWithPayload run the full bind.
        bindItemWithPayload(holder, position, new ArrayList<>());
    }








    /**
     * Returns true for an item equal to one already in the fragment's selected list; otherwise it
     * falls back to comparing getFavoriteTime against each selected entry.
     */
    protected boolean isSelected(PathInfo pathInfo) {
        List<PathInfo> selectedItems = fragment.getSelectedItems();


        if (selectedItems.contains(pathInfo)) {
            return true;
        } else {
            for (PathInfo info : selectedItems) {

                if (info.getFavoriteTime()==pathInfo.getFavoriteTime()) {
                    return true;
                } else {
                    continue;
                }
            }
            return false;
        }

    }

    public void bindItemWithPayload(@NonNull CleanerViewHolder holder,
int position, @NonNull List<Object> payloads) {
        // The position stored under the name id is read back in onLongClick to tell the fragment
        // which row was pressed.
        holder.getRoot().setTag(R.id.name, position);

        PathInfo pathInfo = items.get(position);

        FileEntry2 fileEntry = new JavaFileEntry(pathInfo.getPath());
        CheckBox checkBox = (CheckBox) holder.findView(com.obrobex.rate.R.id.checkbox);
        checkBox.setVisibility(fragment.isSelectMode() ? View.VISIBLE : View.GONE);
        checkBox.setTag(pathInfo);
        // The listener is removed before setChecked so that restoring a recycled row's state does
        // not fire onCheckedChanged and edit the selection list; it is attached again afterwards
        // for user taps.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isSelected(pathInfo));
        checkBox.setOnCheckedChangeListener(this);
        // Outside select mode the checkbox is gone and the hint view shows in its place.
        holder.findView(R.id.check_hint).setVisibility(fragment.isSelectMode() ? View.GONE : View.VISIBLE);
        View checkZone = holder.findView(R.id.check_zone);
        // The check zone's tag is the CheckBox, so a click on it takes the CheckBox branch of
        // onClick and toggles the box.
        checkZone.setTag(checkBox);
        checkZone.setOnClickListener(this);
        // The root keeps the checkbox under a separate key, so onClick and onLongClick can toggle
        // it in select mode while the root's plain tag holds the PathInfo.
        holder.getRoot().setTag(com.obrobex.rate.R.id.checkbox, checkBox);
        // A non-empty payload only refreshes the selection state
        if (!payloads.isEmpty()) {
            return;
        }
        holder.findTextView(R.id.item_name).setText(fileEntry.getName());
        // Date and quick action icon are hidden first so a recycled row never keeps them from its
        // previous item.
        holder.findTextView(R.id.date).setVisibility(View.GONE);
        holder.findView(R.id.quick_opera_icon).setVisibility(View.GONE);
        // Clearing the cover's pending Glide request stops an image for the previous item from
        // arriving after this row's cover is set.
        Glide.with(this.fragment).clear(holder.findImageView(R.id.cover));
        // For a missing file the cover still follows isDirectory: folder icon when true, unknown
        // icon when false, the same flag onClick uses to open a folder.
        if (!fileEntry.exists()) {
            holder.findTextView(R.id.file_size).setText(R.string.no_file_found);
            if (pathInfo.isDirectory()) {
                holder.findImageView(R.id.cover).setImageResource(R.drawable.ic_icon_folder);
            } else {
                holder.findImageView(R.id.cover).setImageResource(R.drawable.type_unknown);
            }
        } else if (fileEntry.isDirectory2()) {
            holder.findImageView(R.id.cover).setImageResource(R.drawable.ic_icon_folder);
            // The count comes from the fragment, keyed by getFavoriteTime, not from listing the
            // folder here.
            int num = fragment.getFileCount(pathInfo.getFavoriteTime());




            // The plural string is used only above one, so 0 and 1 both take the singular: num 1
            // gives _item, num 3 gives _items.
            holder.findTextView(R.id.file_size).setText(fragment.getString(num > 1 ? R.string._items : R.string._item, num));
        } else {
            // Files show their formatted length and a cover chosen by type; videos, audio, images
            // and APKs load through Glide with 4 dp rounded corners, and other types get a fixed
            // icon.
            holder.findTextView(R.id.file_size).setText(StorageFiles.formatSize(fileEntry.getLength()));
            DrawableCrossFadeFactory options = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();







            // Video frames come from a VideoThumbnailModel, and the same default drawable serves
            // as placeholder and as error image.
            if (StorageFiles.isVideo(fileEntry.getAbsolutePath())) {
                Glide.with(this.fragment)
                        .load(new VideoThumbnailModel(fileEntry.getAbsolutePath()))
                        .placeholder(R.drawable.video_def)
                        .error(R.drawable.video_def)
                        .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(MyApplication.getInstance(), 4.0f)))
                        .transition(DrawableTransitionOptions.withCrossFade(options))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
            }  else if (StorageFiles.isAudio(fileEntry.getAbsolutePath())) {
                // Audio covers load from AudioCoverKey and set a placeholder but no error
                // drawable.
                Glide.with(this.fragment)
                        .load(new AudioCoverKey(fileEntry.getAbsolutePath()))
                        .placeholder(R.drawable.audio_def)
                        .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(MyApplication.getInstance(), 4.0f)))
                        .transition(DrawableTransitionOptions.withCrossFade(options))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isImage(fileEntry.getAbsolutePath())) {
                Glide.with(this.fragment)
                        .load(fileEntry.getAbsolutePath())
                        .placeholder(R.drawable.img_def)
                        .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(MyApplication.getInstance(), 4.0f)))
                        .transition(DrawableTransitionOptions.withCrossFade(options))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isArchive(fileEntry.getAbsolutePath())) {
                // Archives always get the zip icon; the unzip shortcut is set only for compressed
                // files outside the recycle bin directory.
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_zip);
                if (StorageFiles.isCompressed(fileEntry.getAbsolutePath()) && !fileEntry.getAbsolutePath().startsWith(StorageFiles.getRecycleBinDirectory().getAbsolutePath())) {
                    holder.findImageView(R.id.quick_opera_icon).setImageResource(R.drawable.ic_unzip);
                    if (!this.fragment.isSelectMode()) {
                        // The icon is hidden at the start of every full bind, so a recycled row
                        // shows it only when this branch is reached.
                        holder.findView(R.id.quick_opera_icon).setVisibility(View.VISIBLE);
                    }
                }
            } else if (StorageFiles.isApk(fileEntry.getAbsolutePath())) {
                // APK icons are fitted with FitCenter rather than cropped with CenterCrop.
                Glide.with(this.fragment)
                        .load(new ApkIconModel(fileEntry.getAbsolutePath()))
                        .placeholder(R.drawable.apk_def)
                        .transform(new FitCenter(), new RoundedCorners(DisplayUtils.dpToPx(MyApplication.getInstance(), 4.0f)))
                        .transition(DrawableTransitionOptions.withCrossFade(options))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover));
            } else if (StorageFiles.isPdf(fileEntry.getAbsolutePath())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_pdf);
            } else if (StorageFiles.isPresentation(fileEntry.getAbsolutePath())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_pptx);
            } else if (StorageFiles.isSpreadsheet(fileEntry.getAbsolutePath())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_xls);
            } else if (StorageFiles.isDoc(fileEntry.getAbsolutePath())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_doc);
            } else if (StorageFiles.isTxt(fileEntry.getAbsolutePath())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_txt);
            }else{
                holder.findImageView(R.id.cover).setImageResource(R.drawable.type_unknown);
            }
        }






        // A payload rebind returns before this point, so the root keeps the PathInfo set by its
        // last full bind; onClick and onLongClick rely on this tag to recognise a row.
        holder.getRoot().setTag(pathInfo);
        holder.getRoot().setOnClickListener(this);
        holder.getRoot().setOnLongClickListener(this);
    }

    public int getItemCount() {
        // A null list reads as an empty adapter.
        return items == null ? 0 : items.size();
    }

    /**
     * Two kinds of view arrive here: the check zone, tagged with its CheckBox, and the row root,
     * tagged with its PathInfo.
     */
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof CheckBox) {
            ((CheckBox) tag).toggle();
        } else if (tag instanceof PathInfo) {
            // In select mode a row tap only toggles the checkbox; the checkbox listener then
            // updates the selection.
            if (this.fragment.isSelectMode()) {
                ((CheckBox) v.getTag(com.obrobex.rate.R.id.checkbox)).toggle();
                return;
            }

            // A non-zero type opens a category view in SortedActivity; type 0 with isDirectory set
            // opens the folder in the explorer, and anything else is opened as a file.
            PathInfo catagoryInfo = (PathInfo) v.getTag();
            // A non-zero type opens a category view in SortedActivity. Type 0 with isDirectory set
            // opens the folder in the explorer. Anything else is opened as a file.
            if (catagoryInfo.getType() != 0) {
                Intent intent = new Intent(v.getContext(), SortedActivity.class);
                intent.putExtra("mediaPath", catagoryInfo.getPath());
                intent.putExtra("type", catagoryInfo.getType());
                v.getContext().startActivity(intent);
            } else if (catagoryInfo.isDirectory()) {
                Analytics.logEvent("Myfavorite", "FolderOpenClick");
                v.getContext().startActivity(new Intent(v.getContext(), FileExploreActivity.class).putExtra("path", catagoryInfo.getPath()));
            } else {
                openFile(new JavaFileEntry(catagoryInfo.getPath()));
            }
        }
    }


        /**
         * Opens a single favorite with no siblings, so each viewer gets a one-element list at
         * index 0. The click is logged before the existence check, and a missing file ends with a
         * toast and no launch count.
         */
        private void openFile(JavaFileEntry fileEntry) {

            Analytics.logEvent("Myfavorite", "FileOpenClick");
            if (!fileEntry.exists()) {
                ToastUtils.showShort(R.string.no_file_found);
               return;
            }
            if (StorageFiles.isApk(fileEntry.getAbsolutePath())) {
                this.fragment.getActivityResultHelper().installApk(fileEntry.getAbsolutePath());
            }  else if (StorageFiles.isVideo(fileEntry.getAbsolutePath())) {
            ArrayList<FileEntry2> arrayList = new ArrayList<>();
            arrayList.add(fileEntry);
            FileOpener2.openFileAt(arrayList, 0, this.fragment.getActivity());
        }  else if (StorageFiles.isAudio(fileEntry.getAbsolutePath())) {
            ArrayList<FileEntry> arrayList = new ArrayList<>();
            FileEntry fileEntry2 = new FileEntry(fileEntry);
            arrayList.add(fileEntry2);
                FileOpener.openAudioList(arrayList, fileEntry2, this.fragment.getActivity());
            } else if (StorageFiles.isImage(fileEntry.getAbsolutePath())) {
                ArrayList<FileEntry> arrayList2 = new ArrayList<>();
                arrayList2.add(new FileEntry(fileEntry));
                TempFileStore.clearItems();
                TempFileStore.addItems(arrayList2);
                FileOpener2.openImage(fileEntry, this.fragment.getActivity(), 0);
            } else if (StorageFiles.isArchive(fileEntry.getAbsolutePath())) {
                // Applies the same archive rules as BaseFileListAdapter.openItem, with the
                // fragment's action panel taking the output path in place of the selection-mode
                // view.
                if (StorageFiles.isCompressed(fileEntry.getAbsolutePath()) && SettingsUtils.getUseZip()) {
                    if (fileEntry.getAbsolutePath().startsWith(StorageFiles.getRecycleBinDirectory().getAbsolutePath())) {
                        FileOpener2.openFile(fileEntry, null, this.fragment.getActivity());
                    } else {
                        this.fragment.getActionPanel().setOutputPath(fileEntry.getAbsolutePath());
                        Analytics.logEvent("OpenFileFormat", FileUtils.getFileExtension(fileEntry.getAbsolutePath()));
                        ArrayList<String> arrayList3 = new ArrayList<>();
                        arrayList3.add(fileEntry.getAbsolutePath());
                        this.fragment.startActivity(FileIntents.createAppIntent(this.fragment.getContext(), SortedActivity.class).putExtra("type", 13).putExtra("code", 4).putStringArrayListExtra("list", arrayList3));
                    }
                } else {
                    FileOpener2.openFile(fileEntry, StorageFiles.getMimeType(fileEntry.getAbsolutePath()), this.fragment.getActivity(), !StorageFiles.isCompressed(fileEntry.getAbsolutePath()));
                }
            } else {
                FileOpener2.openFile(fileEntry, null, this.fragment.getActivity());
            }

            RateUtils.countLaunch();
        }



    /**
     * Checking a box outside select mode first starts selection mode with no item. The row's
     * PathInfo is then added or removed, the row is rebound with a payload, and the title shows
     * the new count. Binding never reaches here because the listener is detached while the box is
     * set.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked && !this.fragment.isSelectMode()) {
            Analytics.logEvent("Myfavorite", "CircleClick");
            this.fragment.startSelection((PathInfo) null);
        }
        PathInfo pathInfo = (PathInfo) buttonView.getTag();
        if (isChecked) {

           // Added without a duplicate check; isSelected and unselect treat entries by equals,
           // favorite time or path, not by list uniqueness.
           this.fragment.getSelectedItems().add(pathInfo);
        } else {
           unselect( pathInfo);
        }
        // The true payload makes bindItemWithPayload stop after the checkbox and tag setup,
        // leaving the name and cover as they are.
        notifyItemChanged(items.indexOf(pathInfo), true);
        this.fragment.updateTitle(this.fragment.getSelectedItems().size());

    }

    /**
     * Removes only the first selected entry with the same path, matching by path rather than
     * equals so a different PathInfo object for the same file is still removed.
     */
    private void unselect( PathInfo item) {
        List<PathInfo> selectedItems = fragment.getSelectedItems();

        for (int i = 0; i < selectedItems.size(); i++) {
            if (TextUtils.equals(selectedItems.get(i).getPath(),item.getPath())) {
                selectedItems.remove(i);



                break;
            }
        }
    }

    /**
     * Outside select mode a long press starts selection with this item; inside it, it toggles the
     * checkbox like a tap. Either way the row's bound position then goes to selectPosition, and
     * returning true consumes the press so no click follows.
     */
    public boolean onLongClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof PathInfo) {
            if (!this.fragment.isSelectMode()) {
                this.fragment.startSelection((PathInfo) tag);
                Analytics.logEvent("Myfavorite", "Longpress");
            } else {
                Object tag2 = v.getTag(com.obrobex.rate.R.id.checkbox);
                if (tag2 instanceof CheckBox) {
                    ((CheckBox) tag2).toggle();
                }
            }
        }
        Object tag3 = v.getTag(R.id.name);
        if (tag3 instanceof Integer) {
            // The tag is already an Integer; it is read back here through its string form.
            this.fragment.selectPosition(Integer.parseInt(tag3.toString()));
        }
        return true;
    }
}
