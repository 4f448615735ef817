/*
 * Shows the entries of one directory, currentPath, in a list sorted largest first, or the non-USB
 * disks when the path is "/", under a row of clickable path tags. loadData reads the entries on
 * the IO dispatcher, fills sizeMap and countMap, then updates the adapter's list on return. The
 * adapter's items, the action mode and the activity's common panel together form the selection
 * state. Reloads come from the menu, EventBus FileOperation and TextValue events, unzip callbacks,
 * and onResume when the directory changed after the last load. EventBus registration in
 * onCreateView is paired with unregistration in onDestroyView, and the FolderSizeCache listener
 * added in onViewInflated is removed in onDestroy.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.core.text.TextUtilsCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.managertask.phoenix.R
import filemanger.manager.iostudio.manager.AllFileActivity
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.bean.MyDiskInfo
import filemanger.manager.iostudio.manager.utils.DiskUtils
import filemanger.manager.iostudio.manager.utils.DisplayUtils
import filemanger.manager.iostudio.manager.utils.DocumentUriHelper
import filemanger.manager.iostudio.manager.utils.StorageFiles
import filemanger.manager.iostudio.manager.utils.InstallPermissionHelper
import filemanger.manager.iostudio.manager.view.EmptyViewObserver
import filemanger.manager.iostudio.manager.view.StoragePermissionHelper
import filemanger.manager.iostudio.manager.view.UnzipController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.FileOperation.OperationType
import java.io.File

class ExploreFragment : BaseScopedListFragment(),
    ItemSelector,
    FolderSizeCache.FolderSizeListener,
    Dismissible,
    StoragePermissionHelper.PermissionCallback,
    UnzipController.PathCallback {

    /**
     * Computed once, on first use. Supplies the disks listed at "/" and the disk whose path is
     * matched against the current path to build the path tags.
     */
    val diskList: List<MyDiskInfo> by lazy { DiskUtils.getAllDisks() }

    private val adapter: FileListAdapter by lazy { FileListAdapter(this) }

    /**
     * Its requestCode is checked first in onActivityResult so that install results reach it before
     * the unzip or permission helpers.
     */
    val installHelper: InstallPermissionHelper by lazy { InstallPermissionHelper(this) }
    private val permissionHelper: StoragePermissionHelper by lazy {
        StoragePermissionHelper(this)
    }

    /**
     * Created by getUnzipController, and released and set to null in onPathChosen, so the next
     * request builds a new controller.
     */
    private var unzipController: UnzipController? = null

    private var pathContainer: LinearLayout? = null
    private var tagContainer: View? = null
    private var scrollParent: HorizontalScrollView? = null
    /**
     * While null, loadData does nothing and path tag clicks are ignored.
     */
    var currentPath: String? = null

    /**
     * Keyed by absolute path: a file maps to its byte length and a folder or disk to its
     * FolderSizeCache size. Each load replaces the whole map, which sortBySize and getSizeOf read.
     */
    private var sizeMap: MutableMap<String, Long>? = null
    /**
     * Number of direct children of each listed folder or disk, 0 when listing fails; read through
     * getCountOf.
     */
    private var countMap: MutableMap<String, Int>? = null
    /**
     * Total bytes per disk path, written only when "/" is listed and never cleared here.
     */
    val sizeCache: HashMap<String, Long> by lazy(SizeMapFactory())

    /**
     * Total bytes reported for the current directory, set only for paths other than "/".
     */
    var totalBytes: Long = 0L
    /**
     * Stays 0 until the first load finishes, which stops onResume from reloading before any load
     * has run.
     */
    private var lastLoadTime: Long = 0L

    private var selectMode: Boolean = false
    private var actionMode: ActionMode? = null

    private var emptyViewObserver: EmptyViewObserver? = null

    override fun getLayoutResId(): Int {
        return R.layout.frag_explore
    }

    override fun onViewInflated(view: View?) {
        super.onViewInflated(view)
        // Dragging across rows toggles each row's checkbox through SelectToggleListener.
        recyclerView.setOnDragSelectListener(SelectToggleListener())
        pathContainer = view?.findViewById(R.id.path_container)
        scrollParent = view?.findViewById(R.id.scroll_parent)
        tagContainer = view?.findViewById(R.id.tag_container)
        view?.findViewById<View>(R.id.opera_zone)?.visibility = View.GONE

        showPathTags(currentPath)
        loadData()
        permissionHelper.setCallback(this)
        // 初始化空视图观察者
        emptyViewObserver = EmptyViewObserver(
            view!!.findViewById<ViewGroup>(R.id.content_pane),
            false,
            false,
            adapter
        )
        FolderSizeCache.getInstance().addListener(this)
    }

    /**
     * Registers with EventBus before the view exists. onDestroyView unregisters, so every created
     * view must be matched by a destroyed one or registration would throw on the next create.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // 注册事件总线
        EventBus.getDefault().register(this)
        (activity as? AllFileActivity)?.addBackPressHandler(this)
        // 调用父类创建视图
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        currentPath?.let { dir ->
            val file = File(dir)
            // Reloads only when a load has already finished (lastLoadTime > 0) and the
            // directory's modification time is newer, then posts REFRESH for the parent so the
            // fragment showing the parent can update its counts.
            if (lastLoadTime > 0
                && file.exists()
                && file.lastModified() > lastLoadTime
            ) {
                loadData()
                val operation = FileOperation().apply {
                    this.operation = OperationType.REFRESH
                    path = file.parent
                }
                EventBus.getDefault().post(operation)
            }
        }

        // Resumes an extraction that is ready but not yet running, for example after returning
        // from a screen opened to grant access.
        unzipController?.apply {
            if (canExtract() && !isRunning()) {
                startExtract()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        FolderSizeCache.getInstance().removeListener(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // 如果Menu为空，则加载排序菜单项
        if (menu.size() == 0) {
            activity?.menuInflater?.inflate(R.menu.sort_item_menu, menu)
        }

        // 获取并隐藏指定的菜单项
        menu.findItem(R.id.mkdir)?.isVisible = false
        menu.findItem(R.id.search)?.isVisible = false
        menu.findItem(R.id.sort)?.isVisible = false
    }

    /**
     * Several ExploreFragments can be stacked, one per directory. This returns true when the back
     * stack is empty, or when its top entry is an ExploreFragment whose currentPath equals this
     * one.
     */
    private fun isCurrentOnTop(): Boolean {
        // 获取 Activity 对象
        val activity = activity ?: return false
        // 获取 Activity 的 FragmentManager
        val fm = activity.supportFragmentManager
        // 获取返回栈中的条目数
        val count = fm.backStackEntryCount
        // 如果返回栈中没有条目，则返回true
        if (count == 0) return true

        // 获取返回栈中最顶部的条目
        val top = fm.getBackStackEntryAt(count - 1)
        // 根据顶部条目的名称查找对应的 Fragment
        val currentTop = fm.findFragmentByTag(top.name)
        // 如果找到的 Fragment 是 ExploreFragment 类型
        if (currentTop is ExploreFragment) {
            // 如果 currentTop 的 currentPath 不为 null
            currentTop.currentPath?.let { currentPath ->
                // 比较 currentTop 的 currentPath 和当前 Fragment 的 currentPath 是否相等
                return currentPath == this.currentPath
            }
        }
        // 如果顶部 Fragment 不是 ExploreFragment 类型或者 currentPath 为 null，则返回false
        return false
    }

    /**
     * Returning false when another path is on top lets menu dispatch go on without this instance
     * acting on the click.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // 仅在本页面位于返回栈顶部时处理菜单点击
        if (!isCurrentOnTop()) return false
        when (item.itemId) {
            R.id.refresh -> refreshData()

            R.id.select -> startSelection()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Order matters here: the install request code is checked first, then any result goes to the
     * unzip controller while it can extract, and only the rest go to the permission helper.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == installHelper.requestCode) {
            installHelper.onActivityResult(requestCode, resultCode, data)
        } else if (unzipController?.canExtract() == true) {
            unzipController?.onActivityResult(requestCode, resultCode, data)
        } else {
            permissionHelper.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun pushExplore(path: String?) {
        (activity as? AllFileActivity)?.pushExploreFragment(path)
    }

    fun replaceExplore(path: String?) {
        (activity as? AllFileActivity)?.replaceExploreFragment(path)
    }

    /**
     * Each call starts its own coroutine. The refresh spinner runs while entries are read off the
     * main thread, then the list is shown and lastLoadTime is stamped.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun loadData() {
        val dir = currentPath ?: return

        launch {
            swipeRefresh.isRefreshing = true
            val diskDataList = withContext(Dispatchers.IO) {
                // The root path "/" lists the known disks instead of a directory; any other path
                // lists its entries and records its total bytes in totalBytes.
                if ("/" == dir) {
                    loadDiskItems()
                } else {
                    totalBytes = DiskUtils.getTotalBytes(dir)
                    loadPathFiles(dir)
                }
            }
            swipeRefresh.isRefreshing = false
            adapter.run {
                // The adapter's existing list is reused by clearing and refilling it; setData is
                // called only the first time, when there is no list yet.
                val data = getData()
                if (data == null) {
                    setData(diskDataList)
                } else {
                    data.clear()
                    data.addAll(diskDataList)
                }
                notifyDataSetChanged()
            }
            // Stamped after the list is shown; onResume compares the directory's modification time
            // with this value.
            lastLoadTime = System.currentTimeMillis()
        }
    }

    /**
     * Skips USB disks. For each other disk, it records total bytes in sizeCache, the
     * FolderSizeCache size in sizeMap, and the child count in countMap. The maps are built locally
     * and assigned at the end, so readers see one whole map and never a partial one.
     */
    private fun loadDiskItems(): MutableList<FileEntry2> {
        val diskDataList = mutableListOf<FileEntry2>()
        val sizeMap = HashMap<String, Long>()
        val countMap = HashMap<String, Int>()
        for (itemDisk in diskList) {
            if (itemDisk.isUsb) continue
            val disk = JavaFileEntry(itemDisk.path)
            sizeCache[itemDisk.path] = DiskUtils.getTotalBytes(itemDisk.path)
            sizeMap[itemDisk.path] = FolderSizeCache.getInstance().getSize(itemDisk.path)
            countMap[itemDisk.path] = disk.listFiles()?.size ?: 0
            diskDataList += disk
        }
        this.sizeMap = sizeMap
        this.countMap = countMap
        return diskDataList
    }

    /**
     * When listFiles returns null, this returns an empty list and leaves the previous sizeMap and
     * countMap in place. Otherwise files and folders are both listed and then sorted largest
     * first.
     */
    private fun loadPathFiles(dir: String): MutableList<FileEntry2> {
        val diskDataList = ArrayList<FileEntry2>()
        val list = JavaFileEntry(dir).listFiles()
        if (list != null) {
            val sizeMap = HashMap<String, Long>()
            val countMap = HashMap<String, Int>()
            for (item in list) {
                if (!item.isDirectory2) {
                    diskDataList += item

                    var fileLength = item.length
                    // A reported length of 0 is trusted only for a JavaFileEntry on an
                    // unrestricted path. In any other case the size is asked from
                    // DocumentUriHelper, so a zero-length file at a restricted path gets a second
                    // lookup.
                    if (fileLength == 0L && (item !is JavaFileEntry || item.absolutePath == null || !DiskUtils.isUnrestrictedPath(
                            item.absolutePath
                        ))
                    ) {
                        fileLength = DocumentUriHelper.getFileSize(item.absolutePath)
                    }
                    sizeMap[item.absolutePath] = fileLength
                    continue
                }
                // The storage root directory is left out of folder listings.
                if (item.absolutePath == StorageFiles.rootDirectory) {
                    continue
                }
                diskDataList += item
                val fileList = item.listFiles()
                countMap[item.absolutePath] = fileList?.size ?: 0
                sizeMap[item.absolutePath] = FolderSizeCache.getInstance().getSize(item.absolutePath)
            }

            this.sizeMap = sizeMap
            this.countMap = countMap

            sortBySize(diskDataList)
        }
        return diskDataList
    }

    private fun sortBySize(diskDataList: ArrayList<FileEntry2>) {
        // Largest first, with entries missing from sizeMap counting as 0. Files use their byte
        // length and folders the size from FolderSizeCache, e.g. sizes 10, 300, 0 give order 300, 10, 0.
        diskDataList.sortWith(object : Comparator<FileEntry2?> {
            override fun compare(file1: FileEntry2?, file2: FileEntry2?): Int {
                if (file1 == file2) return 0
                // A null entry sorts before non-null ones; two equal entries compare as 0 before
                // any size lookup.
                if (file1 == null) return -1
                if (file2 == null) return 1
                val size1 = sizeOf(file1)
                val size2 = sizeOf(file2)
                return if (size1 > size2) -1 else if (size2 > size1) 1 else  0
            }

            private fun sizeOf(file: FileEntry2): Long {
                return sizeMap?.get(file.absolutePath) ?: 0
            }
        })
    }

    /**
     * MOVE and DELETE end selection and reload whatever the event's path. REFRESH reloads only
     * when its path equals currentPath. Any other operation type is ignored. Delivery happens on
     * the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveRefreshEvent(bus: FileOperation) {
        bus.operation?.let { operation ->
            when (operation) {
                OperationType.MOVE, OperationType.DELETE -> {
                    finishActionMode()
                    loadData()
                }

                OperationType.REFRESH -> {
                    if (bus.path != null && bus.path == currentPath) {
                        loadData()
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Any TextValue event reloads the list. With no thread mode given, EventBus delivers it on the
     * thread that posted it.
     */
    @Subscribe
    fun doReLoad(event: TextValue) {
        loadData()
    }

    /**
     * Rebuilds the tag row from scratch. It then posts a scroll to the right end so the deepest
     * folder's tag is visible once layout is done. The runnable removes itself before scrolling.
     */
    private fun showPathTags(path: String?) {
        pathContainer?.removeAllViews()
        val views = getPathViews(path)
        if (views != null) {
            for (index in views.indices) {
                //将tag添加到pathContainer中
                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                pathContainer?.addView(views[index], layoutParams)
            }
            scrollParent?.post(object : Runnable {
                override fun run() {
                    scrollParent?.removeCallbacks(this)
                    scrollParent?.fullScroll(View.FOCUS_RIGHT)
                }
            })
        }
    }

    /**
     * The first disk whose path occurs anywhere in the given path is chosen, so the order of
     * diskList decides ties. With no match, the tag container is hidden and null is returned.
     */
    private fun getPathViews(path: String?): List<View>? {
        for (diskInfo in diskList) {
            //1.该目录属于某个磁盘,则生成磁盘下目录的tag
            if (path != null && path.contains(diskInfo.path)) {
                return buildTagViews(diskInfo, path)
            }
        }
        //2.该目录不属于任何磁盘,隐藏tag标签
        tagContainer?.visibility = View.GONE
        return null
    }

    /**
     * 通过顶层目录的名称，以及完整目录构建pathTag
     * @param disk 顶层磁盘
     * @param path 完整路径
     */
    private fun buildTagViews(disk: MyDiskInfo, path: String): List<View> {
        val list = mutableListOf<View>()

        //1.添加磁盘(顶层目录) name路径tag
        val diskNameView = createTagView(disk.name, true)

        // The disk tag gets 15dp of padding on its leading side: right for right-to-left locales,
        // left otherwise.
        val dp15 = DisplayUtils.dpToPx(context, 15f)
        if (TextUtilsCompat.getLayoutDirectionFromLocale(MyApplication.getInstance().locale) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            //如果是从右到左，例如阿拉伯语言
            diskNameView.setPadding(0, 0, dp15, 0)
        } else {
            diskNameView.setPadding(dp15, 0, 0, 0)
        }
        val diskPath = disk.path
        diskNameView.tag = diskPath
        list.add(diskNameView)

        //2.添加子目录 name路径tag
        val endStard = path.substring(diskPath.length)
        val diskPathStr = if (endStard.startsWith("/")) endStard.substring(1) else endStard
        if (!diskPathStr.contains("/")) {
            val view = createTagView(diskPathStr, false)
            view.tag = diskPath + "/" + diskPathStr
            list.add(view)
        } else {
            val names = diskPathStr.split("/").toTypedArray()
            for (index in names.indices) {
                val word = StringBuffer()
                word.append(diskPath).append("/")
                for (i in 0..index) {
                    word.append(names[i])
                    if (i != index) {
                        word.append("/")
                    }
                }
                val view = createTagView(names[index], false)
                view.tag = word.toString()
                list.add(view)
            }
        }

        return list
    }

    /**
     * Root tags hide the icon. Each view's tag holds the full path that its click navigates back
     * to.
     */
    private fun createTagView(name: String, isRoot: Boolean): View {
        val view = LayoutInflater.from(activity).inflate(R.layout.tag_view, null, false)
        val textView = view.findViewById<TextView>(R.id.name)!!
        textView.text = name
        val icon = view.findViewById<View>(R.id.icon)!!
        icon.visibility = if (isRoot) View.GONE else View.VISIBLE
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val cp = currentPath ?: return

                // Navigation through tags is blocked while the selection action mode is active.
                if (actionMode != null) {
                    return
                }
                val destPath = v.tag.toString()
                if (cp + "/" == destPath || cp == destPath) {
                    //same dir
                    return
                }

                // The number of segments left after destPath sets how many levels to go back. For
                // current "/d/x/y": dest "/d" leaves "x/y", which is 2 levels; dest "/d/x" leaves
                // "y", which is 1 level.
                val path = cp.substring(destPath.length)
                val tagsStr = if (path.startsWith("/")) path.substring(1) else path

                if (tagsStr.contains("/")) {
                    //go back several levels
                    val tags = tagsStr.split("/").toTypedArray()
                    popToLevel(tags.size, destPath)
                } else {
                    //go back one level
                    popToLevel(1, destPath)
                }
            }
        })
        return view
    }

    /**
     * When the back stack holds fewer entries than the requested levels, the current fragment is
     * replaced with one for destPath. Otherwise the stack is popped synchronously that many times.
     * For example, level 2 with 1 entry leads to a replace.
     */
    private fun popToLevel(level: Int, destPath: String) {
        val fm = activity!!.supportFragmentManager
        if (level > fm.backStackEntryCount) {
            replaceExplore(destPath)
        } else {
            for (i in 0 until level) {
                fm.popBackStackImmediate()
            }
        }
    }

    /**
     * Returns 0 for a null path or a path that the last load did not record.
     */
    fun getSizeOf(path: String?): Long {
        return path?.let { sizeMap?.get(it) } ?: 0
    }

    fun getCountOf(path: String?): Int {
        return path?.let { countMap?.get(it) } ?: 0
    }

    /**
     * Adds the item, if given, to the selected set. It then rebinds every row, shows the
     * activity's panel and starts the action mode, whose title shows the selected count.
     */
    fun startSelect(item: FileEntry2?) {
        selectMode = true
        item?.let {
            adapter.items.add(it)
        }
        adapter.notifyItemRangeChanged(0, adapter.itemCount, 101)
        (activity as? AllFileActivity)?.showCommonPanel("AllFileFragment")
        startActionMode()
        updateSelectedCount(adapter.items.size)
    }

    fun startSelection() {
        startSelect(null)
        // 记录选择事件
        Analytics.logEvent("AllFiles", "Select")
    }

    fun refreshData() {
        loadData()
        // 记录刷新事件
        Analytics.logEvent("AllFiles", "RefreshClick")
    }

    /**
     * Unregisters from EventBus here to pair with the registration in onCreateView. The unzip
     * controller is released but kept referenced.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // 取消事件注册
        EventBus.getDefault().unregister(this)
        // 视图销毁时，执行各种清理操作
        (activity as? AllFileActivity)?.removeBackPressHandler(this)
        recyclerView?.removeOnScrollListener(scrollHeaderListener)
        emptyViewObserver?.detach()
        unzipController?.release()
    }

    override fun getItems(): List<FileEntry2> {
        return adapter.items
    }

    /**
     * This query also hides the activity's common panel each time it is asked, and it always
     * answers false.
     */
    override fun isMultiSelect(): Boolean {
        // 隐藏通用的面板
        (activity as? AllFileActivity)?.hideCommonPanel()
        return false
    }

    /**
     * The source and target are not used. Finishing the action mode leads to exitSelectMode
     * through onDestroyActionMode; without an action mode, selection is cleared directly. Then the
     * list is reloaded.
     */
    override fun swapItems(source: FileEntry2?, target: FileEntry2?) {
        if (actionMode != null) {
            actionMode?.finish()
        } else {
            exitSelectMode()
        }

        loadData()
    }

    /**
     * Returns the first selected item, or null when nothing is selected.
     */
    override fun getFirstItem(): FileEntry2? {
        return getItems().takeIf { it.isNotEmpty() }?.get(0)
    }

    /**
     * Does nothing unless hosted by AllFileActivity. Ending the mode in any way clears actionMode
     * and exits select mode, which is why finishActionMode is enough to drop the selection.
     */
    private fun startActionMode() {
        (activity as? AllFileActivity)?.run {
            actionMode = startSupportActionMode(object : ActionMode.Callback {
                override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                    mode.menuInflater.inflate(R.menu.select_all, menu)
                    return true
                }

                override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                    return false
                }

                override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                    if (item.getItemId() == R.id.select_all) {
                        // 记录全选事件
                        Analytics.logEvent("AllFiles", "SelectAll")

                        selectAllItems()
                    }
                    return true
                }

                override fun onDestroyActionMode(mode: ActionMode) {
                    actionMode = null
                    exitSelectMode()
                }
            })
        }
    }

    /**
     * Acts as a toggle. If every listed entry is already selected, the selection is cleared;
     * otherwise all entries are selected. For example, 3 of 5 selected becomes 5, and 5 of 5
     * becomes 0.
     */
    private fun selectAllItems() {
        val data = adapter.getData() ?: return

        val items = adapter.items
        if (items.containsAll(data)) {
            items.clear()
        } else {
            items.clear()
            items.addAll(data)
        }
        adapter.notifyItemRangeChanged(0, adapter.itemCount, 101)
        updateSelectedCount(items.size)
    }

    fun updateSelectedCount(selectedCount: Int) {
        actionMode?.setTitle(getString(R.string._selected, selectedCount))
        (activity as? AllFileActivity)?.setItemCount(selectedCount)
    }

    private fun exitSelectMode() {
        selectMode = false
        adapter.items.clear()

        adapter.notifyItemRangeChanged(0, adapter.itemCount, 101)
        (activity as? AllFileActivity)?.hideCommonPanel()
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(activity)
    }

    override fun createAdapter(): RecyclerView.Adapter<*> {
        return adapter
    }

    fun isSelectMode(): Boolean {
        return selectMode
    }

    fun selectRange(position: Int) {
        recyclerView.updateSelection(true, position)
    }

    /**
     * Used as a back-press handler: while selecting, back exits select mode and is consumed.
     */
    override fun canDismiss(): Boolean {
        if (isSelectMode()) {
            exitSelectMode()
            return true
        }
        return false
    }

    fun refreshItemCount() {
        (activity as? AllFileActivity)?.setItemCount(adapter.items.size)
    }

    fun finishActionMode() {
        actionMode?.finish()
    }

    /**
     * Reloads when destPath lies under the current path. It opens destPath as a new screen unless
     * destPath is the current path, ends selection, and drops the controller so the next unzip
     * starts with a new one.
     */
    override fun onPathChosen(destPath: String) {
        currentPath?.let {
            if (destPath.startsWith(it)) {
                loadData()
            }
        }
        // 如果目标路径不相等,则将目标路径添加到导航栈中
        if (currentPath != destPath) {
            pushExplore(destPath)
        }
        (activity as? AllFileActivity)?.let {
            // 隐藏通用的面板
            it.hideCommonPanel()
            // 结束Action模式
            finishActionMode()
        }
        // 释放解压控制器
        unzipController?.release()
        unzipController = null
    }

    /**
     * Only a change to the directory currently shown triggers a reload.
     */
    override fun onPathChanged(dir: String) {
        if (dir == currentPath) {
            loadData()
        }
    }

    override fun onPermissionGranted(uri: Uri) {

    }

    override fun onPermissionDenied() {

    }

    /**
     * Created on first request with this fragment as both host and path callback, then reused
     * until onPathChosen clears it.
     */
    fun getUnzipController(): UnzipController {
        return unzipController ?: UnzipController(this, this).also {
            unzipController = it
        }
    }
}
