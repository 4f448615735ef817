/*
 * Shows one card per FileCategory, each in one of three states: loading while its items are null,
 * empty, or populated with a nested list of its CategoryItem entries. The nested list is driven by
 * SubItemAdapter, which picks each sub row's icon from a resource id or from the file at the sub
 * item's path. Tapping a populated card or its action button opens a screen chosen by the category
 * type, but only once the fragment reports it is ready. The hint color is resolved when the
 * adapter is built, and the zero-size color is resolved lazily through SizeColorFactory.
 */
package unnamed;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.material.button.MaterialButton;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.AllFileActivity;
import filemanger.manager.iostudio.manager.DuplicateActivity;
import filemanger.manager.iostudio.manager.JunkFileActivity;
import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;
import filemanger.manager.iostudio.manager.utils.glide.audio.AudioCoverKey;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class CleanerAdapter extends BaseCleanerAdapter<FileCategory> implements View.OnClickListener {

    private final CleanerFragment fragment;

    /**
     * Theme hint color, resolved once in the constructor and used for every card's size text.
     */
    private final int hintColor;
    /**
     * Resolved on the first getSizeColor call, which only happens for an empty, non-preselected
     * card whose size is zero.
     */
    private final Lazy sizeColor$delegate = LazyKt.lazy((Function0) SizeColorFactory.INSTANCE);

    public CleanerAdapter(CleanerFragment cleanerFragment) {
        this.fragment = cleanerFragment;
        this.hintColor = ThemeUtils.getThemeColorOrDefault(R.attr.color_hint_text);
    }

    @Override
    public void onBindViewHolder(CleanerViewHolder viewHolder, int position) {
        bindHolder(viewHolder, position);
    }

    @Override
    public CleanerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public CleanerViewHolder createHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cleaner, parent, false);
        return new CleanerViewHolder(root);
    }

    /**
     * Holders are recycled, so the hint, sub list and button are hidden on every bind before the
     * state is chosen. The size text is blank unless the size is positive.
     */
    public void bindHolder(CleanerViewHolder cleanerViewHolder, int position) {
        FileCategory itemData = getItem(position);
        if (itemData != null) {
            cleanerViewHolder.findImageView(R.id.item_icon).setImageResource(itemData.getIconRes());
            TextView title = cleanerViewHolder.findTextView(R.id.item_title);
            title.setText(itemData.getTitle());
            TextView size = cleanerViewHolder.findTextView(R.id.item_size);
            size.setText(itemData.getSize() > 0 ? StorageFiles.formatSize(itemData.getSize()) : "");
            size.setTextColor(hintColor);
            View progress = cleanerViewHolder.findView(R.id.item_load_progress);
            RecyclerView subList = cleanerViewHolder.findView(R.id.item_sub_list);
            MaterialButton operaBtn = cleanerViewHolder.findView(R.id.item_opera);
            TextView emptyHint = cleanerViewHolder.findTextView(R.id.item_empty_hint);
            View itemContent = cleanerViewHolder.findView(R.id.item_content);
            emptyHint.setVisibility(View.GONE);
            subList.setVisibility(View.GONE);
            operaBtn.setVisibility(View.GONE);
            // Null items means the category is still loading, so only the progress view shows.
            if (itemData.getItems() == null) {
                progress.setVisibility(View.VISIBLE);
                operaBtn.setOnClickListener(null);
            } else {
                progress.setVisibility(View.GONE);
                itemContent.setOnClickListener(null);
                if (itemData.getItems().isEmpty()) {
                    emptyHint.setVisibility(View.VISIBLE);
                    emptyHint.setText(itemData.getHint());
                    if (itemData.isPreselected()) {
                        //空文件类型也显示按钮
                        operaBtn.setVisibility(View.VISIBLE);
                        operaBtn.setText(itemData.getActionLabel());
                        operaBtn.setTag(itemData);
                        operaBtn.setOnClickListener(this);
                    } else if (itemData.getSize() == 0) {
                        size.setText(StorageFiles.formatSize(0L));
                        size.setTextColor(getSizeColor());
                    }
                } else {
                    // A populated card tags both the button and the content area with its
                    // category, so a tap on either reaches onClick with the same data.
                    subList.setVisibility(View.VISIBLE);
                    operaBtn.setVisibility(View.VISIBLE);
                    operaBtn.setText(itemData.getActionLabel());
                    operaBtn.setTag(itemData);
                    operaBtn.setOnClickListener(this);
                    itemContent.setTag(itemData);
                    itemContent.setOnClickListener(this);
                    List<FileCategory.CategoryItem> list = itemData.getItems();
                    bindSubList(subList, list);
                }
            }
        }
    }

    /**
     * Each bind builds a fresh layout manager and SubItemAdapter for the nested list.
     * suppressLayout(true) then blocks later layout and scroll calls on that nested list.
     */
    private final void bindSubList(RecyclerView subList, List<FileCategory.CategoryItem> data) {
        if (subList != null) {
            subList.setLayoutManager(new LinearLayoutManager(fragment.getContext()));
        }
        SubItemAdapter itemAdapter = new SubItemAdapter(fragment);
        itemAdapter.setData(data);
        if (subList != null) {
            subList.setAdapter(itemAdapter);
        }
        if (subList != null) {
            subList.suppressLayout(true);
        }
    }

    /**
     * Acts only when the tapped view is tagged with a FileCategory and the fragment reports it is
     * ready. Each handled type logs an event before building its intent, and any other type leaves
     * the intent null so nothing starts.
     */
    public void onClick(View v) {
        Intent intent = null;
        if (((v != null) ? v.getTag() : null) instanceof FileCategory && fragment.isReady()) {
            FileCategory.CategoryType type;
            FileCategory itemData = (FileCategory) v.getTag();
            if (itemData != null) {
                type = itemData.getType();
            } else type = null;
            if (type != null) {
                switch (type) {
                    case JUNK_FILE:
                        Analytics.logEvent("Cleaner", "CleanUp");
                        intent = new Intent(v.getContext(), JunkFileActivity.class);
                        break;
                    case DUPLICATE_FILE:
                        Analytics.logEvent("Cleaner", "DuplicateFilesMore");
                        intent = new Intent(v.getContext(), DuplicateActivity.class);
                        break;
                    case LARGE_FILE:
                        Analytics.logEvent("Cleaner", "LargeFilesMore");
                        intent = new Intent(v.getContext(), SortedActivity.class);
                        // The large-file screen gets 12 under the "type" extra.
                        intent.putExtra("type", 12);
                        break;
                    case ALL_FILE:
                        Analytics.logEvent("Cleaner", "AllFilesMore");
                        intent = new Intent(v.getContext(), AllFileActivity.class);
                        break;
                }
            }
            if (intent != null) {
                fragment.startActivity(intent);
            }
        }
    }

    /**
     * The lazy value comes back as a boxed Object and is unboxed here.
     */
    private final int getSizeColor() {
        return ((Number) sizeColor$delegate.getValue()).intValue();
    }

    /**
     * Binds the rows of one card's nested list. For these rows the detail string serves both as
     * the subtitle and as the file path used when the icon is loaded from the file.
     */
    public static final class SubItemAdapter extends BaseCleanerAdapter<FileCategory.CategoryItem> {

        private final CleanerFragment fragment;

        public SubItemAdapter(CleanerFragment cleanerFragment) {
            fragment = cleanerFragment;
        }

        @Override
        public void onBindViewHolder(CleanerViewHolder viewHolder, int position) {
            bindHolder(viewHolder, position);
        }

        @Override
        public CleanerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public CleanerViewHolder createHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cleaner_sub, parent, false);
            return new CleanerViewHolder(root);
        }

        public void bindHolder(CleanerViewHolder cleanerViewHolder, int position) {
            // Reads from the data list set in bindSubList.
            FileCategory.CategoryItem subItem = getItem(position);
            ImageView icon = cleanerViewHolder.findImageView(R.id.sub_icon);
            // -1 hides the icon, 0 loads it from the file, anything else is a drawable resource
            if (subItem.getCount() == -1) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setVisibility(View.VISIBLE);
                if (subItem.getCount() == 0) {
                    loadIcon(subItem.getDetail(), icon);

                } else {
                    icon.setImageResource(subItem.getCount());
                }
            }
            TextView title = cleanerViewHolder.findTextView(R.id.sub_title);
            title.setText(subItem.getName());
            // An empty or null detail hides the subtitle.
            if (TextUtils.isEmpty(subItem.getDetail())) {
                TextView subTitle = cleanerViewHolder.findTextView(R.id.sub_sub_title);
                subTitle.setVisibility(View.GONE);
            } else {
                TextView subTitle = cleanerViewHolder.findTextView(R.id.sub_sub_title);
                subTitle.setVisibility(View.VISIBLE);
                TextView subTitle1 = cleanerViewHolder.findTextView(R.id.sub_sub_title);
                subTitle1.setText(subItem.getDetail());
            }
            // A size of zero or less hides the size text.
            if (subItem.getSize() > 0) {
                TextView size = cleanerViewHolder.findTextView(R.id.sub_size);
                size.setVisibility(View.VISIBLE);
                TextView size1 = cleanerViewHolder.findTextView(R.id.sub_size);
                size1.setText(StorageFiles.formatSize(subItem.getSize()));
            } else {
                TextView size2 = cleanerViewHolder.findTextView(R.id.sub_size);
                size2.setVisibility(View.GONE);
            }
        }

        /**
         * Does nothing for a null path. Otherwise it first clears any pending request on the view
         * so a recycled row does not receive an older image. The first matching type check wins:
         * media and APK icons are loaded through the image library, and the other known types get
         * a fixed icon.
         */
        private final void loadIcon(String path, ImageView imageView) {
            if (path != null) {
                Glide.with(fragment).clear(imageView);
                DrawableCrossFadeFactory requestOptions = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
                int dpToPx = DisplayUtils.dpToPx(MyApplication.getInstance(), 4.0F);
                // Loaded images cache their transformed result on disk.
                if (StorageFiles.isVideo(path)) {
                    Glide.with(fragment).load(new VideoThumbnailModel(path)).placeholder(R.drawable.video_def)
                                    .error(R.drawable.video_def).transform(new CenterCrop(), new RoundedCorners(dpToPx))
                                    .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imageView);
                } else if (StorageFiles.isAudio(path)) {
                    Glide.with(fragment).load(new AudioCoverKey(path)).placeholder(R.drawable.audio_def)
                                    .transform(new CenterCrop(), new RoundedCorners(dpToPx))
                                    .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imageView);
                } else if (StorageFiles.isImage(path)) {
                    Glide.with(fragment).load(path).placeholder(R.drawable.img_def)
                                    .transform(new CenterCrop(), new RoundedCorners(dpToPx))
                                    .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imageView);
                } else if (StorageFiles.isArchive(path)) {
                    imageView.setImageResource(R.mipmap.type_zip);
                } else if (StorageFiles.isApk(path)) {
                    // Uses FitCenter instead of CenterCrop, so the icon is scaled to fit rather
                    // than cropped.
                    Glide.with(fragment).load(new ApkIconModel(path)).placeholder(R.drawable.apk_def)
                                    .transform(new FitCenter(), new RoundedCorners(dpToPx))
                                    .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imageView);
                } else if (StorageFiles.isPdf(path)) {
                    imageView.setImageResource(R.mipmap.type_pdf);
                } else if (StorageFiles.isPresentation(path)) {
                    imageView.setImageResource(R.mipmap.type_pptx);
                } else if (StorageFiles.isSpreadsheet(path)) {
                    imageView.setImageResource(R.mipmap.type_xls);
                } else if (StorageFiles.isDoc(path)) {
                    imageView.setImageResource(R.mipmap.type_doc);
                } else if (StorageFiles.isTxt(path)) {
                    imageView.setImageResource(R.mipmap.type_txt);
                } else {
                    imageView.setImageResource(R.drawable.type_unknown);
                }
            }
        }
    }

}
