/*
 * Runs the junk-file screen: it shows placeholder sections, then scans in parallel for app caches
 * (API 29 and lower only), recycle-bin items, APK files and redundant (empty, log, temp) files. It
 * lists what it finds under a running storage total and deletes the listed items on request.
 * startLoadData drives the scan: each section's work runs on an IO dispatcher and reports its size
 * to the header row through notifySectionLoaded, and the results are joined in a fixed section
 * order before they replace the adapter data. The adapter's data list holds headers and children,
 * while its items list is what computeSelectedSize sums and cleanUpSelectedFile deletes. Before
 * deleting, the screen checks removable-disk access through PermissionCheckCoroutine and
 * StoragePermissionHelper, whose grant callback re-enters the cleanup; the cleaner's listener then
 * opens JunkResultActivity, posts EventBus events and closes the screen.
 */
package filemanger.manager.iostudio.manager

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.FileUtils
import com.google.android.material.button.MaterialButton
import filemanger.manager.iostudio.manager.bean.MyDiskInfo
import filemanger.manager.iostudio.manager.utils.DisplayUtils
import filemanger.manager.iostudio.manager.utils.PackageUtils
import filemanger.manager.iostudio.manager.utils.StorageFiles
import filemanger.manager.iostudio.manager.utils.ThemeUtils
import filemanger.manager.iostudio.manager.view.StoragePermissionHelper
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import unnamed.Analytics
import unnamed.CleanFinishedEvent
import unnamed.DeleteListener
import unnamed.FileCacheLoader
import unnamed.FileEntry2
import unnamed.FileListCache
import unnamed.FileListEntry
import unnamed.FileOperation
import unnamed.JavaFileEntry
import unnamed.JunkFileAdapter
import unnamed.ScrollGradientListener
import unnamed.Task
import unnamed.ToastHelper

class JunkFileActivity : BaseKtActivity(), StoragePermissionHelper.PermissionCallback {
    private var adapter: JunkFileAdapter? = null
    private var decorationListener: DecorationScrollListener? = null

    /**
     * Created on first use and kept for the activity's lifetime, so the retry in
     * onPermissionGranted runs the same task whose listener cleanUpSelectedFile set last.
     */
    private val cleanerLazy: Lazy<Task<List<FileEntry2>, Void, DeleteListener>> = lazy { CleanerFactory.createCleaner() }

    private val cleaner: Task<List<FileEntry2>, Void, DeleteListener>
        get() = cleanerLazy.value

    /**
     * Internal disks are read once, on first use; both the APK scan and getRedundantFiles walk
     * these roots.
     */
    private val diskInfoLazy: Lazy<List<MyDiskInfo>> = lazy { InternalDiskFilter.getInternalDiskInfos() }

    private val diskInfoList: List<MyDiskInfo>
        get() = diskInfoLazy.value

