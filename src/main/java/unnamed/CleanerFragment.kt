/*
 * Builds and fills the cleaner screen, a vertical list of file categories: junk, all files,
 * duplicates and large files. After inflation, the category rows are set on the adapter first,
 * then coroutines in the fragment's own scope compute each category's total size and up to two
 * preview items on the IO dispatcher. Back on the calling context, each result is written into the
 * row of the matching type and only that position is redrawn. The all-files load clears the
 * duplicate finder and refreshes the folder-size cache, and the duplicate scan joins that job
 * before it starts. On resume, sections that have finished loading once are recomputed.
 */
package unnamed

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.managertask.phoenix.R
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.utils.DiskUtils
import filemanger.manager.iostudio.manager.utils.DuplicateFinder
import filemanger.manager.iostudio.manager.utils.MediaUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CleanerFragment : BaseScopedFragment() {

    private var recyclerView: RecyclerView? = null
    private var adapter: CleanerAdapter? = null
    /**
     * Becomes true only once the first all-files load has written its row, so onResume recomputes
     * that section only after it has loaded once.
     */
    private var allFilePending = false
    /**
     * Set the same way by loadDuplicateFiles; afterwards onResume re-filters the cached groups
     * instead of running a full scan.
     */
    private var duplicatePending = false

    override fun getLayoutResId(): Int {
        return R.layout.frag_cleaner
    }

    override fun onViewInflated(view: View?) {
        activity?.run {
            setTitle(R.string.cleaner)
        }
        view?.run {
            val gradient = findViewById<View>(R.id.gradient)
            recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
            val manager = LinearLayoutManager(activity)
            recyclerView?.run {
                layoutManager = manager
                // Without an item animator, notifyItemChanged redraws a row in place without the
                // default change animation.
                itemAnimator = null
            }
            this@CleanerFragment.adapter = CleanerAdapter(this@CleanerFragment)
            recyclerView?.adapter = this@CleanerFragment.adapter
            gradientListener = ScrollGradientListener(gradient)
            recyclerView?.addOnScrollListener(gradientListener!!)
        }
        // The category rows must be on the adapter before the loads start, because each load finds
        // its row by type in adapter data and does nothing if no row matches.
        buildCleanerItems()
        loadFiles()
    }

    override fun getTitle2(): String {
        return getString(R.string.cleaner)
    }

    override fun onResume() {
        super.onResume()
        Analytics.logEvent("Cleaner")
        if (allFilePending) {
            loadAllFiles()
        }
        if (duplicatePending) {
            refreshDuplicateFiles()
        }
        // Large files have no pending flag, so they are queried again on every resume.
        loadLargeFiles()
    }

    private fun buildCleanerItems() {
        val items = arrayListOf<FileCategory>()
        items.add(JunkFilesCategory().apply {
            // The junk row starts with an empty item list, and nothing in this class fills it.
            this.items = arrayListOf()
        })
        items.add(AllFilesCategory())
        items.add(DuplicateFilesCategory())
        items.add(LargeFilesCategory())
        this.adapter?.setData(items)
    }

    private fun loadFiles() {
        loadAllFiles()
        loadDuplicateFiles()
    }

    // the duplicate scan waits for this job before it starts
    private var cacheJob: Job? = null
    private fun loadAllFiles() = launch {
        var cache: HashMap<String, Long>? = null
        // Clears the duplicate finder's state and reads the folder-size cache off the main thread.
        // If the read returns a map, it is saved back on IO before the sizes below are computed.
        cacheJob = launch(Dispatchers.IO) {
            DuplicateFinder.getInstance().clear2()
            cache = FolderSizeCache.getInstance().loadCache()
        }
        cacheJob?.join()
        cache?.run {
            withContext(Dispatchers.IO) {
                FolderSizeCache.getInstance().saveCache(this@run)
            }
        }
        // Written inside the IO block and read only after await, so the row gets the sum computed
        // there.
        var size = 0L
        val list = async(Dispatchers.IO) {
            val items = arrayListOf<FileCategory.CategoryItem>()
            val disks = DiskUtils.getAllDisks().filter { !it.isUsb }
            // With several non-USB disks there is one row per disk, and setCount carries an icon
            // resource id. For example, disks of 10 GB and 5 GB give two rows and a section total
            // of 15 GB.
            if (disks.size > 1) {
                for (disk in disks) {
                    val item = FileCategory.CategoryItem(disk.name)
                    item.setCount(if (disk.isSdCard) R.mipmap.icon_sd_select else R.mipmap.icon_internal_select)
                    item.size = FolderSizeCache.getInstance().getDirSize(disk.path)
                    JavaFileEntry(disk.path).listFiles()?.run {
                        item.detail = MyApplication.getAppContext().getString(
                            if (this.size > 1) R.string._items else R.string._item,
                            this.size
                        )
                    }
                    size += item.size
                    items.add(item)
                }
            } else if (disks.size == 1) {
                val file = File(disks[0].path)
                size = FolderSizeCache.getInstance().getDirSize(disks[0].path)
                file.listFiles()?.run {
                    if (this.isNotEmpty()) {
                        if (this.size > 1) {
                            // largest entries first
                            this.sortWith { o1, o2 ->
                                val size11 = if (o2.isDirectory) {
                                    FolderSizeCache.getInstance().getDirSize(o2.absolutePath)
                                } else {
                                    o2.length()
                                }
                                val size22 = if (o1.isDirectory) {
                                    FolderSizeCache.getInstance().getDirSize(o1.absolutePath)
                                } else {
                                    o1.length()
                                }
                                size11.compareTo(size22)
                            }
                        }
                        this.forEachIndexed { index, f ->
                            if (index < 2) {
                                val item = FileCategory.CategoryItem(f.name)
                                // Folders get the folder icon, and plain files pass 0.
                                item.setCount(if (f.isDirectory) R.drawable.ic_icon_folder else 0)
                                item.size = if (f.isDirectory) {
                                    FolderSizeCache.getInstance().getDirSize(f.absolutePath)
                                } else {
                                    f.length()
                                }
                                if (f.isDirectory) {
                                    f.listFiles()?.run {
                                        item.detail = MyApplication.getAppContext().getString(
                                            if (this.size > 1) R.string._items else R.string._item,
                                            this.size
                                        )
                                    }
                                } else {
                                    item.detail = f.absolutePath
                                }
                                items.add(item)
                            }
                        }
                    }
                }
            }
            items
        }.await()
        // Only the first ALL_FILE row is updated. return@launch ends the coroutine there, so the
        // pending flag is set only when such a row exists.
        adapter?.run {
            data?.forEachIndexed { index, data ->
                if (data.type == FileCategory.CategoryType.ALL_FILE) {
                    data.items = list
                    data.size = size
                    adapter?.notifyItemChanged(index)
                    allFilePending = true
                    return@launch
                }
            }
        }
    }

    private fun loadDuplicateFiles() = launch {
        // Waits for the all-files cache job, which clears the duplicate finder, so the scan does
        // not run while that clear is in progress.
        cacheJob?.join()
        var size2 = 0L
        val list = async(Dispatchers.IO) {
            val groups = DuplicateFinder.getInstance().findDuplicates()
            // The total adds the length of every path in every group. For example, one group of
            // three 2 MB copies adds 6 MB.
            groups.forEach { group ->
                group.forEach {
                    val file = File(it)
                    size2 += file.length()
                }
            }
            groups
        }.await()
        adapter?.run {
            data?.forEachIndexed { index, data2 ->
                if (data2.type == FileCategory.CategoryType.DUPLICATE_FILE) {
                    val data = arrayListOf<FileCategory.CategoryItem>()
                    // Previews come only from the first group's first two paths. With no groups,
                    // the items become empty but the row keeps its previous size.
                    if (list.isNotEmpty()) {
                        list[0].forEachIndexed { index2, path ->
                            if (index2 < 2) {
                                val file = File(path)
                                val item = FileCategory.CategoryItem(file.name)
                                item.detail = path
                                item.size = file.length()
                                data.add(item)
                            }
                        }
                        data2.size = size2
                    }
                    data2.items = data
                    adapter?.notifyItemChanged(index)
                    duplicatePending = true
                    return@launch
                }
            }
        }
    }

    /**
     * Re-checks the groups kept from the last scan without scanning again. Paths that no longer
     * exist are removed, and groups left with fewer than two paths are dropped. For example,
     * [a,b,c] with c deleted becomes [a,b], and [d,e] with e deleted is removed. The sizes of the
     * remaining paths are summed, and the previews come from the first surviving group.
     */
    private fun refreshDuplicateFiles() = launch {
        var size2 = 0L
        val list = async(Dispatchers.IO) {
            // If the finder has no groups, everything stays null, the list is empty and the size
            // is 0.
            val groups = DuplicateFinder.getInstance().getGroups()?.toMutableList()
            groups?.forEach { group ->
                group.removeAll {
                    val file = File(it)
                    !file.exists()
                }
            }
            val filteredList = groups?.filter {
                it.size > 1
            }
            val items = arrayListOf<FileCategory.CategoryItem>()
            filteredList?.forEachIndexed { index, group ->
                group.forEachIndexed { i, path ->
                    val file = File(path)
                    size2 += file.length()

                    if (index == 0 && i < 2) {
                        val item = FileCategory.CategoryItem(file.name)
                        item.detail = path
                        item.size = file.length()
                        items.add(item)
                    }
                }
            }

            items
        }.await()
        adapter?.run {
            data?.forEachIndexed { index, data2 ->
                if (data2.type == FileCategory.CategoryType.DUPLICATE_FILE) {
                    data2.size = size2
                    data2.items = list
                    adapter?.notifyItemChanged(index)
                    return@launch
                }
            }
        }
    }

    /**
     * Queries large files through MediaUtils, sums their lengths, and shows the first two as
     * previews.
     */
    private fun loadLargeFiles() = launch {
        var size2 = 0L
        val list = async(Dispatchers.IO) {
            val files = MediaUtils.queryLargeFiles()
            files?.forEach {
                size2 += it.length
            }
            files
        }.await()
        adapter?.run {
            val data = arrayListOf<FileCategory.CategoryItem>()
            list?.forEachIndexed { index, file ->
                if (index < 2) {
                    val item = FileCategory.CategoryItem(file.name)
                    item.detail = file.absolutePath
                    item.size = file.length
                    data.add(item)
                }
            }

            this.data?.forEachIndexed { index, data2 ->
                if (data2.type == FileCategory.CategoryType.LARGE_FILE) {
                    data2.size = size2
                    data2.items = data
                    adapter?.notifyItemChanged(index)
                    return@launch
                }
            }
        }
    }

    /**
     * Kept so onDestroyView can remove the same listener instance that was added to the list.
     */
    private var gradientListener: ScrollGradientListener? = null

    override fun onDestroyView() {
        super.onDestroyView()
        // This detaches the listener added in onViewInflated.
        if (gradientListener != null && recyclerView != null) recyclerView?.removeOnScrollListener(gradientListener!!)
    }
}
