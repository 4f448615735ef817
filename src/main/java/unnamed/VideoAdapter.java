/*
 * Shows videos with a title, duration, thumbnail and selection checkbox, and either opens them or
 * builds a selection held by the host fragment. The host's selected-items list is the shared
 * state. bindItem reads it to set each checkbox, onCheckedChanged adds to it or removes by path,
 * and the row is then rebound with payload 102. Durations load lazily: a row without metadata
 * starts a background probe that stores the duration in the entry's meta and asks the host to
 * refresh that position. setVideos must be called before anything shows, since a null list counts
 * as zero items.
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
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.utils.CommonUtils;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.FileOpener;
import filemanger.manager.iostudio.manager.utils.MediaUtils;
import filemanger.manager.iostudio.manager.utils.RateUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener,
        View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * The host supplies selection mode, the selected-items list, the drag-select state and row
     * refreshes.
     */
    VideoListFragment host;
    /**
     * Entries in display order; every position used in binding and duration loading indexes into
     * this list. It stays null until setVideos is called.
     */
    List<FileEntry> videos;

    public VideoAdapter(VideoListFragment host) {
        this.host = host;
    }

    /**
     * Looks up its four views once per holder so later binds reuse them.
     */
    static class VideoViewHolder extends RecyclerView.ViewHolder {

        TextView title, duration;
        ImageView thumbnail;
        CheckBox checkBox;
        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.name);
            duration = itemView.findViewById(R.id.duration);
            thumbnail = itemView.findViewById(R.id.cover);
            checkBox = itemView.findViewById(com.obrobex.rate.R.id.checkbox);
        }
    }

    public List<FileEntry> getVideos() {
        return videos;
    }

    /**
     * Stores the reference without copying it and without notifying the adapter, so the caller
     * must trigger a refresh.
     */
    public void setVideos(List<FileEntry> videos) {
        this.videos = videos;
    }

    @NonNull
    public VideoViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false);
        return new VideoViewHolder(view);
    }

    /**
     * Matches first by equals, then by path with the null-tolerant TextUtils.equals. A different
     * FileEntry object with the same path therefore still counts as selected; an empty selection
     * gives false.
     */
    protected boolean isInList(FileEntry file) {
        List<FileEntry> list = host.getSelectedItems();
        if (list.contains(file)) return true;
        for (FileEntry item : list) {
            if (TextUtils.equals(item.getPath(), file.getPath())) {
                return true;
            }
        }
        return false;
    }

    public void bindItem(@NonNull VideoViewHolder holder, int position, @NonNull List<Object> payloads) {
        FileEntry file = videos.get(position);
        // The position is stored under the literal key -12564, which onLongClick reads back for
        // drag selection.
        holder.itemView.setTag(-12564, position);
        holder.title.setText(file.getName());
        // The checkbox is set before the payload check, so partial rebinds such as the 102 from
        // onCheckedChanged also refresh it. The listener is detached during setChecked so binding
        // does not edit the selection.
        if (host.isSelectionMode()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setTag(file);
            holder.checkBox.setChecked(isInList(file));
            holder.checkBox.setOnCheckedChangeListener(this);
        } else {
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setVisibility(View.GONE);
        }

        // partial rebind: payload 101 only refreshes the duration
        if (!payloads.isEmpty()) {
            // Only the first payload is read, and it must be an Integer. For example, 101
            // refreshes the duration and 102 skips it. Either way the method returns here, keeping
            // the thumbnail and listeners from the last full bind.
            int masterCode = (Integer) payloads.get(0);
            if (101 == masterCode) {
                showDuration(holder, position);
            }
            return;
        }

        showDuration(holder, position);
        DrawableCrossFadeFactory replaceOrTransform = new DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build();
        // The thumbnail is keyed by VideoThumbnailModel, and its corner radius is computed with
        // the application context rather than the host.
        Glide.with(host).load(new VideoThumbnailModel(file.getPath()))
                .placeholder(R.drawable.video_def)
                .error(R.drawable.video_def)
                .transition(DrawableTransitionOptions.withCrossFade(replaceOrTransform))
                .transform(new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(MyApplication.getInstance(), 4.0F)))
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(holder.thumbnail);
        // These are the tags onClick and onLongClick read: the entry under R.id.name and the
        // checkbox under the checkbox id.
        holder.itemView.setTag(R.id.name, file);
        holder.itemView.setTag(com.obrobex.rate.R.id.checkbox, holder.checkBox);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);
    }

    public void bindItem(@NonNull VideoViewHolder holder, int position) {
        // An empty payload list sends the call down the full-bind path.
        bindItem(holder, position, new ArrayList<>());
    }

    private void showDuration(VideoViewHolder holder, int position) {
        FileEntry file = videos.get(position);
        // meta acts as a cache. Its size field holds the duration once loadDuration has run, and
        // that value is formatted for display.
        if (file.meta != null) {
            String duration = CommonUtils.formatDuration(file.getMetaSize());
            holder.duration.setText(duration);
        } else {
            // Without meta, the probe runs off the main thread, and the text is left unchanged
            // until the host refreshes the row.
            MyApplication.getInstance().runInBackground(() -> {
                loadDuration(file, position);
            });
        }
    }

    /**
     * Runs on a background thread. It creates meta if absent, stores the probed duration in
     * meta.size and asks the host to refresh the position captured at bind time.
     */
    private void loadDuration(FileEntry file, int position) {
        long duration = MediaUtils.getVideoDuration(file.getPath());
        if (file.meta == null) {
            file.meta = new FileEntry.FileMeta();
        }
        file.meta.size = duration;
        host.refreshItemThumb(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        bindItem((VideoViewHolder) holder, position, payloads);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((VideoViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so nothing binds before setVideos.
        return videos == null ? 0 : videos.size();
    }

    @Override
    public void onClick(View view) {
        // In selection mode a tap only toggles the checkbox; onCheckedChanged does the rest.
        if (host.isSelectionMode()) {
            Object invert = view.getTag(com.obrobex.rate.R.id.checkbox);
            if (invert instanceof CheckBox) {
                ((CheckBox)invert).toggle();
            }
        } else {
            Object fileObj = view.getTag(R.id.name);
            if (fileObj == null) return;
            FileEntry file = (FileEntry) fileObj;
            // A copy of the whole list is passed with the tapped index, so the opener starts at
            // this video within the full set. indexOf relies on FileEntry.equals.
            ArrayList<FileEntry> toOpen = new ArrayList<>();
            toOpen.addAll(videos);
            FileOpener.openMediaAt(toOpen, toOpen.indexOf(file), host.getActivity());
            Analytics.logEvent("VideoShortcutManage", "OpenClick");
            RateUtils.countLaunch();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Outside selection mode a long press selects this entry through the host.
        if (!host.isSelectionMode()) {
            Object fileObj = v.getTag(R.id.name);
            if (fileObj instanceof FileEntry) {
                host.selectItem((FileEntry) fileObj);
                Analytics.logEvent("VideoShortcutManage", "Longpress");
            }
        } else {
            Object invert = v.getTag(com.obrobex.rate.R.id.checkbox);
            if (invert instanceof CheckBox) {
                ((CheckBox)invert).toggle();
            }
        }
        // Whatever the mode, the stored position is passed on so drag selection starts from this
        // row.
        Object pos = v.getTag(-12564);
        if (pos instanceof Integer) {
            host.setDragSelectState(Integer.parseInt(pos.toString()));
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking adds the entry directly, while unchecking goes through removeVideo, which
        // matches by path.
        FileEntry file = (FileEntry) buttonView.getTag();
        if (isChecked) {
            host.getSelectedItems().add(file);
        } else {
            removeVideo(file);
        }
        // Payload 102 makes the rebind refresh only the title and checkbox, then the host title
        // shows the new count.
        notifyItemChanged(videos.indexOf(file), 102);
        host.updateSelectionTitle(host.getSelectedItems().size());
    }

    /**
     * Removes the first entry with the same path and stops, so at most one entry goes per call;
     * with no match the list is unchanged.
     */
    private void removeVideo(FileEntry video) {
        List<FileEntry> list = host.getSelectedItems();
        int pos = 0;
        for (; pos < list.size(); pos++) {
            if (TextUtils.equals(list.get(pos).getPath(), video.getPath())) {
                list.remove(pos);
                break;
            }
        }
    }
}
