/*
 * Binds the rows of a file-explorer list: each FileEntry2 shows a name, a size, its share of a
 * total, a thumbnail or type icon, a favorite mark and a selection checkbox, all drawing on the
 * sizes, counts and totals the fragment holds. When the fragment's current path is "/", rows
 * describe storage disks instead. Selection lives in the inherited `items` collection. A checkbox
 * change adds or removes the entry, then rebinds the row with payload 101, so only the checkbox
 * part is refreshed. Clicks read view tags to find their entry: in select mode they toggle the
 * checkbox, otherwise they open a folder in the fragment or open a file by its type.
 */
package unnamed

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.FileUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.managertask.phoenix.R
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.SortedActivity
import filemanger.manager.iostudio.manager.bean.FileEntry
import filemanger.manager.iostudio.manager.utils.DisplayUtils
import filemanger.manager.iostudio.manager.utils.FileOpener
import filemanger.manager.iostudio.manager.utils.FileOpener2
import filemanger.manager.iostudio.manager.utils.FileIntents
import filemanger.manager.iostudio.manager.utils.RateUtils
import filemanger.manager.iostudio.manager.utils.SettingsUtils
import filemanger.manager.iostudio.manager.utils.StorageFiles
import filemanger.manager.iostudio.manager.utils.glide.audio.AudioCoverKey
import filemanger.manager.iostudio.manager.view.UnzipController
import java.io.File

/**
 * One adapter instance is the click, long-click and checked-change listener for every row, so each
 * handler finds its entry or checkbox through the view tags set during binding.
 */
