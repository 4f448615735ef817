/*
 * Binds the home screen's mixed list of beans to RecyclerView rows, choosing one of ten view types
 * by the bean's class: storage cards, a grid or paged set of category tabs, recent-file headers,
 * folders, video and other file rows, image groups, a footer and a "more" button. A multi-select
 * mode is shared by every row: the adapter keeps the selected FileEntry2 list, and each row
 * checkbox reports to the adapter's onCheckedChanged, which updates that list and the activity's
 * toolbar. ItemClickListener reads the clicked view's tag to decide what to open. When there are
 * enough tabs to fill a page, the first bind of the tab pager plays a one-time fake-drag hint.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.MainActivity;
import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.bean.ItemList;
import filemanger.manager.iostudio.manager.bean.ItemSelection;
import filemanger.manager.iostudio.manager.bean.BaseBean;
import filemanger.manager.iostudio.manager.bean.ExtraBean;
import filemanger.manager.iostudio.manager.bean.FileEntry;
import filemanger.manager.iostudio.manager.bean.LabelBean;
import filemanger.manager.iostudio.manager.bean.NamedIndex;
import filemanger.manager.iostudio.manager.bean.PlaceholderBean;
import filemanger.manager.iostudio.manager.bean.RecordBean;
import filemanger.manager.iostudio.manager.bean.SelectableItem;
import filemanger.manager.iostudio.manager.bean.SimpleBean;
import filemanger.manager.iostudio.manager.bean.TabInfo;
import filemanger.manager.iostudio.manager.bean.SdInfo;
import filemanger.manager.iostudio.manager.func.video.audio.PlaylistManager;
import filemanger.manager.iostudio.manager.utils.glide.audio.AudioCoverKey;
import filemanger.manager.iostudio.manager.utils.CommonUtils;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.FileOpener2;
import filemanger.manager.iostudio.manager.utils.RateUtils;
import filemanger.manager.iostudio.manager.utils.SettingsUtils;
import filemanger.manager.iostudio.manager.utils.SpUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;
import filemanger.manager.iostudio.manager.view.UnzipController;
import filemanger.manager.iostudio.manager.view.ViewPagerIndicator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Owns the bean list given by setItems and the selection state. It is also the
 * OnCheckedChangeListener for every video and file checkbox, so ticking any row reaches
 * onCheckedChanged here.
 */
