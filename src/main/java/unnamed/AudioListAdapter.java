/*
 * Binds a list of audio FileEntry rows, each showing a name, a duration and a cover, and works
 * with a selection mode whose state lives in the fragment. The fragment supplies isSelectionMode
 * and the selected list, and the adapter reads and changes that list directly as checkboxes flip.
 * A row's duration comes from the entry's meta when present; otherwise it is fetched in the
 * background, stored on the entry, and the fragment is asked to refresh that row. Click and
 * long-click handlers find the row's entry, checkbox and position through tags that every bind
 * sets on the item view.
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
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.utils.CommonUtils;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.FileOpener;
import filemanger.manager.iostudio.manager.utils.MediaUtils;
import filemanger.manager.iostudio.manager.utils.RateUtils;
import filemanger.manager.iostudio.manager.utils.glide.audio.AudioCoverKey;

import java.util.ArrayList;
import java.util.List;

public class AudioListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Rows to show; null until setItems is called, which getItemCount reports as zero rows.
     */
    List<FileEntry> items;
    AudioListFragment fragment;

    public AudioListAdapter(AudioListFragment fragment) {
        this.fragment = fragment;
    }

    public List<FileEntry> getItems() {
        return items;
    }

    /**
     * Only stores the reference and calls no notify method, so the caller must refresh the list
     * after setting it.
     */
    public void setItems(List<FileEntry> items) {
        this.items = items;
    }


    @NonNull
    public ItemHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false));
    }

    /**
     * Matches by equals first, then by path, so a different FileEntry object with the same path
     * still counts as selected; null entries on either side never match.
     */
    protected boolean isSelected(FileEntry fileEntry) {
        if (fileEntry == null) return false;
        List<FileEntry> selectedItems = fragment.getSelectedItems();
        if (selectedItems.contains(fileEntry)) return true;
        for (FileEntry it : selectedItems) {
            if (it == null) continue;
            if (TextUtils.equals(it.getPath(), fileEntry.getPath())) return true;
        }
        return false;
    }

    /**
     * Every bind sets the tags the click handlers read, even for payload binds. So onClick and
     * onLongClick always see the entry currently bound to a recycled view.
     */
    public void bindHolderPayload(@NonNull ItemHolder holder, int position, @NonNull List<Object> payloads) {
        // the position is kept under a private tag key for the long-click handler
        holder.itemView.setTag(-12564, position);
        FileEntry entry = items.get(position);
        // The untagged slot holds the entry for onLongClick; onClick reads the copy stored under
        // the name id.
        holder.itemView.setTag(entry);
        holder.title.setText(entry.getName());
        if (fragment.isSelectionMode()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // The listener is detached before setChecked so that restoring a recycled row's state
            // does not run onCheckedChanged and change the selected list.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setTag(entry);
            holder.checkBox.setChecked(isSelected(entry));
            holder.checkBox.setOnCheckedChangeListener(this);
        } else {
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setVisibility(View.GONE);
        }
        // Stored in both modes, so in selection mode a click or long click on the row can toggle
        // the checkbox.
        holder.itemView.setTag(com.obrobex.rate.R.id.checkbox, holder.checkBox);
        // A payload bind skips the cover load. The 102 payload sent by onCheckedChanged is
        // non-empty and not 101, so that bind only refreshes the title and the checkbox before
        // returning.
        if (!payloads.isEmpty()) {
            // a payload of 101 only refreshes the duration
            if (101 == (Integer) payloads.get(0)) {
                loadDuration(holder, position);
            }
            return;
        }
        loadDuration(holder, position);
        // A full bind loads the duration and the cover and attaches the row listeners.
        DrawableCrossFadeFactory requestOptions = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

        // The request is tied to the fragment's lifecycle and keyed by the file path. The 4 dp
        // corner radius is converted to pixels against the application context.
        Glide.with(fragment).load(new AudioCoverKey(entry.source.getPath())).placeholder(R.drawable.audio_def)
                .error(R.drawable.audio_def)
                .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(MyApplication.getInstance(), 4.0F)))
                .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.cover);
        holder.itemView.setTag(R.id.name, entry);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);
    }

    /**
     * Uses the cached meta if it exists. Otherwise it starts a background fetch and leaves the
     * duration text as the recycled view last had it until the refresh arrives.
     */
    private void loadDuration(ItemHolder holder, int position) {
        FileEntry entry = items.get(position);
        if (entry.meta != null) {
            holder.duration.setText(CommonUtils.formatDuration(entry.getMetaSize()));
        } else {
            MyApplication.getInstance().runInBackground(() -> fetchDuration(entry, position));
        }
    }

    /**
     * Runs off the main thread. It creates meta when it is missing, so later binds of this entry
     * take the cached branch of loadDuration instead of fetching again.
     */
    private void fetchDuration(FileEntry entry, int position) {
        long duration = MediaUtils.getVideoDuration(entry.getPath());
        if (entry.meta == null) {
            entry.meta = new FileEntry.FileMeta();
        }
        entry.meta.size = duration;
        // The position is the one captured at bind time and is handed to the fragment to refresh
        // that row.
        fragment.notifyItemUpdated(position);
    }

    public void bindHolder(ItemHolder holder, int position) {
        bindHolderPayload(holder, position, new ArrayList<>());
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so the adapter can be attached before setItems.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onClick(View v) {
        // In selection mode a tap toggles the checkbox. The listener attached during the bind
        // turns that toggle into a selection change.
        if (fragment.isSelectionMode()) {
            Object tag = v.getTag(com.obrobex.rate.R.id.checkbox);
            if (tag instanceof CheckBox) {
                ((CheckBox) tag).toggle();
            }
            return;
        }
        Object tag = v.getTag(R.id.name);
        if (tag instanceof FileEntry) {
            FileEntry fileEntry = (FileEntry) tag;
            // Hands over the whole list together with the tapped entry, logs the open, then counts
            // a launch for rating.
            FileOpener.openAudioList(items, fileEntry, fragment.getActivity());
            Analytics.logEvent("AudioShortcutManage", "OpenClick");
            RateUtils.countLaunch();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object tag = buttonView.getTag();
        // The cast relies on the entry tag that bindHolderPayload puts on the checkbox before
        // attaching this listener.
        FileEntry entry = (FileEntry) tag;
        if (isChecked) {
            fragment.getSelectedItems().add(entry);
        } else {
            deselect(entry);
        }
        // Rebinds the row with payload 102, which refreshes only the title and checkbox, then
        // pushes the new selected count to the fragment.
        notifyItemChanged(items.indexOf(entry), 102);
        fragment.updateSelectionCount(fragment.getSelectedItems().size());
    }

    /**
     * Compares by path and removes only the first match.
     */
    private void deselect(FileEntry entry) {
        List<FileEntry> selectedItems = fragment.getSelectedItems();
        for (int i = 0; i < selectedItems.size(); i++) {
            FileEntry it = selectedItems.get(i);
            if (TextUtils.equals(it.getPath(), entry.getPath())) {
                selectedItems.remove(i);
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The untagged slot holds the entry. Outside selection mode a long press starts selection
        // with that entry; inside it, the press toggles the checkbox the same way a tap does.
        Object tag = v.getTag();
        if (tag instanceof FileEntry) {
            if (!fragment.isSelectionMode()) {
                fragment.startSelection((FileEntry) tag);
                Analytics.logEvent("AudioShortcutManage", "Longpress");
            } else {
                Object checkBox = v.getTag(com.obrobex.rate.R.id.checkbox);
                if (checkBox instanceof CheckBox) {
                    ((CheckBox) checkBox).toggle();
                }
            }
        }
        // The bound position is handed to the fragment to highlight whether or not the row had an
        // entry tag.
        Object tag1 = v.getTag(-12564);
        if (tag1 instanceof Integer) {
            fragment.highlightPosition(Integer.parseInt(tag1.toString()));
        }
        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }

    /**
     * Looks up the row's child views once per holder, so binds only set their values.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {

        TextView title, duration;
        ImageView cover;
        CheckBox checkBox;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.name);
            duration = itemView.findViewById(R.id.duration);
            cover = itemView.findViewById(R.id.cover);
            checkBox = itemView.findViewById(com.obrobex.rate.R.id.checkbox);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((ItemHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        // The raw payload list is passed on; bindHolderPayload casts its first element to Integer.
        bindHolderPayload((ItemHolder) holder, position, payloads);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }
}
