/*
 * Shows the junk-cleaner results as a list of rows in three kinds: a storage-progress header,
 * collapsible section headers and file entries. The adapter is its own click and checkbox
 * listener. Row clicks expand or collapse a section by splicing its children into or out of
 * `data`, and checkbox changes add or remove entries in `items`. After a checkbox change, every
 * row is rebound with a payload, so only checkbox state is refreshed and the activity recomputes
 * its clean state. Section checkboxes show a tri-state derived from how many children are in
 * `items`. Icons load through Glide according to the entry's section and file type.
 */
package unnamed

import android.animation.ValueAnimator
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.managertask.phoenix.R
import filemanger.manager.iostudio.manager.JunkFileActivity
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.utils.DisplayUtils
import filemanger.manager.iostudio.manager.utils.StorageFiles
import filemanger.manager.iostudio.manager.utils.glide.audio.AudioCoverKey
import filemanger.manager.iostudio.manager.view.StorageProgressView

/**
 * One adapter instance serves as the click and checked-change listener for every row, so both
 * callbacks identify their row through view tags rather than positions.
 */
class JunkFileAdapter(private val activity: JunkFileActivity) : BaseCleanerAdapter<FileListEntry>(), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

    /**
     * The view type from getItemViewType picks the layout: 1 inflates a file row, 2 inflates the
     * progress header, and anything else (0) inflates a section header.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): CleanerViewHolder {
        return when(i) {
            1 -> CleanerViewHolder(
                LayoutInflater.from(
                    viewGroup.context
                ).inflate(R.layout.item_junk_file, viewGroup, false)
            )
            2 -> CleanerViewHolder(
                LayoutInflater.from(
                    viewGroup.context
                ).inflate(R.layout.item_junk_progress, viewGroup, false)
            )
            else -> CleanerViewHolder(
                LayoutInflater.from(
                    viewGroup.context
                ).inflate(R.layout.item_junk_file_section, viewGroup, false)
            )
        }
    }

    override fun onBindViewHolder(cleanerViewHolder: CleanerViewHolder, i: Int, list: List<Any>) {
        // The entry may be null only on the progress path; every other path below dereferences it
        // with !!.
        var item = getItem(i) as FileListEntry?
        val itemViewType = getItemViewType(i)
        if (itemViewType == 2) {
            bindStorageProgress(item, cleanerViewHolder)
            return
        }
        // The checkbox is stored on the root under the checkbox id so that onClick can toggle it
        // when the whole row is tapped.
        val checkBox = cleanerViewHolder.findView(com.obrobex.rate.R.id.checkbox) as CheckBox
        checkBox.tag = item
        cleanerViewHolder.root.setTag(com.obrobex.rate.R.id.checkbox, checkBox)
        // The button drawable is reset on every bind because a recycled header may still carry the
        // half-check drawable.
        checkBox.setButtonDrawable(R.drawable.check_box_button)
        // The listener is detached before isChecked is set, so binding does not fire
        // onCheckedChanged and change `items`; it is reattached after the state is settled.
        checkBox.setOnCheckedChangeListener(null)
        if (itemViewType == 0) {
            // While a section is flagged selected, its checkbox is hidden and its load progress
            // bar is shown further down.
            checkBox.visibility = if (item!!.isSelected) View.GONE else View.VISIBLE
            val checkState = computeSectionCheckState(item)
            // State -1 means the section has no child list, so there is nothing to check and the
            // box is hidden.
            if (checkState != -1) {
                when (checkState) {
                    1 -> {
                        checkBox.isChecked = false
                        // A partly checked section is left unchecked but shows the half-check
                        // drawable. Tapping it then checks it, which adds every child.
                        checkBox.setButtonDrawable(R.drawable.ic_icon_half_check)
                    }
                    2 -> checkBox.isChecked = true
                    else -> checkBox.isChecked = false
                }
            } else {
                checkBox.visibility = View.GONE
            }
        } else {
            checkBox.isChecked = isItemChecked(item!!)
        }
        checkBox.setOnCheckedChangeListener(this)
        // A non-empty payload list comes from notifyItemRangeChanged in onCheckedChanged, so only
        // the checkbox needs refreshing and the rest of the bind is skipped.
        if (list.size > 0) {
            return
        }
        val fileSize = cleanerViewHolder.findTextView(R.id.file_size)
        fileSize.text = StorageFiles.formatSize(item!!.totalSize)
        // The entry is stored as the root's tag so that onClick can recover which row was tapped.
        cleanerViewHolder.root.setTag(item)
        cleanerViewHolder.root.setOnClickListener(this)
        if (itemViewType == 0) {
            var sectionName: CharSequence = ""
            val titleView = cleanerViewHolder.findTextView(androidx.media.R.id.title)
            when (item!!.sectionType) {
                FileListEntry.SectionType.APP_CACHE -> sectionName = activity.getString(R.string.app_cache)
                FileListEntry.SectionType.RECYCLE_BIN -> sectionName = activity.getString(R.string.recycle_bin)
                FileListEntry.SectionType.APKS -> sectionName = activity.getString(R.string.apks)
                FileListEntry.SectionType.REDUNDANT_FILES -> sectionName = activity.getString(R.string.redundant_file)
                else -> {
                }
            }
            titleView.text = sectionName
            // A section that is still loading and has counted nothing yet hides its size instead
            // of showing zero.
            fileSize.visibility =
                if (item.totalSize == 0L && item.isSelected) View.GONE else View.VISIBLE
            val section_arrow = cleanerViewHolder.findView<View>(R.id.section_arrow)
            // The arrow has 0 degrees of rotation when expanded and is flipped 180 degrees when
            // collapsed.
            section_arrow.rotation =
                (if (item.sectionState == FileListEntry.SectionState.EXPANDED) 0.0f else 180.0f).toFloat()
            val progressBar = cleanerViewHolder.findView(R.id.load_progress) as ProgressBar
            progressBar.visibility = if (item.isSelected) View.VISIBLE else View.GONE
            return
        }
        val titleView = cleanerViewHolder.findTextView(androidx.media.R.id.title)
        titleView.text = item.title
        val subTitle = cleanerViewHolder.findTextView(R.id.sub_title)
        when (item.sectionType) {
            FileListEntry.SectionType.APKS -> {
                subTitle.visibility = View.VISIBLE
                subTitle.text = item.subtitle
            }
            FileListEntry.SectionType.REDUNDANT_FILES -> {
                subTitle.visibility = View.VISIBLE
                subTitle.text = item.path
            }
            else -> {
                subTitle.visibility = View.GONE
            }
        }
        val item_view = cleanerViewHolder.findView<View>(R.id.item_view)
        // The row background follows the entry's place within its section, so a group of rows
        // reads as one card with rounded ends; middle rows use the center background.
        var backgroundRes = when(item.position) {
            FileListEntry.ItemPosition.FIRST -> R.drawable.bg_junk_background_first
            FileListEntry.ItemPosition.LAST -> R.drawable.bg_junk_background_last
            FileListEntry.ItemPosition.ONLY_ONE -> R.drawable.bg_junk_background
            else -> R.drawable.bg_junk_background_center
        }
        item_view.setBackgroundResource(backgroundRes)
        val imageView = cleanerViewHolder.findImageView(R.id.file_icon)
        val transitionFactory =
            DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
        // A 4dp corner radius, converted to pixels, is shared by every Glide transform below.
        val dpToPx = DisplayUtils.dpToPx(MyApplication.getInstance(), 4.0f)
        if (item.sectionType == FileListEntry.SectionType.APP_CACHE) {
            // App-cache rows load their icon from the entry's subtitle rather than its path.
            Glide.with(activity).load(ApkIconModel(item.subtitle)).placeholder(R.drawable.apk_def_small).error(R.drawable.apk_def_small).transform(FitCenter(), RoundedCorners(dpToPx))
                .transition(DrawableTransitionOptions.withCrossFade(transitionFactory))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imageView)
        } else if (item.isExpanded) {
            // Any pending Glide request is cleared first so that a late load cannot overwrite the
            // static folder icon on a recycled view.
            Glide.with(activity).clear(imageView)
            imageView.setImageResource(R.drawable.ic_icon_folder)
        } else {
            loadFileIcon(item.path, imageView)
        }
    }

    private fun bindStorageProgress(
        item: FileListEntry?,
        cleanerViewHolder: CleanerViewHolder
    ) {
        if (item != null) {
            val storageProgressView =
                cleanerViewHolder.findView(R.id.storage_progress) as StorageProgressView
            // The header has three states. While the entry is selected it shows loading. When
            // selection ends mid-animation, it stops loading and animates its height. Otherwise it
            // resets and is given a fixed height.
            storageProgressView.setSize(item.size)
            if (item.isSelected) {
                storageProgressView.setLoad(true)
            } else if (storageProgressView.isAnimating()) {
                storageProgressView.setLoad(false)
                cleanerViewHolder.findView<View>(R.id.ic_broom).visibility = View.GONE
                // Shrink the header to half its height once loading finishes
                val height = cleanerViewHolder.root.height
                // Animates from the current laid-out height to half of it over 300 ms; for
                // example, 480 px becomes 240 px. If the root has not been laid out yet, its
                // height is 0 and nothing visibly changes.
                val animator = ValueAnimator.ofInt(*intArrayOf(height, height / 2))
                animator.addUpdateListener(HeightUpdateListener(cleanerViewHolder, item))
                animator.duration = 300
                animator.start()
            } else {
                cleanerViewHolder.findView<View>(R.id.ic_broom).visibility = View.GONE
                storageProgressView.reset()
                // The fixed height is posted so that it is applied after the current bind, from
                // the view's message queue.
                storageProgressView.post(ItemHeightRunnable(cleanerViewHolder, item))
            }
        }
    }

    override fun onBindViewHolder(cleanerViewHolder: CleanerViewHolder, i: Int) {
        // All binding is done in the payloads overload
    }

    // 2 = storage progress header, 1 = file entry, 0 = section header
    override fun getItemViewType(i: Int): Int {
        val fileListEntry = data!![i] as FileListEntry
        // STORAGE_PROGRESS is tested first, so that entry is always type 2 whatever its
        // sectionState.
        return if (fileListEntry.sectionType == FileListEntry.SectionType.STORAGE_PROGRESS) 2 else if (fileListEntry.sectionState == FileListEntry.SectionState.NOT_SECTION) 1 else 0
    }

    override fun onClick(view: View?) {
        val tag = view?.getTag()
        if (tag is FileListEntry) {
            // Position is found by equality in `data`, so it depends on the tagged entry still
            // being in the list.
            var position = data.indexOf(tag)
            when (tag.sectionState) {
                FileListEntry.SectionState.NOT_SECTION -> {
                    val checkBox = view?.getTag(com.obrobex.rate.R.id.checkbox)
                    if (checkBox is CheckBox) {
                        // Toggling the stored checkbox routes a row tap through onCheckedChanged,
                        // just like a direct tap on the box.
                        checkBox.toggle()
                    }
                }
                FileListEntry.SectionState.UNEXPANDED -> {
                    val children = tag.children
                    // A section with a null or empty child list stays collapsed, because there are
                    // no rows to insert.
                    if (children != null && children.size > 0) {
                        tag.sectionState = FileListEntry.SectionState.EXPANDED
                        notifyItemChanged(position)
                        // Children are inserted right after their header; for example, a header at
                        // position 3 with 4 children fills positions 4 to 7.
                        data.addAll(position + 1, children)
                        notifyItemRangeInserted(position + 1, children.size)
                    }
                }
                FileListEntry.SectionState.EXPANDED -> {
                    val children = tag.children
                    if (children != null) {
                        val size = children.size
                        tag.sectionState = FileListEntry.SectionState.UNEXPANDED
                        notifyItemChanged(position)
                        // Collapsing removes the children by value but reports the range directly
                        // after the header, which matches where expansion placed them.
                        data.removeAll(children)
                        notifyItemRangeRemoved(position + 1, size)
                    }
                }
                else -> {
                }
            }
        }
    }

    override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
        if (compoundButton == null) return
        val tag = compoundButton.tag
        if (tag is FileListEntry) {
            if (tag.sectionState == FileListEntry.SectionState.NOT_SECTION) {
                if (isChecked && !items.contains(tag)) {
                    items.add(tag)
                } else {
                    items.remove(tag)
                }
            } else {
                val children = tag.children
                if (children != null) {
                    // Checking a section adds each child that is not already present, so `items`
                    // gets no duplicates from this path.
                    if (isChecked) {
                        for (fileListEntry in children) {
                            if (!items.contains(fileListEntry)) {
                                items.add(fileListEntry)
                            }
                        }
                    } else {
                        items.removeAll(children)
                    }
                }
            }
            // The payload `true` makes each rebind take the early return in onBindViewHolder,
            // refreshing checkboxes and section tri-states without reloading icons.
            notifyItemRangeChanged(0, itemCount, true)
            // The activity is told after each change, so anything it derives from the checked set
            // stays in step.
            activity.refreshCleanState()
        }
    }

    // -1 = no children, 0 = none checked, 1 = partly checked, 2 = all checked
    private fun computeSectionCheckState(fileListEntry: FileListEntry): Int {
        // Each child is tested for membership in `items`, and two flags track whether any child is
        // checked and whether every child is. For example, 2 of 3 checked clears both flags and
        // gives 1; an empty list gives 0.
        val children = fileListEntry.children
        if (children == null) {
            return -1
        } else if (children.isEmpty()) {
            return 0
        } else {
            var noneChecked = true
            var allChecked = true
            for (child in children) {
                if (items.contains(child)) {
                    noneChecked = false
                } else {
                    allChecked = false
                }
            }
            if (allChecked) {
                return 2
            }
            return if (!noneChecked) 1 else 0
        }
    }

    private fun isItemChecked(fileListEntry: FileListEntry): Boolean {
        // File rows show checked exactly when their entry is in `items`.
        return items.contains(fileListEntry)
    }

    private class ItemHeightRunnable(
        private val holder: CleanerViewHolder?,
        private val item: FileListEntry?
    ) :
        Runnable {
        override fun run() {
            // Sets the header to 220dp in landscape or 120dp otherwise, converted to pixels, then
            // requests layout so the new height applies.
            holder!!.root.layoutParams.height = DisplayUtils.dpToPx(MyApplication.getInstance(),
                if (holder.root.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 220.0f else 120.0f
            )
            holder.root.requestLayout()
        }

    }
    private class HeightUpdateListener(
        private val holder: CleanerViewHolder, private val fileListEntry:
        FileListEntry
    ) :
        ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
            // Each animation frame writes the animated value into the root's layout height and
            // relayouts, which produces the shrinking effect.
            val intValue = valueAnimator.animatedValue as Int
            holder.root.layoutParams.height = intValue
            holder.root.requestLayout()
        }
    }

    private fun loadFileIcon(path: String?, imageView: ImageView) {
        // A null path leaves the image view as it is.
        if (path == null) return
        // Clearing first cancels any earlier request on this recycled view before a new load or a
        // static resource is set.
        Glide.with(activity).clear(imageView)
        val transitionFactory =
            DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
        val dpToPx = DisplayUtils.dpToPx(MyApplication.getInstance(), 4.0f)
        // The checks run in order and the first match wins. Video, audio, image and APK files load
        // through Glide; the other types get a fixed type icon, with an unknown icon as the
        // fallback.
        if (StorageFiles.isVideo(path)) {
            Glide.with(activity).load(VideoThumbnailModel(path)).placeholder(R.drawable.video_def).error(R.drawable.video_def).transform(CenterCrop(), RoundedCorners(dpToPx))
                .transition(DrawableTransitionOptions.withCrossFade(transitionFactory))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imageView)
        } else if (StorageFiles.isAudio(path)) {
            Glide.with(activity).load(AudioCoverKey(path)).placeholder(R.drawable.audio_def).transform(CenterCrop(), RoundedCorners(dpToPx))
                .transition(DrawableTransitionOptions.withCrossFade(transitionFactory))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imageView)
        } else if (StorageFiles.isImage(path)) {
            Glide.with(activity).load(path).placeholder(R.drawable.img_def)
                .transform(CenterCrop(), RoundedCorners(dpToPx))
                .transition(DrawableTransitionOptions.withCrossFade(transitionFactory))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imageView)
        } else if (StorageFiles.isArchive(path)) {
            // Archive, PDF, presentation, spreadsheet, document and text files are not loaded
            // through Glide; they use a bundled type icon.
            imageView.setImageResource(R.mipmap.type_zip)
        } else if (StorageFiles.isApk(path)) {
            Glide.with(activity).load(ApkIconModel(path)).placeholder(R.drawable.apk_def).transform(FitCenter(), RoundedCorners(dpToPx))
                .transition(DrawableTransitionOptions.withCrossFade(transitionFactory))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imageView)
        } else if (StorageFiles.isPdf(path)) {
            imageView.setImageResource(R.mipmap.type_pdf)
        } else if (StorageFiles.isPresentation(path)) {
            imageView.setImageResource(R.mipmap.type_pptx)
        } else if (StorageFiles.isSpreadsheet(path)) {
            imageView.setImageResource(R.mipmap.type_xls)
        } else if (StorageFiles.isDoc(path)) {
            imageView.setImageResource(R.mipmap.type_doc)
        } else if (StorageFiles.isTxt(path)) {
            imageView.setImageResource(R.mipmap.type_txt)
        } else {
            imageView.setImageResource(R.drawable.type_unknown)
        }
    }
}