    /**
     * Files that failed with operation ID -2, kept so onPermissionGranted can retry just those.
     */
    private var selectedFiles: List<FileEntry2>? = null
    /**
     * Requests removable-disk access; its outcome comes back through onPermissionGranted and
     * onPermissionDenied.
     */
    private var progressDialog: StoragePermissionHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On API 23 and up the content is laid out under a transparent status bar, and the light
        // icon flags are used only when the theme is not dark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            val systemUiVisibility = if (!ThemeUtils.isDarkTheme()) SystemUiFlagsProvider.getSystemUiFlags() else 0
            window.decorView.systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.statusBarColor = Color.TRANSPARENT
            // The tag marks that the status bar margin has already been applied
            val tag = findViewById<LinearLayout>(R.id.content)!!.getTag(com.obrobex.rate.R.id.content)
            if (tag is Boolean && tag) return
            // Only a FrameLayout parent gets the status bar height added to its top margin, e.g. a
            // 0 px margin with a 24 px bar becomes 24 px.
            val layoutParams = findViewById<LinearLayout>(R.id.content)!!.layoutParams
            if (layoutParams is FrameLayout.LayoutParams) {
                layoutParams.run {
                    setMargins(leftMargin, topMargin + DisplayUtils.getStatusBarHeight(MyApplication.getAppContext().resources), rightMargin, bottomMargin)
                }
                findViewById<LinearLayout>(R.id.content)!!.setTag(com.obrobex.rate.R.id.content, true)
            }
        }

        setTitle(R.string.junk_file)
        setHomeButtonEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_icon_back)
        val gradientView = findViewById<View>(R.id.gradient)!!
        decorationListener = DecorationScrollListener(gradientView)
        decorationListener?.addDecorationView(findViewById<AppCompatImageView>(R.id.top_decoration)!!)
        decorationListener?.addDecorationView(findViewById<AppCompatImageView>(R.id.left_decoration)!!)
        findViewById<RecyclerView>(R.id.recyclerview)!!.addOnScrollListener(decorationListener!!)
        findViewById<RecyclerView>(R.id.recyclerview)!!.layoutManager = LinearLayoutManager(this)
        // With no item animator, the notifyItemChanged calls made during loading redraw rows
        // without change animations.
        findViewById<RecyclerView>(R.id.recyclerview)!!.itemAnimator = null
        adapter = JunkFileAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerview)!!.adapter = adapter
        // The button starts disabled and shows a zero size until refreshCleanState runs after the
        // scan.
        findViewById<MaterialButton>(R.id.clean_btn)?.isEnabled = false
        findViewById<MaterialButton>(R.id.clean_btn)?.text = String.format(MyApplication.getInstance().getLocale(), "%s %s", getString(R.string.clean_up), StorageFiles.formatSize(0))
        findViewById<MaterialButton>(R.id.clean_btn)?.setOnClickListener {
            Analytics.logEvent("JunkFiles", "CleanUp")
            cleanUpSelectedFile()
        }
        findViewById<MaterialButton>(R.id.cancel_btn)?.setOnClickListener {
            finish()
        }
        progressDialog = StoragePermissionHelper(this)
        progressDialog?.setCallback(this)

        // Placeholders must be set before loading starts, because notifySectionLoaded updates
        // these same entries and the final list reuses the STORAGE_PROGRESS one.
        populateSections()
        startLoadData()
    }

    override fun onResume() {
        super.onResume()
        Analytics.logScreen("JunkFiles")
    }

    /**
     * Builds one selected placeholder per section, with the storage header first;
     * notifySectionLoaded relies on the header coming before every section so it can add each
     * section's size to it.
     */
    private fun populateSections() {
        val sections: MutableList<FileListEntry> = ArrayList()
        sections.add(FileListEntry(FileListEntry.SectionType.STORAGE_PROGRESS).setSelected(true))

        // App caches are listed only on API 29 (Q) and lower; startLoadData applies the same
        // check.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            sections.add(FileListEntry(FileListEntry.SectionType.APP_CACHE, FileListEntry.SectionState.UNEXPANDED).setSelected(true))
        }

        sections.add(FileListEntry(FileListEntry.SectionType.RECYCLE_BIN, FileListEntry.SectionState.UNEXPANDED).setSelected(true))
        sections.add(FileListEntry(FileListEntry.SectionType.APKS, FileListEntry.SectionState.UNEXPANDED).setSelected(true))
        sections.add(FileListEntry(FileListEntry.SectionType.REDUNDANT_FILES, FileListEntry.SectionState.UNEXPANDED).setSelected(true))
        adapter?.setData(sections)
        adapter?.notifyItemInserted(0)
    }

    /**
     * Switches the footer to the cancel button and runs the four section scans concurrently. It
     * then swaps in the combined list and shows the clean button, or opens the result page with
     * zero when nothing was found.
     */
    private fun startLoadData(): Job = launch {
        findViewById<MaterialButton>(R.id.cancel_btn)!!.visibility = View.VISIBLE
        findViewById<MaterialButton>(R.id.clean_btn)!!.visibility = View.GONE
        // Shared by all four scans on IO threads through atomic adds, so the order of
        // updates is not fixed.
        val totalSize = AtomicLong(0)

        // Each async returns its section header followed by that header's children, and an empty
        // section is collapsed to UNEXPANDED. On API levels above Q this one returns an empty
        // list.
        val list1 = async {
            val result = mutableListOf<FileListEntry>()

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                val cacheJob = async(Dispatchers.IO) {
                    val junkAppCache = FileListEntry(FileListEntry.SectionType.APP_CACHE, FileListEntry.SectionState.EXPANDED)
                    result.add(junkAppCache)
                    // Cache entries whose path no longer exists are dropped before sizing.
                    val cacheList = FileCacheLoader.getInstance().loadAppCaches().filter { it ->
                        File(it.path).exists()
                    }
                    val cacheSize = sumSizes(cacheList)
                    junkAppCache.setTotalSize(cacheSize)
                    junkAppCache.setChildren(cacheList)

                    if (cacheList.isEmpty()) {
                        junkAppCache.setSectionState(FileListEntry.SectionState.UNEXPANDED)
                    }
                    totalSize.addAndGet(cacheSize)

                    // Cache and recycle-bin children also go into adapter.items, the list that
                    // computeSelectedSize sums and cleanUpSelectedFile deletes; the APK and
                    // redundant scans do not add to it.
                    adapter?.items?.addAll(cacheList)
                    result.addAll(cacheList)
                    cacheSize
                }
                val cacheSize = cacheJob.await()
                // The app-cache and recycle-bin sections wait one second after their scan before
                // updating the header, while the APK and redundant sections update as soon as they
                // finish.
                delay(1000)
                notifySectionLoaded(cacheSize, FileListEntry.SectionType.APP_CACHE)
            }

            result
        }

        val list2 = async {
            val result = mutableListOf<FileListEntry>()

            val recycleJob = async(Dispatchers.IO) {
                val junkRecycleBin = FileListEntry(FileListEntry.SectionType.RECYCLE_BIN, FileListEntry.SectionState.EXPANDED)
                result.add(junkRecycleBin)
                val recycleList = FileCacheLoader.getInstance().loadRecycleBinItems().run {
                    filter { File(it.path).exists() }
                }
                val recycleSize = sumSizes(recycleList)
                junkRecycleBin.setTotalSize(recycleSize)
                junkRecycleBin.setChildren(recycleList)
                if (recycleList.isEmpty()) {
                    junkRecycleBin.setSectionState(FileListEntry.SectionState.UNEXPANDED)
                }
                totalSize.addAndGet(recycleSize)

                adapter?.items?.addAll(recycleList)
                result.addAll(recycleList)
                recycleSize
            }
            val recycleSize = recycleJob.await()
            delay(1000)
            notifySectionLoaded(recycleSize, FileListEntry.SectionType.RECYCLE_BIN)

            result
        }

        val list3 = async {
            val result = mutableListOf<FileListEntry>()
            val apkJob = async(Dispatchers.IO) {
                val junkApks = FileListEntry(FileListEntry.SectionType.APKS, FileListEntry.SectionState.EXPANDED)
                result.add(junkApks)
                val apkList = mutableListOf<FileListEntry>()
                val diskInfoList = diskInfoList
                for (diskInfo in diskInfoList) {
                    val rootFile = File(diskInfo.path)
                    // Walks every file under the disk root with no depth limit; once this
                    // coroutine is cancelled, the filter rejects every remaining file.
                    for (subFile in rootFile.walk().maxDepth(Int.MAX_VALUE)
                        .filter() { it -> this.isActive && it.isFile && it.name.endsWith(".apk") }) {
                        val fileEntry = FileListEntry(FileListEntry.SectionType.APKS).apply {
                            path = subFile.absolutePath
                            title = subFile.name
                            this.totalSize = subFile.length()
                            // The subtitle says whether the APK's package is installed, as
                            // PackageUtils judges it from the file path.
                            subtitle = MyApplication.getInstance().getLocalizedString(
                                    if (PackageUtils.isPackageInstalled(subFile.absolutePath))
                                        R.string.installed
                                    else
                                        R.string.not_installed
                                )
                        }
                        apkList.add(fileEntry)
                    }
                }

                val apkSize = sumSizes(apkList)
                junkApks.setTotalSize(apkSize)
                junkApks.setChildren(apkList)
                if (apkList.isEmpty()) {
                    junkApks.setSectionState(FileListEntry.SectionState.UNEXPANDED)
                }
                totalSize.addAndGet(apkSize)
                result.addAll(apkList)
                apkSize
            }
            notifySectionLoaded(apkJob.await(), FileListEntry.SectionType.APKS)
            result
        }

        val list4 = async {
            val result = mutableListOf<FileListEntry>()
            val redundantJob = async(Dispatchers.IO) {
                val junkRedundantFiles = FileListEntry(FileListEntry.SectionType.REDUNDANT_FILES, FileListEntry.SectionState.EXPANDED)
                result.add(junkRedundantFiles)
                val redundantFilesList = getRedundantFiles()
                val redundantSize = sumSizes(redundantFilesList)
                junkRedundantFiles.setTotalSize(redundantSize)
                junkRedundantFiles.setChildren(redundantFilesList)

                if (redundantFilesList.isEmpty()) {
                    junkRedundantFiles.setSectionState(FileListEntry.SectionState.UNEXPANDED)
                }
                totalSize.addAndGet(redundantSize)
                result.addAll(redundantFilesList)
                redundantSize
            }
            notifySectionLoaded(redundantJob.await(), FileListEntry.SectionType.REDUNDANT_FILES)
            result
        }

        // Sections are appended in a fixed order (cache, recycle bin, APKs, redundant), whatever
        // order the scans finish in.
        var allData = mutableListOf<FileListEntry>()
        // Reuses the placeholder header so the sizes added by notifySectionLoaded land on the
        // entry that stays in the list; a new header is made only when none exists.
        val junkData = adapter?.data?.firstOrNull { sectionType -> sectionType.sectionType == FileListEntry.SectionType.STORAGE_PROGRESS }
            ?: FileListEntry(FileListEntry.SectionType.STORAGE_PROGRESS)

        allData.add(junkData)
        allData.addAll(list1.await())
        allData.addAll(list2.await())
        allData.addAll(list3.await())
        allData.addAll(list4.await())

        // Nothing was found in any section, so the screen goes straight to the result page, which
        // finishes this screen.
        if (totalSize.get() == 0L) {
            openResultPage(0)
            return@launch
        }

        // The header's size is the total found and its totalSize is the selected size, and setSize
        // overwrites the sum that notifySectionLoaded built up. Example: caches 3 MB, recycle bin
        // 2 MB and APKs 10 MB give size 15 MB but totalSize 5 MB, since only cache and recycle-bin
        // children are in adapter.items.
        val sumSize = computeSelectedSize()
        junkData.setSize(totalSize.get())
        junkData.setTotalSize(sumSize)
        junkData.setSelected(false)
        findViewById<MaterialButton>(R.id.cancel_btn)!!.visibility = View.GONE
        findViewById<MaterialButton>(R.id.clean_btn)!!.visibility = View.VISIBLE
        adapter?.setData(allData)
        adapter?.notifyDataSetChanged()
        // init=true leaves the header as set above and only updates the clean button.
        refreshCleanState(true)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Drops every attached row view and rebinds all items so the rows are rebuilt under the
        // new configuration.
        findViewById<RecyclerView>(R.id.recyclerview)!!.layoutManager?.removeAllViews()
        adapter?.notifyItemRangeChanged(0, adapter?.itemCount ?: 0)
    }

    /**
     * Shows the gradient and hides the decoration views while the list is scrolled away from its
     * top, and does the reverse at the top.
     */
    class DecorationScrollListener(private val gradientView: View) : ScrollGradientListener(gradientView) {
        private val viewsLazy by lazy { ArrayList<View>() }
        private val views: ArrayList<View>
            get() = viewsLazy

        fun addDecorationView(view: View) {
            views.add(view)
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // canScrollVertically(-1) is true when the list can still move toward its top, meaning
            // the first row is not fully shown.
            val canScrollDown = recyclerView.canScrollVertically(-1)
            gradientView.visibility = if (canScrollDown) View.VISIBLE else View.INVISIBLE
            for (view in views) {
                view.visibility = if (canScrollDown) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Walks every internal disk and collects entries for zero-length files, .log files and
     * .tmp/.temp files, in that order. Anything under StorageFiles.rootDirectory and every
     * non-file is skipped.
     */
    private suspend fun getRedundantFiles() = withContext(Dispatchers.IO) {
        val result = arrayListOf<FileListEntry>()
        val emptyFileList = ArrayList<File>()
        val logFileList = ArrayList<File>()
        val tmpFileList = ArrayList<File>()
        val diskInfoList = diskInfoList

        for (diskInfo in diskInfoList) {
            val rootFile = File(diskInfo.path)
            for (subFile in rootFile.walk().maxDepth(Int.MAX_VALUE)) {
                // Cancellation ends this disk's walk, and the walk of each later disk stops at its
                // first entry.
                if (!isActive)
                    break
                if (subFile.absolutePath.startsWith(StorageFiles.rootDirectory) || !subFile.isFile)
                    continue
                val fileSize = subFile.length()
                // A zero-length log or tmp file is counted once, as an empty file; an empty
                // .nomedia falls through to the extension check, which ignores it.
                if (fileSize == 0L) {
                    val name = FileUtils.getFileName(subFile.absolutePath)
                    // Empty files count as junk, except .nomedia markers
                    if (name.lowercase(Locale.ROOT) != ".nomedia") {
                        emptyFileList.add(subFile)
                        continue
                    }
                }
                when (subFile.extension.lowercase(MyApplication.getInstance().getLocale())) {
                    "log" -> logFileList.add(subFile)
                    "tmp", "temp" -> tmpFileList.add(subFile)
                }
            }
        }
        for (file in emptyFileList) {
            val fileSize = file.length()
            // Sizes are read again here, so a file that gained content after the walk is dropped.
            if (fileSize <= 0) {
                val fileEntry = FileListEntry(FileListEntry.SectionType.REDUNDANT_FILES)
                fileEntry.totalSize = fileSize
                fileEntry.path = file.absolutePath
                fileEntry.title = file.name
                result.add(fileEntry)
            }
        }
        for (file in logFileList) {
            val fileEntry = FileListEntry(FileListEntry.SectionType.REDUNDANT_FILES).apply {
                path = file.absolutePath
                title = file.name
                totalSize = file.length()
            }
            result.add(fileEntry)
        }
        for (file in tmpFileList) {
            val fileEntry = FileListEntry(FileListEntry.SectionType.REDUNDANT_FILES).apply {
                path = file.absolutePath
                title = file.name
                totalSize = file.length()
            }
            result.add(fileEntry)
        }
        result
    }

    /**
     * On the main thread, adds the section's size to every STORAGE_PROGRESS entry ahead of the
     * section, then writes it to the first matching section, deselects that section and stops.
     * Example: cache 3 MB then recycle bin 2 MB leaves the header's size at 5 MB.
     */
    private suspend fun notifySectionLoaded(totalFile: Long, sectionType: FileListEntry.SectionType) {
        withContext(Dispatchers.Main) {
            val data = adapter?.data ?: return@withContext
            val contentLength = data.size
            for (index in 0 until contentLength) {
                val content = data[index]
                if (content.sectionType === FileListEntry.SectionType.STORAGE_PROGRESS) {
                    content.size = content.size + totalFile
                    adapter?.notifyItemChanged(index)
                    continue
                }
                if (content.sectionType === sectionType) {
                    content.totalSize = totalFile
                    content.setSelected(false)
                    adapter?.notifyItemChanged(index)
                    return@withContext
                }
            }
        }
    }

    /**
     * With init false, this also copies the selected size into the header's totalSize. The button
     * shows that size and is enabled only while adapter.items is non-empty.
     */
    fun refreshCleanState(init: Boolean = false) {
        var totalSelectedFile: Long = computeSelectedSize()
        if (!init) {
            val data = adapter?.data
            if (data != null) {
                val contentLength = data.size
                for (index in 0 until contentLength) {
                    val content = data[index]
                    if (content.sectionType === FileListEntry.SectionType.STORAGE_PROGRESS) {
                        content.totalSize = totalSelectedFile
                        adapter?.notifyItemChanged(index)
                        break
                    }
                }
            }
        }
        findViewById<MaterialButton>(R.id.clean_btn)?.setText(String.format(MyApplication.getInstance().getLocale(),  "%s %s",getString(R.string.clean_up), StorageFiles.formatSize(totalSelectedFile)))
        findViewById<MaterialButton>(R.id.clean_btn)?.isEnabled = adapter?.items?.size!! > 0
    }

    /**
     * Sums totalSize over every adapter item whose state is NOT_SECTION, so section headers among
     * the items add nothing; returns 0 when there is no adapter or item list.
     */
    private fun computeSelectedSize(): Long {
        var result: Long = 0
        val data = adapter?.items ?: return result
        val contentLength = data.size
        for (index in 0 until contentLength) {
            val content = data[index]
            if (content.sectionState === FileListEntry.SectionState.NOT_SECTION) {
                result += content.totalSize
            }
        }
        return result
    }

    /**
     * Deletes every entry in adapter.items. The permission check must pass first; if a removable
     * disk root lacks a persisted grant, access is requested and onPermissionGranted calls this
     * again.
     */
    private fun cleanUpSelectedFile(): Job = launch {
        // The size is taken before deletion and handed to the result page as the cleaned amount.
        val totalSize = computeSelectedSize()
        // Marks which sections had at least one item, so that one analytics event is logged per
        // cleaned section.
        val sectionMap = mutableMapOf<FileListEntry.SectionType, Boolean>().apply {
            put(FileListEntry.SectionType.APP_CACHE, false)
            put(FileListEntry.SectionType.RECYCLE_BIN, false)
            put(FileListEntry.SectionType.APKS, false)
            put(FileListEntry.SectionType.REDUNDANT_FILES, false)
        }

        val fileList = adapter?.items?.map { content ->
            sectionMap[content.sectionType] = true
            JavaFileEntry(content.path)
        }

        val missingDiskRoot = async(Dispatchers.IO) {
            PermissionCheckCoroutine.run(fileList)
        }.await()
        if (!TextUtils.isEmpty(missingDiskRoot)) {
            progressDialog?.requestAccess(missingDiskRoot)
            return@launch
        }

        sectionMap.forEach {
            if (it.value) {
                val sectionAnalytic = when (it.key) {
                    FileListEntry.SectionType.APP_CACHE -> "AppCacheClean"
                    FileListEntry.SectionType.RECYCLE_BIN -> "RecycleBinClean"
                    FileListEntry.SectionType.APKS -> "ApksClean"
                    FileListEntry.SectionType.REDUNDANT_FILES -> "RedundantFilesClean"
                    else -> ""
                }

                if (sectionAnalytic != "") {
                    Analytics.logEvent("JunkFiles", sectionAnalytic)
                }
            }
        }

        // The listener is replaced on each call, so a retry from onPermissionGranted reports
        // through the listener set last.
        cleaner.setListener(object : DeleteListener {
            override fun onDeleteStart(data: List<FileEntry2>) {
                // The result page opens when deletion begins and shows the size computed above,
                // not what actually gets deleted.
                openResultPage(totalSize)
            }

            override fun onDeleteError(success: List<FileEntry2>, failed: List<FileEntry2>, operationID: Int) {
                // -2: storage access is missing, ask for it and retry the failed files afterwards
                if (operationID == -2) {
                    selectedFiles = failed
                    progressDialog?.requestAccess(failed[0].absolutePath)
                    scanMedia(success)
                    notifyPartialSuccess(success)
                    return
                }

                // Any other error still reports the files that were deleted, then shows the
                // failure toast.
                notifyDeleteSuccess(success)
                ToastHelper.show(R.string.delete_fail)
            }

            override fun onDeleteComplete(success: List<FileEntry2>) {
                notifyDeleteSuccess(success)
                // postCleanFinished closes this activity two seconds later.
                postCleanFinished()
                // GlobalScope keeps the hidden-file and favorite cleanup from being tied to this
                // activity's scope.
                GlobalScope.launch {
                    DeleteSuccessCoroutine.run(success)
                }
            }

            override fun onItemDeleted(file: FileEntry2) {}
        })

        cleaner.execute(fileList, null)
    }

    /**
     * Waits two seconds before announcing the clean and closing the screen.
     */
    private fun postCleanFinished(): Job = launch {
        delay(2000)
        EventBus.getDefault().post(CleanFinishedEvent())
        finish()
    }


    /**
     * Evicts the deleted files from the file list cache, posts a DELETE event and asks the media
     * scanner to rescan their paths.
     */
    private fun notifyDeleteSuccess(files: List<FileEntry2>?) {
        FileListCache.getInstance().evictFiles(files)
        notifySuccess(files)
        scanMedia(files)
    }

    private fun notifySuccess(files: List<FileEntry2>?) {
        val fileOperationEvent = FileOperation()
        fileOperationEvent.operation = FileOperation.OperationType.DELETE
        fileOperationEvent.targets = files
        EventBus.getDefault().post(fileOperationEvent)
    }

    private fun notifyPartialSuccess(files: List<FileEntry2>?) {
        val fileOperationEvent = FileOperation()
        fileOperationEvent.operation = FileOperation.OperationType.PARTIAL_SUCCESS
        fileOperationEvent.targets = files
        EventBus.getDefault().post(fileOperationEvent)
    }

    /**
     * Null or empty lists are skipped; otherwise the paths are passed with no MIME types and no
     * completion callback.
     */
    private fun scanMedia(files: List<FileEntry2>?) {
        if (!files.isNullOrEmpty()) {
            val paths = Array(files.count()) { files[it].absolutePath }
            MediaScannerConnection.scanFile(MyApplication.getInstance(), paths, null, null)
        }
    }

    /**
     * Returns the sum of totalSize and tags each child's row position: one child gets ONLY_ONE,
     * and three get FIRST, MIDDLE, LAST. An empty list returns 0.
     */
    private fun sumSizes(children: List<FileListEntry>): Long {
        var result: Long = 0
        val contentLength = children.size
        for (index in 0 until contentLength) {
            val content = children[index]
            result += content.totalSize
            if (index == 0 && index == contentLength - 1) content.position = FileListEntry.ItemPosition.ONLY_ONE else if (index == 0) content.position = FileListEntry.ItemPosition.FIRST else if (index == contentLength - 1) content.position = FileListEntry.ItemPosition.LAST else content.position = FileListEntry.ItemPosition.MIDDLE
        }
        return result
    }

    /**
     * Opens JunkResultActivity with the size as cleanSize; only a zero size closes this screen
     * here, and a nonzero size leaves it open.
     */
    private fun openResultPage(totalSize: Long) {
        launch {
            startActivity(Intent(this@JunkFileActivity,
                    JunkResultActivity::class.java).putExtra("cleanSize", totalSize))
            if (totalSize == 0L) finish()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_junk_file
    }

    override fun onDestroy() {
        super.onDestroy()
        if (decorationListener != null) {
            findViewById<RecyclerView>(R.id.recyclerview)!!.removeOnScrollListener(decorationListener!!)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Retries only the files stored after a -2 error when there are any; otherwise restarts the
     * whole cleanup, including the permission check.
     */
    override fun onPermissionGranted(rootUri: Uri?) {
        if (selectedFiles != null && selectedFiles!!.isNotEmpty()) {
            cleaner.execute(selectedFiles, null)
        } else {
            cleanUpSelectedFile()
        }
    }

    override fun onPermissionDenied() {
        ToastHelper.show(R.string.delete_fail)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (progressDialog != null) {
            progressDialog!!.onActivityResult(requestCode, resultCode, data)
        }
    }
}