public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        CompoundButton.OnCheckedChangeListener {
    private MainActivity activity;
    private List<BaseBean> items;
    private boolean selectionMode;
    /**
     * Files currently ticked, matched by equality first and then by absolute path.
     * getSelectedItems returns this same list, not a copy.
     */
    private List<FileEntry2> selectedItems;
    /**
     * Used only for time headers older than yesterday; "MM-dd" gives month and day, for example
     * 03-07.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");
    /**
     * One animator instance serves all hint scrolls; startAutoScroll returns early while it is
     * running, so two hints never drag the pager at once.
     */
    private final ValueAnimator scrollAnimator = new ValueAnimator();
    /**
     * 1 during the first pass of the hint animation and -1 during the repeat, so the repeat drags
     * the pager back the way it came.
     */
    private int scrollDirection;
    /**
     * Animated value at the previous frame, reset to 0 at the start of each pass so that the
     * per-frame step starts from zero.
     */
    private int lastDragValue;

    public HomeAdapter(MainActivity activity) {
        this.activity = activity;
        selectedItems = new ArrayList<>();
    }

    /**
     * A null argument only turns the mode on, as onCheckedChanged does before adding the ticked
     * file itself. The activity is told after the rows are notified.
     */
    public void enterSelection(FileEntry2 firstSelected) {
        selectionMode = true;
        if (firstSelected != null) {
            selectedItems.add(firstSelected);
        }
        // Payload 101 makes bindVideoItem and bindAudioItem return after updating the checkbox,
        // hint and check zone, so thumbnails and text are not reloaded just to show or hide
        // checkboxes.
        notifyItemRangeChanged(0, getItemCount(), 101);
        activity.startSelection();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /** 取消选择 */
    public void exitSelection() {
        // The mode flag is cleared before the rows are notified, so the partial rebind with
        // payload 101 hides every checkbox and shows the hints again.
        selectionMode = false;
        selectedItems.clear();
        notifyItemRangeChanged(0, getItemCount(), 101);
        activity.isMultiSelect();
    }

    /**
     * Rebinds from the first NamedIndex bean to the end of the list, which is where the selectable
     * rows sit. If the list has no NamedIndex, start stays 0 and the whole list is rebound.
     */
    private void notifyFromFolderHeader() {
        int start = 0;
        for (BaseBean item : items) {
            if (item instanceof NamedIndex) {
                start = items.indexOf(item);
                break;
            }
        }
        notifyItemRangeChanged(start, items.size() - start);
    }

    /**
     * Returns true when every file in the new selection is already selected, first by object
     * equality and then by comparing absolute-path sets. An empty selection also returns true,
     * because containsAll of an empty list is true.
     */
    private boolean isSameSelection(List<FileEntry2> selection) {
        if (selectedItems.containsAll(selection)) {
            return true;
        }
        Set<String> oldPaths = new HashSet<>();
        for (FileEntry2 item : selectedItems) {
            oldPaths.add(item.getAbsolutePath());
        }
        Set<String> newPaths = new HashSet<>();
        for (FileEntry2 item : selection) {
            newPaths.add(item.getAbsolutePath());
        }
        return oldPaths.containsAll(newPaths);
    }

    /**
     * Works as a select-all toggle. With 5 selectable files of which all 5 are ticked, the
     * selection is cleared; with 3 of 5 ticked, all 5 become selected. The title count is updated
     * afterwards with the new size.
     */
    public void refreshSelection() {
        List<FileEntry2> newSelectedItems = collectSelectableItems();
        if (isSameSelection(newSelectedItems)) {
            selectedItems.clear();
        } else {
            selectedItems.clear();
            selectedItems.addAll(newSelectedItems);
        }
        notifyFromFolderHeader();
        activity.updateSelectionTitle(selectedItems.size());
    }

    /**
     * Collects every file that a row can tick. An ItemList adds all of its files, including those
     * beyond the span count that bindImageGroup leaves off screen.
     */
    private List<FileEntry2> collectSelectableItems() {
        List<FileEntry2> files = new ArrayList<>();
        for (BaseBean item : items) {
            if (item instanceof ItemSelection) {
                files.add(((ItemSelection) item).item);
            } else if (item instanceof ItemList) {
                files.addAll(((ItemList) item).items);
            } else if (item instanceof SelectableItem) {
                files.add(((SelectableItem) item).item);
            }
        }
        return files;
    }

    /**
     * Stores the list reference only and does not notify; the rows change only after the caller
     * triggers a notify.
     */
    public void setItems(List<BaseBean> items) {
        this.items = items;
    }

    public List<BaseBean> getItems() {
        return items;
    }

    /**
     * The live selection list, so callers see later ticks and unticks without calling again.
     */
    public List<FileEntry2> getSelectedItems() {
        return selectedItems;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The numbers match getItemViewType, so each case inflates the layout for the bean class
        // that produced that type.
        switch (viewType) {
            case 1:
                return new StorageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_item, parent, false));
            case 2:
                return new PlaceholderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sort_tab, parent, false));
            case 3:
                return new TitleHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_title_header, parent, false));
            case 4:
                return new TimeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.time_sub_header_title, parent, false));
            case 5:
                return new SimpleItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.app_header, parent, false));
            case 6:
                return new CheckableItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_holder_item, parent, false));
            case 7:
                return new DetailedItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_holder_item, parent, false));
            case 8:
                return new LoadingHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_holder_item, parent, false));
            case 9:
                return new EmptyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_footer, parent, false));
            case 10:
                return new MoreButtonHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_more_item, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // The casts depend on getItemViewType having picked the type from the same bean, so a
        // holder always receives the bean class it expects.
        switch (getItemViewType(position)) {
            case 1:
                bindStorageItem((StorageHolder) holder, (SdInfo) items.get(position));
                break;
            case 2:
                bindSortTabs((PlaceholderHolder) holder, (PlaceholderBean) items.get(position));
                break;
            case 3:
                bindRecentTitle((TitleHolder) holder, (ExtraBean) items.get(position));
                break;
            case 4:
                bindTimeHeader((TimeHolder) holder, (RecordBean) items.get(position));
                break;
            case 5:
                bindFolderItem((SimpleItemHolder) holder, (NamedIndex) items.get(position));
                break;
            case 6:
                bindVideoItem((CheckableItemHolder) holder, (ItemSelection) items.get(position), payloads);
                break;
            case 7:
                bindAudioItem((DetailedItemHolder) holder, (SelectableItem) items.get(position), payloads);
                break;
            case 8:
                bindImageGroup((LoadingHolder) holder, (ItemList) items.get(position));
                break;
            case 9:
                bindHomeFooter((EmptyHolder) holder, (SimpleBean) items.get(position));
                break;
            case 10:
                bindMoreItem((MoreButtonHolder) holder, (LabelBean) items.get(position));
                break;
        }
    }

    private void bindMoreItem(MoreButtonHolder holder, final LabelBean moreItem) {
        // The lambda captures this row's bean, so a reused holder opens the bean from its latest
        // bind.
        holder.itemView.setOnClickListener(v -> openMoreItem(moreItem, v));
    }

    private void openMoreItem(LabelBean moreItem, View v) {
        activity.startActivity(new Intent(activity, FileExploreActivity.class).putExtra("path", moreItem.label));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A full bind is a bind with no payloads, which makes the video and file binders run their
        // complete path.
        onBindViewHolder(holder, position, new ArrayList<>());
    }

    /**
     * Fills a storage card: a used/total ring, size labels, warning colours when space is low, and
     * a state for storage that is mounted but has no path yet.
     */
    private void bindStorageItem(StorageHolder holder, final SdInfo info) {
        holder.storageName.setText(info.getLabel());
        holder.progress.setMax(info.getTotalSize());
        holder.progress.setUseRoundCap(true);
        holder.progress.setProgress(info.getTotalSize() - info.getFreeSize());

        // Free space is a fraction from 0 to 1; below 5% the warning colors apply. A zero total
        // size gives NaN or infinity here, so the warning does not apply to it.
        float freePercent = info.getFreeSize() * 1.0f / info.getTotalSize();
        if (freePercent < 0.05f) {
            // The clean button appears only in the low-space branch, and then only when some space
            // is free and the storage is not mounted; every other case hides it and removes its
            // listener.
            holder.cleanButton.setVisibility(info.getFreeSize() > 0 && !info.isMounted() ? View.VISIBLE : View.GONE);
            holder.cleanButton.setOnClickListener(HomeAdapter::openCleanPage);
            holder.progress.setProgressColor(ThemeUtils.getThemeColorOrDefault(R.attr.color_full_warning));
            holder.occupied.setTextColor(ThemeUtils.getThemeColorOrDefault(R.attr.color_full_warning));
        } else {
            holder.cleanButton.setVisibility(View.GONE);
            holder.cleanButton.setOnClickListener(null);
            holder.progress.setProgressColor(Color.parseColor("#ff9d00"));
            holder.occupied.setTextColor(ThemeUtils.getThemeColorOrDefault(R.attr.color_main_text));
        }

        // Used share in percent, with 0 when the total is not positive. For example, total 1000
        // and free 995 give 0.5, shown as "0.50%"; total 1000 and free 624 give 37.6, rounded to
        // "38%".
        float percent = info.getTotalSize() > 0 ? (info.getTotalSize() - info.getFreeSize()) * 100.0f / info.getTotalSize() : 0;
        if (percent < 1) {
            holder.progress.setText(String.format("%.2f", percent) + "%");
        } else {
            holder.progress.setText(Math.round(percent) + "%");
        }
        // A mounted storage whose path is still null shows the progress view instead of the arrow.
        // ItemClickListener answers a tap on such a card with a toast.
        holder.arrow.setVisibility(info.isMounted() && info.getPath() == null ? View.INVISIBLE : View.VISIBLE);
        holder.progressView.setVisibility(info.isMounted() && info.getPath() == null ? View.VISIBLE : View.INVISIBLE);
        holder.total.setText(StorageFiles.formatSize(info.getTotalSize()));
        holder.occupied.setText(StorageFiles.formatSize(info.getTotalSize() - info.getFreeSize()));
        holder.itemView.setTag(info);
        // The tag carries the SdInfo that ItemClickListener reads on a tap.
        holder.itemView.setOnClickListener(new ItemClickListener(activity, this));
    }

    /**
     * Static so it can be passed as a method reference; it starts SortedActivity with type 16.
     */
    private static void openCleanPage(View v) {
        Analytics.logEvent("HomepageClick", "Clean");
        v.getContext().startActivity(new Intent(v.getContext(), SortedActivity.class).putExtra("type", 16));
    }

    /**
     * Shows the category tabs either as one grid, when there are fewer tabs than a full page, or
     * as a ViewPager2 of grid pages with a "more" tab appended and a dot indicator.
     */
    private void bindSortTabs(PlaceholderHolder holder, PlaceholderBean placeholderBean) {
        View root = holder.itemView;
        List<TabInfo> tabs1 = TabInfo.loadTabs();
        // One page holds three rows of the current span count: 12 tabs in portrait and 21 in
        // landscape.
        int allCount = getSpanCount() * 3;
        if (tabs1 == null || tabs1.size() < allCount) {
            ViewStub stubView = root.findViewById(R.id.stub_recyclerview);
            // Once a ViewStub is inflated it leaves the hierarchy, so on a later bind findViewById
            // returns null and the stub is not inflated again.
            if (stubView != null)
                stubView.inflate();
            ViewPagerIndicator indicator = root.findViewById(R.id.view_pager_indicator);
            if (indicator != null) {
                ViewPager2 viewPager = root.findViewById(R.id.view_pager);
                indicator.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
            }
            RecyclerView recyclerView = root.findViewById(R.id.recyclerview);
            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setLayoutManager(new GridLayoutManager(root.getContext(), getSpanCount(), RecyclerView.VERTICAL, false));
                recyclerView.setAdapter(new SortTabAdapter((activity)));
            }

        } else {
            ViewStub stubView = root.findViewById(R.id.stub_view_pager);
            if (stubView != null)
                stubView.inflate();
            RecyclerView recyclerView = root.findViewById(R.id.recyclerview);
            if (recyclerView != null)
                recyclerView.setVisibility(View.GONE);
            // The extra "more" tab is counted in pageCount, so a full set of tabs always spills
            // onto at least one more page.
            TabInfo tabInfo = new TabInfo(R.string.more, 8);
            tabs1.add(tabInfo);
            // Pages are counted as size / allCount rounded up, after the "more" tab is added. In
            // portrait allCount is 12, so 13 tabs give 2 pages and exactly 24 tabs give 2 pages.
            // The first branch of the check below covers the partial last page.
            int pageCount = (tabs1.size() + allCount - 1) / allCount;
            ViewPagerIndicator indicator = root.findViewById(R.id.view_pager_indicator);
            ViewPager2 viewPager = root.findViewById(R.id.view_pager);
            if (indicator != null) {
                indicator.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                List<List<TabInfo>> listList = new ArrayList<>();
                for (int i = 0; i < pageCount; i++) {
                    List<TabInfo> tabItem1;
                    // Slices each page from the tab list. In landscape with 21 tabs, the "more"
                    // tab makes 22, giving 2 pages: sublists 0..21 and 21..22.
                    if ((i + 1) * allCount > tabs1.size()) {
                        tabItem1 = tabs1.subList(i * allCount, tabs1.size());
                    } else {
                        tabItem1 = tabs1.subList(i * allCount, (i + 1) * allCount);
                    }
                    listList.add(tabItem1);
                }
                NestedGridAdapter adapter = new NestedGridAdapter(activity, listList);
                viewPager.setAdapter(adapter);
                indicator.setCount(pageCount);
                indicator.setViewPager(viewPager);
                // Returns to the first page on each bind unless the hint animation is currently
                // fake-dragging the pager.
                if (!viewPager.isFakeDragging())
                    viewPager.setCurrentItem(0);
                // The hint runs only while the stored flag is false and starts 1.5 s after the
                // bind, once the pager has been laid out.
                boolean showed = SpUtils.getBoolean2("isShowSubTab", false);
                if (!showed) {
                    viewPager.postDelayed(() -> showSubTabHint(viewPager), 1500);
                }
            }
        }
    }

    /**
     * The flag is written before the animation starts, so the hint plays at most once even if it
     * is interrupted.
     */
    private void showSubTabHint(ViewPager2 viewPager) {
        SpUtils.putBoolean2("isShowSubTab", true);
        startAutoScroll(viewPager, 18, 1000);
    }

    public void refreshOnOrientation(@NonNull Configuration newConfig) {
        // Rebinds every row so that getSpanCount, which reads the current orientation, is applied
        // to tab pages and image groups.
        refreshAll(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    private void refreshAll(boolean landscape) {
        notifyItemRangeChanged(0, getItemCount());
    }

    private void bindRecentTitle(TitleHolder holder, final ExtraBean sub) {
        holder.itemView.setTag(sub);
    }

    private void bindTimeHeader(TimeHolder holder, final RecordBean sub) {
        holder.itemView.setTag(sub);
        // sub.duration is treated as an epoch-millisecond timestamp and compared with the current
        // time to produce relative text.
        if (CommonUtils.isSameDay(sub.duration, System.currentTimeMillis())) {
            long delta = (System.currentTimeMillis() - sub.duration) / 1000;
            long hour = delta / 3600;
            if (hour == 0) {
                if (CommonUtils.isSameMinute(sub.duration, System.currentTimeMillis())) {
                    holder.time.setText(R.string.just_now);
                } else {
                    // Whole minutes elapsed: 150 s gives 2 and the plural string. Under 120 s the
                    // singular string is used.
                    long m = delta / 60;
                    holder.time.setText(activity.getString(m > 1 ? R.string._mins_ago : R.string._min_ago, m));
                }
            } else {
                holder.time.setText(activity.getString(hour > 1 ? R.string._hours_ago : R.string._hour_ago, hour));
            }
        } else if (CommonUtils.isSameDay(sub.duration, System.currentTimeMillis() - 24 * 3600 * 1000)) {
            holder.time.setText(R.string.yesterday);
        } else {
            holder.time.setText(dateFormat.format(new Date(sub.duration)));
        }
    }

    /**
     * The bean's name is a path and its index is the item count shown under it; a count of 1 takes
     * the singular string.
     */
    private void bindFolderItem(SimpleItemHolder holder, final NamedIndex item) {
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(new ItemClickListener(activity, this));
        File f = new File(item.name);
        // Only this exact absolute path is labelled as internal storage; every other folder shows
        // its last path segment.
        if ("/storage/emulated/0".equals(f.getAbsolutePath())) {
            holder.name.setText(R.string.internal_storage);
        } else {
            holder.name.setText(f.getName());
        }
        holder.count.setText(MyApplication.getInstance()
                .getString(item.index == 1 ? R.string._item : R.string._items, item.index));
    }

    /**
     * The path comparison lets a file match even when the selection holds a different FileEntry2
     * instance for the same path, such as one gathered by refreshSelection.
     */
    public boolean isSelected(FileEntry2 item) {
        if (selectedItems.contains(item)) {
            return true;
        }
        for (FileEntry2 it2 : selectedItems) {
            if (item.getAbsolutePath().equals(it2.getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }

    private void bindVideoItem(CheckableItemHolder holder, final ItemSelection item, List<Object> payloads) {
        holder.checkBox.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
        holder.checkBox.setTag(item.item);
        // The listener is removed before setChecked so that restoring a reused row's state does
        // not run onCheckedChanged, which would add duplicates or start selection mode.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(isSelected(item.item));
        holder.checkBox.setOnCheckedChangeListener(this);
        holder.checkHint.setVisibility(isSelectionMode() ? View.GONE : View.VISIBLE);
        // The check zone's tag is the checkbox itself, so ItemClickListener toggles it and the
        // change reaches onCheckedChanged like a direct tick.
        holder.checkZone.setTag(holder.checkBox);
        holder.checkZone.setOnClickListener(new ItemClickListener(activity, this));

        // With a payload, as in enterSelection and exitSelection, only the selection widgets above
        // are refreshed; the thumbnail, text and click target keep their values from the last full
        // bind.
        if (!payloads.isEmpty()) {
            return;
        }
        holder.itemView.setTag(item);
        DrawableCrossFadeFactory fadeFactory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
        Glide.with(activity)
                .load(new VideoThumbnailModel(item.item.getAbsolutePath()))
                .placeholder(R.mipmap.pic_video_placeholder)
                .transform(
                        new CenterCrop(),
                        new RoundedCorners(DisplayUtils.dpToPx(activity, 2f))
                )
                .transition(DrawableTransitionOptions.with(fadeFactory))
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(holder.icon);
        holder.name.setText(item.item.getName());
        holder.size.setText(StorageFiles.formatSize(item.item.getLength()));
        // The bean's selected flag picks between two backgrounds; it is separate from whether the
        // checkbox is ticked.
        holder.itemView.setBackgroundResource(item.selected ? R.drawable.item_bottom_bg : R.drawable.center_item_bg);
        holder.itemView.setOnClickListener(new ItemClickListener(activity, this));
    }

    /**
     * Same selection handling as bindVideoItem, then a type icon that Glide may replace with an
     * audio cover or APK icon, plus an unzip shortcut for compressed files.
     */
    private void bindAudioItem(DetailedItemHolder holder, final SelectableItem item, List<Object> payloads) {
        holder.checkBox.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
        holder.checkBox.setTag(item.item);
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(isSelected(item.item));
        holder.checkBox.setOnCheckedChangeListener(this);
        holder.checkHint.setVisibility(isSelectionMode() ? View.GONE : View.VISIBLE);
        holder.checkZone.setTag(holder.checkBox);
        holder.checkZone.setOnClickListener(new ItemClickListener(activity, this));
        if (!payloads.isEmpty()) {
            return;
        }
        holder.itemView.setTag(item);
        final int iconRes = StorageFiles.getFileIconResource(item.item.getFile());
        holder.icon.setImageResource(iconRes);
        // Hidden first because holders are reused; only the compressed branch below shows it
        // again.
        holder.quickOperaIcon.setVisibility(View.GONE);
        final String path = item.item.getAbsolutePath();
        Object model = null;
        if (StorageFiles.isAudio(path)) {
            model = new AudioCoverKey(path);
        } else if (StorageFiles.isApk(path)) {
            model = new ApkIconModel(path);
        }
        // Files that are neither audio nor APK keep the static type icon set above. For the others
        // the same icon is the placeholder and the error image, so a failed load still shows it.
        if (model != null) {
            DrawableCrossFadeFactory fadeFactory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
            Glide.with(activity)
                    .load(model)
                    .placeholder(iconRes)
                    .error(iconRes)
                    .transform(
                            new CenterCrop(),
                            new RoundedCorners(DisplayUtils.dpToPx(MyApplication.getInstance(), 4.0f))
                    )
                    .transition(DrawableTransitionOptions.with(fadeFactory))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(holder.icon);
        }
        // The unzip icon appears only outside selection mode, so it does not compete with the
        // checkbox.
        if (StorageFiles.isCompressed(path)) {
            holder.quickOperaIcon.setImageResource(R.drawable.ic_unzip);
            if (!isSelectionMode()) {
                holder.quickOperaIcon.setVisibility(View.VISIBLE);
            }
        }
        holder.name.setText(item.item.getName());
        holder.size.setText(StorageFiles.formatSize(item.item.getLength()));
        holder.itemView.setBackgroundResource(item.selected ? R.drawable.item_bottom_bg : R.drawable.center_item_bg);
        holder.itemView.setOnClickListener(new ItemClickListener(activity, this));
    }

    private int getSpanCount() {
        // Seven columns in landscape and four in portrait; also sets the tab page size and the
        // number of images an image group shows.
        return isLandscape() ? 7 : 4;
    }
    private boolean isLandscape() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    /**
     * The row view is itself a RecyclerView. It gets a fresh grid and adapter on every bind, with
     * the column count of the current orientation.
     */
    private void bindImageGroup(LoadingHolder holder, final ItemList items) {
        holder.itemView.setTag(items);
        RecyclerView recyclerView = ((RecyclerView) holder.itemView);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, getSpanCount(), RecyclerView.VERTICAL, false));
        FileImageAdapter adapter = new FileImageAdapter(activity, this);
        List<FileEntry2> items1 = new ArrayList<>();
        // Takes at most one row of files: 4 in portrait, so a group of 10 shows 4 and passes 10 as
        // the total below.
        for (FileEntry2 file : items.items) {
            items1.add(file);
            if (items1.size() == getSpanCount()) {
                break;
            }
        }
        adapter.setItems(items1);
        adapter.setTotalCount(items.items.size());
        final int decorationCount = recyclerView.getItemDecorationCount();
        for (int i = 0; i < decorationCount; ++i) {
            recyclerView.removeItemDecorationAt(i);
        }
        // The spacing decoration is built with the current span count and the value 8.
        recyclerView.addItemDecoration(new ColumnSpacingDecoration(activity, getSpanCount(), 8));
        recyclerView.setAdapter(adapter);
    }

    private void bindHomeFooter(EmptyHolder holder, final SimpleBean footer) {
        holder.itemView.setTag(footer);
    }

    @Override
    public int getItemViewType(int position) {
        // The first matching instanceof decides, so the order of these checks fixes the type of a
        // bean that matches more than one class. A bean of none of these classes gets 0.
        BaseBean item = this.items.get(position);
        return item instanceof SdInfo ? 1
                : item instanceof PlaceholderBean ? 2
                : item instanceof ExtraBean ? 3
                : item instanceof RecordBean ? 4
                : item instanceof NamedIndex ? 5
                : item instanceof ItemSelection ? 6
                : item instanceof SelectableItem ? 7
                : item instanceof ItemList ? 8
                : item instanceof SimpleBean ? 9
                : item instanceof LabelBean ? 10
                : 0;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Glide.with fails for a destroyed activity, so the image is not cleared once the activity
        // is finishing or gone.
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        ImageView imageView = holder.itemView.findViewById(androidx.media.R.id.icon);
        if (imageView != null) {
            Glide.with(activity).clear(imageView);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setItems is called.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ticking any box outside selection mode first enters it with nothing selected, and only
        // then adds the ticked file.
        if (!isSelectionMode()) {
            Analytics.logEvent("NewFileManage", "CircleClick");
            enterSelection(null);
        }
        FileEntry2 item = (FileEntry2) buttonView.getTag();
        if (isChecked) {
            selectedItems.add(item);
        } else {
            deselectItem(item);
        }
        activity.setupToolbar();
        activity.updateSelectionTitle((selectedItems.size()));
    }

    /**
     * Removes only the first entry whose absolute path matches the given file.
     */
    private void deselectItem(FileEntry2 item) {
        for (int i = 0; i < selectedItems.size(); ++i) {
            if (selectedItems.get(i).getAbsolutePath().equals(item.getAbsolutePath())) {
                selectedItems.remove(i);
                break;
            }
        }
    }

    /**
     * Fakes a drag of offset pixels over duration ms, then repeats once in the reverse direction.
     * The net movement is zero, so the next page is only glimpsed.
     */
    private void startAutoScroll(ViewPager2 viewPager, int offset, int duration) {
        if (scrollAnimator.isRunning()) {
            return;
        }
        // Clears the listeners from an earlier run so that callbacks do not pile up on the shared
        // animator.
        scrollAnimator.removeAllUpdateListeners();
        scrollAnimator.removeAllListeners();
        scrollAnimator.setIntValues(0, -offset);
        scrollAnimator.setDuration(duration);
        // One repeat with RESTART runs 0..-offset a second time; onAnimationRepeat flips the
        // direction for that pass.
        scrollAnimator.setRepeatCount(1);
        scrollAnimator.setRepeatMode(ValueAnimator.RESTART);
        scrollAnimator.addUpdateListener(v -> onScrollAnimation(viewPager, v));
        scrollAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                scrollDirection = 1;
                lastDragValue = 0;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Ends the fake drag that the first update frame started, letting the pager
                // settle.
                viewPager.endFakeDrag();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // For example, a step from -2 to -6 drags by -4 in the first pass and by +4 in the
                // repeat.
                scrollDirection = -1;
                lastDragValue = 0;
            }
        });
        scrollAnimator.start();
    }

    private void onScrollAnimation(ViewPager2 viewPager, ValueAnimator v) {
        // The animated value is the position along 0..-offset; fakeDragBy takes the step since the
        // last frame.
        int value = (int) v.getAnimatedValue();
        int offset = (value - lastDragValue) * scrollDirection;
        lastDragValue = value;
        // The drag begins lazily on the first frame and stays open until onAnimationEnd.
        if (!viewPager.isFakeDragging()) {
            viewPager.beginFakeDrag();
        }
        viewPager.fakeDragBy(offset);
    }

    /**
     * One listener type serves storage cards, file rows, folders and check zones; what it does
     * depends only on the class of the clicked view's tag.
     */
    static class ItemClickListener implements View.OnClickListener {
        HomeAdapter owner;
        private final MainActivity activity;

        public ItemClickListener(MainActivity activity, HomeAdapter owner) {
            this.owner = owner;
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            Object item = v.getTag();
            if (item instanceof SdInfo) {
                SdInfo da = (SdInfo) item;
                // A mounted storage without a path cannot be browsed yet, so the tap only shows a
                // toast.
                if (da.isMounted() && da.getPath() == null) {
                    ToastHelper.show(R.string.otg_preparing);
                    return;
                }
                if (da.isRemovable()) {
                    Analytics.logEvent("HomepageClick", "SD");
                } else if (da.isMounted()) {
                    Analytics.logEvent("HomepageClick", "USB");
                } else {
                    Analytics.logEvent("HomepageClick", "Internal");
                }
                v.getContext().startActivity(new Intent(v.getContext(), FileExploreActivity.class).putExtra("data", da));
                owner.activity.finishSelection();
            } else if (item instanceof SelectableItem) {
                FileEntry2 fileEntry = ((SelectableItem) item).item;
                if (StorageFiles.isAudio(fileEntry.getAbsolutePath())) {
                    // The playlist is replaced by this single file at index 0 before playback
                    // starts.
                    FileEntry fileEntry1 = new FileEntry(fileEntry);
                    PlaylistManager.getInstance().clear();
                    PlaylistManager.getInstance().addItem(fileEntry1);
                    PlaylistManager.getInstance().setIndex(0);
                    FileOpener2.openAudio(fileEntry1, (Activity) v.getContext());
                } else if (StorageFiles.isCompressed(fileEntry.getAbsolutePath()) && SettingsUtils.getUseZip()) {
                    UnzipController unzipController = activity.getFunctionPane();
                    unzipController.setOutputPath(fileEntry.getAbsolutePath());
                    FileOpener2.openInSortedPage(unzipController, (Activity) v.getContext());
                } else if (StorageFiles.isApk(fileEntry.getAbsolutePath())) {
                    activity.getActivityResultHandler().onPathChosen(fileEntry.getAbsolutePath());
                } else {
                    FileOpener2.openFile(fileEntry, null, (Activity) v.getContext());
                }
                Analytics.logEvent("NewFileManage", "OpenClick");
                RateUtils.countLaunch();
            } else if (item instanceof ItemSelection) {
                // Opens the video as a one-item list starting at index 0.
                List<FileEntry2> list = new ArrayList<>();
                list.add(((ItemSelection) item).item);
                FileOpener2.openFileAt(list, 0, (Activity) v.getContext());
                Analytics.logEvent("NewFileManage", "OpenClick");
                RateUtils.countLaunch();
            } else if (item instanceof NamedIndex) {
                NamedIndex folder = (NamedIndex) item;
                v.getContext().startActivity(new Intent(v.getContext(), FileExploreActivity.class).putExtra("path", folder.name));
                Analytics.logEvent("NewFileManage", "NewFilesFolder");
                owner.activity.finishSelection();
            } else if (item instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) item;
                checkBox.toggle();
            }
        }
    }
}