class FileListAdapter(private val fragment: ExploreFragment) : BaseCleanerAdapter<FileEntry2>(), View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CleanerViewHolder {
        return CleanerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_all_file, parent, false))
    }

    override fun onBindViewHolder(holder: CleanerViewHolder, position: Int, payloads: MutableList<Any>) {

        // The position is kept under the file_size id as a tag key, before the disk branch, so
        // onLongClick can pass it to fragment.selectRange.
        holder.itemView.setTag(R.id.file_size, position)

        val infoObj = getItem(position) as FileEntry2
        // The root path lists the storage disks instead of files
        if ("/" == fragment.currentPath) {
            bindDiskInfo(holder, infoObj)
            return
        }

        // The listener is cleared before isChecked is set. Otherwise a recycled checkbox would
        // fire onCheckedChanged with the new row's state and add or remove the wrong entry from
        // the selection.
        val cb_file = holder.findView<CheckBox>(com.obrobex.rate.R.id.checkbox)
        cb_file.visibility = if (fragment.isSelectMode()) View.VISIBLE else View.GONE
        // onCheckedChanged reads this tag to learn which entry the box belongs to.
        cb_file.tag = infoObj
        cb_file.setOnCheckedChangeListener(null)
        cb_file.isChecked = isSelected(infoObj)
        cb_file.setOnCheckedChangeListener(this)

        val checkHint = holder.findView<View>(R.id.check_hint)
        checkHint.visibility = if (fragment.isSelectMode()) View.GONE else View.VISIBLE

        val checkZone = holder.findView<View>(R.id.check_zone)
        // The check zone carries the checkbox itself as its tag. onClick's CheckBox branch then
        // toggles it, and the toggle goes through onCheckedChanged like a direct tap.
        checkZone.tag = cb_file

        checkZone.setOnClickListener(this)

        // Click and long-click in select mode read this tag to toggle the row's checkbox.
        holder.itemView.setTag(com.obrobex.rate.R.id.checkbox, cb_file)

        // A payload only refreshes the selection state
        if (payloads.isNotEmpty()) return

        // Rows are recycled, so the app badge is hidden first and only the directory branch below
        // may show it again.
        val appTag = holder.findView<View>(R.id.app_tag)
        appTag.visibility = View.GONE

        val nowSize = fragment.getSizeOf(infoObj.absolutePath)
        val sizeView: TextView = holder.findTextView(R.id.file_size)
        val sizeStr = StorageFiles.formatSize(nowSize)
        sizeView.text = sizeStr
        if (!infoObj.isDirectory2) {
            val childSizeTextView: View = holder.findTextView(R.id.dir_items)
            (childSizeTextView as TextView).text = ""

            // Cross-fade is enabled so the placeholder fades out while the loaded thumbnail fades
            // in.
            val crossFade = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
            // The type checks run in order and the first match wins, so a path matching several
            // predicates gets the earlier branch.
            if (StorageFiles.isVideo(infoObj.absolutePath)) {
                Glide.with(fragment)
                        .load(VideoThumbnailModel(infoObj.absolutePath))
                        .placeholder(R.drawable.video_def)
                        .error(R.drawable.video_def)
                        .transform(CenterCrop(),
                                RoundedCorners(
                                        DisplayUtils.dpToPx(
                                                fragment.activity,
                                                4f)))
                        .transition(DrawableTransitionOptions.withCrossFade(crossFade))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover))
            } else if (StorageFiles.isAudio(infoObj.absolutePath)) {
                Glide.with(fragment)
                        .load(AudioCoverKey(infoObj.absolutePath))
                        .placeholder(R.drawable.audio_def)
                        .transform(CenterCrop(),
                                RoundedCorners(
                                        DisplayUtils.dpToPx(
                                                fragment.activity,
                                                4f)))
                        .transition(DrawableTransitionOptions.withCrossFade(crossFade))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover))
            } else if (StorageFiles.isImage(infoObj.absolutePath)) {
                Glide.with(fragment).load(infoObj.absolutePath)
                        .placeholder(R.drawable.img_def)
                        .transform(CenterCrop(),
                                RoundedCorners(
                                        DisplayUtils.dpToPx(
                                                fragment.activity,
                                                4f)))
                        .transition(DrawableTransitionOptions.withCrossFade(crossFade))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover))
            } else if (StorageFiles.isArchive(infoObj.absolutePath)) {
                // Archives, PDFs, presentations, spreadsheets, documents and text files get fixed
                // type icons and start no Glide load.
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_zip)
            } else if (StorageFiles.isApk(infoObj.absolutePath)) {
                // APK icons use FitCenter instead of CenterCrop, so the whole icon stays visible
                // inside the rounded frame.
                Glide.with(fragment)
                        .load(ApkIconModel(infoObj.absolutePath))
                        .placeholder(R.drawable.apk_def)
                        .transform(FitCenter(),
                                RoundedCorners(
                                        DisplayUtils.dpToPx(
                                                fragment.activity,
                                                4f)))
                        .transition(DrawableTransitionOptions.withCrossFade(crossFade))
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(holder.findImageView(R.id.cover))
            } else if (StorageFiles.isPdf(infoObj.absolutePath)) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_pdf)
            } else if (StorageFiles.isPresentation(infoObj.absolutePath)) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_pptx)
            } else if (StorageFiles.isSpreadsheet(infoObj.absolutePath)) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_xls)
            } else if (StorageFiles.isDoc(infoObj.absolutePath)) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_doc)
            } else if (StorageFiles.isTxt(infoObj.absolutePath)) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.type_txt)
            } else {
                holder.findImageView(R.id.cover).setImageResource(R.drawable.type_unknown)
            }
        } else {
            val childSizeTextView: View = holder.findTextView(R.id.dir_items)
            // The plain folder icon is set for every directory. Only the small app_tag badge
            // varies by path.
            holder.findImageView(R.id.cover).setImageResource(R.drawable.ic_icon_folder)

            // A result of -1 means no built-in icon for this path. The badge view is cleared in
            // Glide first, so a load started for a recycled row cannot replace the resource set
            // here.
            val iconForPath = BaseFileListAdapter.getIconForPath(infoObj.absolutePath)
            if (iconForPath != -1) {
                Glide.with(fragment).clear(holder.findImageView(R.id.app_tag))
                holder.findView<View>(R.id.app_tag).visibility = View.VISIBLE
                holder.findImageView(R.id.app_tag).setImageResource(iconForPath)
            } else {
                // With no built-in icon, a non-empty root folder name is loaded through
                // ApkIconModel. If that fails, a same-named PNG in the app cache directory is
                // shown in grayscale.
                val rootFolderApp = BaseFileListAdapter.getRootFolderName(infoObj.absolutePath)
                if (!TextUtils.isEmpty(rootFolderApp)) {
                    holder.findView<View>(R.id.app_tag).visibility = View.VISIBLE
                    Glide.with(fragment).load(ApkIconModel(rootFolderApp!!))
                            .transform(FitCenter(),
                                    RoundedCorners(
                                            DisplayUtils.dpToPx(
                                                    MyApplication.getInstance(),
                                                    4f)))
                            .error(
                                    Glide.with(fragment).load(File(StorageFiles.getAppCacheDirectory(), "$rootFolderApp.png"))
                                            .transform(GrayscaleTransformation())
                            )
                            .skipMemoryCache(false)
                            .into(holder.findImageView(R.id.app_tag))
                }
            }
            // The plural string is used only above one, so 0 and 1 children both get the singular,
            // e.g. "0 item".
            val childrenCount = fragment.getCountOf(infoObj.absolutePath)
            val str = fragment.getString(if (childrenCount > 1) R.string._items else R.string._item, childrenCount)
            (childSizeTextView as TextView).text = str
        }
        // This is the share of fragment.totalBytes, e.g. 250 of 1000 bytes gives "25.00%". The
        // division is in float, so a zero total prints Infinity or NaN rather than throwing.
        val percentStr = String.format("%.2f%%", 100f * nowSize / fragment.totalBytes)
        val percentView: TextView = holder.findTextView(R.id.percent)
        percentView.text = percentStr



        val fileNameView: TextView = holder.findTextView(R.id.item_name)
        fileNameView.text = infoObj.name
        // A cached favorite time above the default 0 marks the entry as a favorite. The spacer and
        // heart icon show or hide together.
        val isFavorite = FavoriteDb.getInstance().getCachedFavoriteTime(infoObj.absolutePath, 0) > 0
        holder.findView<View>(R.id.space).visibility = if (isFavorite) View.VISIBLE else View.GONE
        holder.findView<View>(R.id.favorite_img).visibility = if (isFavorite) View.VISIBLE else View.GONE


        // The row is tagged with its entry last, so onClick and onLongClick resolve it through the
        // FileEntry2 branch.
        holder.itemView.tag = infoObj
        holder.itemView.setOnLongClickListener(this)
        holder.itemView.setOnClickListener(this)
    }

    /**
     * Disk rows find their disk by comparing paths in fragment.diskList. The share is computed
     * against that disk's own cached size, not fragment.totalBytes. The check zone is hidden, so
     * disks cannot be selected by checkbox.
     */
    private fun bindDiskInfo(holder: CleanerViewHolder, infoObj: FileEntry2?) {
        holder.findView<View>(R.id.check_zone).visibility = View.GONE
        for (it in fragment.diskList) {
            if (it.path == infoObj?.absolutePath) {
                holder.findTextView(R.id.item_name).text = it.name
                val count = fragment.getCountOf(infoObj?.absolutePath)
                holder.findTextView(R.id.dir_items)
                        .text = fragment.getString(if (count > 1) R.string._items else R.string._item, count)
                // A null entry maps to an empty path, so getSizeOf is called with a non-null
                // string.
                val nowSize = fragment.getSizeOf(infoObj?.absolutePath ?: "")
                val sizeView: TextView = holder.findTextView(R.id.file_size)
                val sizeStr = StorageFiles.formatSize(nowSize)
                sizeView.text = sizeStr
                holder.findImageView(R.id.cover).setImageResource(
                        if (it.isSdCard) R.mipmap.icon_sd_select else R.mipmap.icon_internal_select)

                val percentView: TextView = holder.findTextView(R.id.percent)
                // A disk with no cached size divides by 0L in float, so the text shows Infinity or
                // NaN, as for files.
                val percentStr = String.format("%.2f%%", 100f * nowSize / (fragment.sizeCache[it.path] ?: 0L))
                percentView.text = percentStr
            }
        }
        holder.itemView.tag = infoObj
        holder.itemView.setOnClickListener(this)
    }

    /**
     * A bind without payloads passes an empty list, so the full bind runs.
     */
    override fun onBindViewHolder(holder: CleanerViewHolder, position: Int) {
        onBindViewHolder(holder, position, arrayListOf())
    }

    /**
     * Glide.with needs an attached fragment, so the early return skips both the clear and the
     * super call once the fragment is detached.
     */
    override fun onViewRecycled(holder: CleanerViewHolder) {
        if (!fragment.isAdded) {
            return
        }

        val iconView: ImageView? = holder.findImageView(R.id.cover)
        if (iconView != null) {
            Glide.with(fragment).clear(iconView)
        }

        super.onViewRecycled(holder)
    }

    /**
     * Membership is first checked by equality, then by path. An entry rebuilt with the same path,
     * e.g. after a reload, still shows as selected.
     */
    private fun isSelected(info: FileEntry2): Boolean {
        if (items.contains(info)) return true
        for(item in items)
        {
            if (TextUtils.equals(item?.absolutePath, info.absolutePath)) return true
        }
        return false
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val infoObj = buttonView?.tag as FileEntry2

        // Checking the first box outside select mode enters select mode with no preselected entry,
        // then adds this entry below.
        if (isChecked && !fragment.isSelectMode()) {
            fragment.startSelect(null)
            Analytics.logEvent("AllFiles", "CircleClick")
        }

        if (isChecked)
            items.add(infoObj)
        else
            removeSelected(infoObj)

        // Payload 101 makes onBindViewHolder return right after the checkbox section. The row is
        // found with data.indexOf, which uses equality.
        notifyItemChanged(data.indexOf(infoObj), 101)

        fragment.refreshItemCount()
        fragment.updateSelectedCount(items.size)
    }

    private fun removeSelected(fileInfo2: FileEntry2) {
        // Removal is by path, so every selected copy with that path is dropped, matching the path
        // test in isSelected.
        items.removeAll { it.absolutePath == fileInfo2.absolutePath }
    }

    /**
     * Outside select mode a long press starts selection with this entry. Inside it, the press
     * toggles the row's checkbox. In both cases the stored position then goes to selectRange.
     * Returning true consumes the event, so no click follows.
     */
    override fun onLongClick(v: View?): Boolean {
        if (!fragment.isSelectMode()) {
            val fileInfo2 = v?.tag as FileEntry2
            fragment.startSelect(fileInfo2)
            Analytics.logEvent("AllFiles", "Longpress")
        } else {
            (v?.getTag(com.obrobex.rate.R.id.checkbox)).let { (it as? CheckBox)?.toggle() }
        }
        // The position tag is written before the disk branch, so any bound row has it. Disk rows
        // never register this listener, though.
        val pos = v?.getTag(R.id.file_size)
        if (pos is Int) {
            fragment.selectRange(pos)
        }
        return true
    }

    override fun onClick(v: View?) {
        // A FileEntry2 tag means a row was tapped. A CheckBox tag means its check zone was tapped.
        when (val infoObj = v?.tag) {
            is FileEntry2 -> {
                if (fragment.isSelectMode()) {
                    (v.getTag(com.obrobex.rate.R.id.checkbox)).let { (it as CheckBox).toggle() }
                } else {
                    if (infoObj.isDirectory2) {
                        // pushExplore runs only while the fragment is added. A late tap after
                        // detaching does nothing.
                        if(fragment.isAdded)
                        fragment.pushExplore(infoObj.path)
                    } else {
                        openFile(infoObj)
                    }
                }
            }
            is CheckBox -> {
                infoObj.toggle()
            }
        }
    }

    /**
     * Files are dispatched by type: APK first, then video, audio, image and archive. Media types
     * pass their siblings from the current list so the opened viewer can move between them.
     * countLaunch runs after every branch, even when nothing opens.
     */
    private fun openFile(dlFile: FileEntry2?) {
        Analytics.logEvent("AllFiles", "OpenFileClick")
        val item = dlFile!!
        if (StorageFiles.isApk(item.absolutePath)) {
            fragment.installHelper.installApk(item.absolutePath)
        } else if (StorageFiles.isVideo(item.absolutePath)) {
            // The index comes from equality within the filtered video list, so the viewer starts
            // at the tapped video.
            val videoList = data.filter { StorageFiles.isVideo(it.absolutePath) }
            val index = videoList.indexOf(item)
            FileOpener2.openFileAt(videoList, index, fragment.activity)
        } else if (StorageFiles.isAudio(item.absolutePath)) {
            // Audio siblings are converted to FileEntry and the tapped one is found by path. If no
            // path matches, nothing opens.
            val audioList = data.mapNotNull { if (StorageFiles.isAudio(it.absolutePath)) FileEntry(it) else null }
            val curPath = audioList.find { it.path == item.absolutePath }
            if (curPath != null) {
                FileOpener.openAudioList(audioList, curPath, fragment.activity)
            }
        } else if (StorageFiles.isImage(item.absolutePath)) {
            // Image siblings are also converted to FileEntry. If the tapped path is not found, the
            // index stays 0.
            val list = mutableListOf<FileEntry>()
            var index = 0
            data.forEach {
                if (StorageFiles.isImage(it.absolutePath)) {
                    list.add(FileEntry(it))
                }
            }
            list.find { it.path == item.absolutePath }?.let {
                index = list.indexOf(it)
            }
            // The store is cleared before the new list is added, so images from an earlier open do
            // not mix into this one.
            TempFileStore.clearItems()
            TempFileStore.addItems(list)
            FileOpener2.openImage(item, fragment.activity, index)
        } else if (StorageFiles.isArchive(item.absolutePath)) {
            // With the zip setting on, compressed files inside the recycle bin open generically,
            // and other compressed files go to the unzip screen if the fragment has a controller.
            // Otherwise the file opens with its MIME type and a flag set only when it is not
            // compressed.
            if (StorageFiles.isCompressed(item.absolutePath) && SettingsUtils.getUseZip()) {
                if (item.absolutePath.startsWith(StorageFiles.getRecycleBinDirectory().absolutePath)) {
                    FileOpener2.openFile(item, null, fragment.activity)
                } else {
                    val unzipController = fragment.getUnzipController()
                    if (unzipController != null) {
                        openSortedActivity(unzipController, item)
                    }
                }
            } else {
                FileOpener2.openFile(item, StorageFiles.getMimeType(item.absolutePath),
                        fragment.activity,
                        !StorageFiles.isCompressed(item.absolutePath))
            }
        } else {
            FileOpener2.openFile(item, null, fragment.activity)
        }
        RateUtils.countLaunch()
    }

    /**
     * The archive path becomes the controller's output path before the screen starts. The intent
     * carries type 13, code 4 and a one-element list holding the archive path.
     */
    private fun openSortedActivity(unzipController: UnzipController, item: FileEntry2) {
        unzipController.setOutputPath(item.absolutePath)
        Analytics.logEvent("OpenFileFormat", FileUtils.getFileExtension(item.absolutePath))

        val dataList = ArrayList<String>()
        dataList.add(item.absolutePath)
        fragment.startActivity(FileIntents.createAppIntent(fragment.context, SortedActivity::class.java)
                .putExtra("type", 13)
                .putExtra("code", 4)
                .putStringArrayListExtra("list", dataList))
    }
}
