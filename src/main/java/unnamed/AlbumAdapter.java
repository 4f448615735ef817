/*
 * Shows photo folders as album rows, each FileGroup getting its name, a singular or plural photo
 * count, a rounded Glide cover taken from its first item, and a selection checkbox. Clicks, long
 * presses and checkbox changes go to the BaseFileAdapter handlers, which read the tags set here on
 * the row root and checkbox. Tapping an album outside selection mode opens an ImageListFragment
 * holding that group's items.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.FileGroup;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;

public class AlbumAdapter extends BaseFileAdapter implements View.OnClickListener {

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((CleanerViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public AlbumAdapter(ImageFolderFragment host) {
        super(host);
    }

    @NonNull
    @Override
    public CleanerViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates album_item instead of the base folder_item layout, so every view id looked up
        // in bindItem must exist in album_item.
        return new CleanerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.album_item, parent, false));
    }

    @Override
    public void bindItem(@NonNull CleanerViewHolder holder, int position) {
        FileGroup fileGroup = items.get(position);
        holder.getRoot().setTag(R.id.name, position);
        holder.findTextView(R.id.name).setText(fileGroup.getName2());
        int count = fileGroup.getCount();
        // Counts of 0 and 1 pick the singular string and anything higher the plural, e.g. 1 gives
        // _photo and 5 gives _photos, with the count as the format argument.
        holder.findTextView(R.id.count).setText(MyApplication.getInstance().getString(count <= 1 ? R.string._photo : R.string._photos, count));
        // The cover comes from the group's first item, so binding needs a non-empty group; an
        // empty items list would make get(0) throw.
        Glide.with(host)
                .load(fileGroup.items.get(0).source.getAbsolutePath())
                .placeholder(R.drawable.img_def)
                .error(R.drawable.img_def)
                .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(host.getActivity(), 4f)))
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(holder.findImageView(R.id.cover));
        CheckBox checkBox = (CheckBox) holder.findView(com.obrobex.rate.R.id.checkbox);
        checkBox.setTag(fileGroup);
        checkBox.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
        // The listener is detached while the recycled checkbox takes this group's state, so
        // binding does not run onCheckedChanged and change the selection.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isSelected(fileGroup));
        checkBox.setOnCheckedChangeListener(this);
        holder.getRoot().setTag(fileGroup);
        // The root now carries the position under R.id.name, the group as its plain tag and the
        // checkbox under the checkbox id, which is what the base onClick and onLongClick read.
        holder.getRoot().setTag(com.obrobex.rate.R.id.checkbox, checkBox);
        holder.getRoot().setOnClickListener(this);
        holder.getRoot().setOnLongClickListener(this);
    }

    @Override
    protected void onItemClick(FileGroup fileGroup) {
        ImageListFragment subFragment = new ImageListFragment();
        subFragment.setDataList(fileGroup.items);
        FragmentActivity activity = host.getActivity();
        // The title change and fragment switch only happen inside a SortedActivity; in any other
        // activity the built fragment is dropped and the tap does nothing.
        if (activity instanceof SortedActivity) {
            activity.setTitle(fileGroup.getName2());
            ((SortedActivity) activity).showFragment((Fragment) subFragment);
        }
    }
}
