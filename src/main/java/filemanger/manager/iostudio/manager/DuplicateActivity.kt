/*
 * Lists groups of duplicate files and lets the user pick copies and delete them. loadData reads
 * the groups from DuplicateFinder on the IO dispatcher. It flattens them into DuplicateItem rows,
 * with a separator row after each group, and records every copy after the first of each group as a
 * smart-select candidate. The adapter's items list is the current selection: updateCleanButton
 * totals it and keeps the smart checkbox in sync. A confirmed delete runs through DeleteTask and
 * posts a DELETE FileOperation on EventBus, which this activity also receives, so it reloads its
 * own list.
 */
package filemanger.manager.iostudio.manager

import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton

import filemanger.manager.iostudio.manager.bean.DuplicateItem
import filemanger.manager.iostudio.manager.utils.DuplicateFinder
import filemanger.manager.iostudio.manager.utils.InstallPermissionHelper
import filemanger.manager.iostudio.manager.utils.StorageFiles
import filemanger.manager.iostudio.manager.view.ProgressHintDialog
import filemanger.manager.iostudio.manager.view.StoragePermissionHelper
import filemanger.manager.iostudio.manager.view.UnzipController

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import unnamed.Analytics
import unnamed.DeleteListener
import unnamed.DeleteTask
import unnamed.DuplicateAdapter
import unnamed.FavoriteDb
import unnamed.FileEntry2
import unnamed.FileListCache
import unnamed.FileOperation
import unnamed.FileOperation.OperationType
import unnamed.HideFileDb
import unnamed.JavaFileEntry
import unnamed.ToastHelper

/**
 * Acts as its own click, checkbox, storage-access and path-chosen callback, so each listener below
 * routes back into this class.
 */
class DuplicateActivity : BaseKtActivity(),
    View.OnClickListener, CompoundButton.OnCheckedChangeListener,
    StoragePermissionHelper.PermissionCallback, UnzipController.PathCallback {

    val activityHelper: InstallPermissionHelper by lazy {
        InstallPermissionHelper(this)
    }
    /**
     * Built on demand by getStoragePermissionDialog; released and dropped in onPathChosen and
     * released in onDestroy.
     */
    private var storagePermissionDialog: UnzipController? = null
    private var adapter: DuplicateAdapter? = null
    private val destinationDialog: StoragePermissionHelper by lazy {
        StoragePermissionHelper(this)
    }

    private val recyclerview by lazy { findViewById<RecyclerView>(R.id.recyclerview)!! }
    private val clean_btn by lazy { findViewById<MaterialButton>(R.id.clean_btn)!! }
    private val smart_zone by lazy { findViewById<View>(R.id.smart_zone)!! }
    private val smart_checkbox by lazy { findViewById<CheckBox>(R.id.smart_checkbox)!! }
    private val file_hint by lazy { findViewById<TextView>(R.id.file_hint)!! }

    /**
     * Files whose deletion failed with code -2; onPermissionGranted submits them to deleteHelper
     * again once access is granted.
     */
    private var pendingFiles: List<FileEntry2>? = null
    /**
     * Smart-select candidates: every path at index 1 or later in a group, so checking the box
     * keeps exactly one file per group unselected.
     */
    private val selectedPaths: ArrayList<String> by lazy {
        ArrayList()
    }

    private val deleteHelper: DeleteTask by lazy {
        DeleteTask()
    }

    private val progressDialog by lazy {
        ProgressHintDialog(this).apply {
            setCanceledOnTouchOutside(false)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.duplicate_file)
        setHomeButtonEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_icon_back)

        // Paired with unregister in onDestroy; onFileDelete receives DELETE events from this
        // screen too, which is how a finished delete refreshes the list.
        EventBus.getDefault().register(this)
        destinationDialog.setCallback(this)
        recyclerview.layoutManager = LinearLayoutManager(this)

        adapter = DuplicateAdapter(this)
        recyclerview.adapter = adapter
        clean_btn.setOnClickListener(this)
        smart_zone.setOnClickListener(this)
        smart_checkbox.setOnCheckedChangeListener(this)

        // Loading uses no dim; the delete listener raises it to 0.3 when deletion starts.
        progressDialog.setDimAmount(0.0f)
        loadData()
    }

    override fun onResume() {
        super.onResume()
        Analytics.logEvent("DuplicateFiles")
        // Starts a pending extraction when the user returns, unless one is already running.
        storagePermissionDialog?.takeIf { it.canExtract() && !it.isRunning }?.startExtract()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        storagePermissionDialog?.release()
    }

    override fun getLayoutId() = R.layout.activity_duplicate_file

    /**
     * Shows the loading hint, builds the rows off the main thread, then fills the adapter, the
     * summary text and the button back on the calling context.
     */
    private fun loadData() = launch {
        var files = 0
        var ssize = 0L

        progressDialog.setHintRes(R.string.loading)
        progressDialog.show()
        // the smart-select candidates are rebuilt from the groups on every load
        selectedPaths.clear()

        val data = async(Dispatchers.IO) {
            DuplicateFinder.getInstance().getGroups()
                ?.toList()
                ?.onEach { group ->
                    // drop paths that no longer exist
                    group.removeAll { !File(it).exists() }
                }
                // better ensure there is more than one file for a group
                ?.filter {
                    it.size > 1
                }.let { groups ->
                    val result = ArrayList<DuplicateItem>()
                    // Example: group [a, b, c] gives rows a, b, c, then a separator; b and c
                    // become candidates and files grows by 3.
                    groups?.forEach { next ->
                        next.forEachIndexed { index, path ->
                            if (index != 0) {
                                selectedPaths.add(path)
                            }
                            JavaFileEntry(path).apply {
                                // The length is read here on the IO dispatcher, and its value
                                // feeds both the row and the running total ssize.
                                val size = length
                                files++
                                ssize += size
                                result.add(DuplicateItem(this).setSize(size))
                            }
                        }
                        // end of group
                        result.add(DuplicateItem(false))
                    }
                    result
                }
        }.await()

        // Because each kept group also adds a separator, an empty list means no group with two or
        // more existing files is left, so the screen hands over to the result page with a clean
        // size of 0 and closes.
        if(data.isEmpty()){
            startActivity(
                Intent(
                    this@DuplicateActivity,
                    JunkResultActivity::class.java
                ).putExtra("titleId", R.string.duplicate_file)
                    .putExtra("cleanSize", 0L)
            )
            progressDialog.dismiss()
            finish()
            return@launch
        }

        file_hint.text = String.format(
            MyApplication.getInstance().getLocale(),
            "%s: %d  %s: %s",
            getString(R.string.duplicate_file),
            files,
            getString(R.string.size),
            StorageFiles.formatSize(ssize)
        )

        adapter?.setData(data)
        adapter?.notifyDataSetChanged()

        // 更新大小
        updateCleanButton()

        // If the box was checked, this change fires onCheckedChanged, which clears the selection;
        // if it was already unchecked, no callback runs.
        smart_checkbox.isChecked = false
        progressDialog.dismiss()
    }

    /**
     * The selection count goes in the title and its total size on the button; checkbox is false
     * when the caller has just set the smart box itself.
     */
    fun updateCleanButton(checkbox: Boolean = true) {
        adapter?.items?.run {
            val size = if (this.size > 0) {
                setActionBarTitle(getString(R.string._selected, this.size))
                clean_btn.isEnabled = true
                // Example: two selected files of 2 MB and 3 MB give 5 MB on the button.
                fold(0L) { acc, model ->
                    acc + model.size
                }
            } else {
                setActionBarTitle(getString(R.string.duplicate_file))
                clean_btn.isEnabled = false
                0L
            }

            val str = String.format(
                String.format(
                    MyApplication.getInstance().getLocale(),
                    "%s %s",
                    getString(R.string.clean_up),
                    StorageFiles.formatSize(size)
                )
            )

            // The span covers only the label, so the label shrinks to 88% and the size after the
            // space keeps full size.
            val start = getString(R.string.clean_up).length
            val span = SpannableString(str)
            span.setSpan(
                RelativeSizeSpan(0.88f),
                0,
                start,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            clean_btn.text = span

            if (checkbox) {
                updateSmartCheckbox()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun cleanSelected() {
        Analytics.logEvent("DuplicateFiles", "CleanUp")
        // Snapshots the selection now; later changes to the selection do not affect what the
        // confirm button deletes.
        val data: List<JavaFileEntry>? = adapter?.items?.map { it.file!! }
        if (data != null) {
            val listener: DeleteListener = object : DeleteListener {
                override fun onDeleteStart(data: List<FileEntry2>) {
                    progressDialog.apply {
                        setDimAmount(0.3f)
                        setHint(
                            String.format(
                                MyApplication.getInstance().getLocale(),
                                "%s...",
                                getString(R.string.delete)
                            )
                        )
                        show()
                    }
                }

                override fun onDeleteError(success: List<FileEntry2>, failed: List<FileEntry2>, code: Int) {
                    // Code -2 means access is needed: the failures wait in pendingFiles, access is
                    // requested for the first failed path, and the successes are scanned and
                    // posted as PARTIAL_SUCCESS, which does not trigger a reload.
                    if (code == -2) {
                        pendingFiles = failed
                        destinationDialog.requestAccess(failed[0].absolutePath)
                        scanMediaFiles(success)
                        postPartialSuccessEvent(success)
                    } else {
                        // For any other error, the selection is cleared and a DELETE event is
                        // posted only if something was removed; that event triggers the reload.
                        if (success.isNotEmpty()) {
                            adapter?.items?.clear()
                            postDeleteEvent(success)
                        }
                        ToastHelper.show(R.string.delete_fail)
                    }
                    progressDialog.dismiss()
                }

                override fun onItemDeleted(file: FileEntry2){}

                override fun onDeleteComplete(success: List<FileEntry2>) {
                    ToastHelper.show(R.string.delete_perm)
                    postDeleteEvent(success)

                    // GlobalScope is not cancelled with the activity, so the hidden-file and
                    // favourite records for the deleted paths are removed even if the screen
                    // closes.
                    GlobalScope.launch {
                        withContext(Dispatchers.IO) {
                            val paths = success.toList().map { it.absolutePath }
                            HideFileDb.getInstance().unhideAll(paths)
                            FavoriteDb.getInstance().removeFavorites(paths)
                        }
                    }

                    adapter?.items?.clear()
                }
            }

            // 删除确认
            val layout = LayoutInflater.from(this)
                .inflate(R.layout.delete_confirm_dialog, null, false)
            layout.findViewById<View>(R.id.checkbox)!!.visibility = View.GONE
            layout.findViewById<View>(R.id.delete_hint)!!.visibility = View.GONE
            AlertDialog.Builder(this)
                .setTitle(R.string.clean_up)
                .setMessage(R.string.clean_delete_hint)
                .setPositiveButton(R.string.clean_up) { _, _ ->
                    deleteHelper.setListener(listener)
                    // The listener is set before execute so that the start, error and completion
                    // callbacks above reach this screen.
                    deleteHelper.execute(data, null)
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    /**
     * Drops the deleted files from the list cache, posts DELETE, which makes subscribers such as
     * onFileDelete reload, then rescans the paths so the media store forgets them.
     */
    private fun postDeleteEvent(datas: List<FileEntry2>) {
        FileListCache.getInstance().evictFiles(datas)

        val target = FileOperation()
        target.operation = OperationType.DELETE
        target.targets = datas
        EventBus.getDefault().post(target)
        scanMediaFiles(datas)
    }

    private fun scanMediaFiles(datas: List<FileEntry2>?) {
        if (datas != null && datas.isNotEmpty()) {
            val paths = datas.map { it.absolutePath }.toTypedArray()
            MediaScannerConnection.scanFile(MyApplication.getInstance(), paths, null, null)
        }
    }

    /**
     * Tells other screens that some files went away without posting DELETE, so this list is not
     * reloaded while access is still pending.
     */
    private fun postPartialSuccessEvent(datas: List<FileEntry2>) {
        val target: FileOperation = FileOperation()
        target.operation = OperationType.PARTIAL_SUCCESS
        target.targets = datas
        EventBus.getDefault().post(target)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            com.managertask.phoenix.R.id.clean_btn -> {
                cleanSelected()
            }
            com.managertask.phoenix.R.id.smart_zone -> {
                smart_checkbox.toggle()
            }
        }
    }

    /**
     * Checked only when every candidate is selected. For example, with candidates [b, c] and only
     * b selected, the box is unchecked; with no candidates, all() is true. The listener is
     * detached while the state changes so that onCheckedChanged does not select or clear anything.
     */
    private fun updateSmartCheckbox(): Boolean {
        val snow = adapter?.items?.map { it.file?.absolutePath } ?: listOf()
        val scheck: Boolean = selectedPaths.all {
            snow.contains(it)
        }

        smart_checkbox.run {
            if (scheck != isChecked) {
                setOnCheckedChangeListener(null)
                isChecked = scheck
                setOnCheckedChangeListener(this@DuplicateActivity)
            }
        }
        return scheck
    }

    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        Analytics.logEvent("DuplicateFiles", "SelectSmart")

        launch {
            if (isChecked) {
                // The scan runs on the main thread because it writes into the adapter's selection;
                // the join makes the redraw below wait until the scan is done.
                launch {
                    // Adds candidate rows in list order and skips rows already selected, so manual
                    // picks are kept and nothing is added twice.
                    adapter?.run {
                        data?.forEach {
                            val apath = it.file?.absolutePath
                            // Separator rows have no path, so smart select never adds them.
                            if (apath != null && selectedPaths.contains(apath)) {
                                if (adapter?.items?.contains(it) != true) {
                                    adapter?.items?.add(it)
                                }
                            }
                        }
                    }
                }.join()
            } else {
                // Unchecking clears the whole selection, including rows the user picked by hand.
                adapter?.items?.clear()
            }

            // Rebinds every row, separators included, with a payload so rows update in place
            // instead of being fully redrawn.
            adapter?.notifyItemRangeChanged(0, adapter?.data?.size ?: 0, true)
            // Passes false because the box state was just set by the user and already matches the
            // selection.
            updateCleanButton(false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Routing order: the install-permission request code first, then the extract controller
        // when it can extract (it consumes the result), otherwise StoragePermissionHelper, which
        // ends in onPermissionGranted or onPermissionDenied.
        if (requestCode == activityHelper.getRequestCode()) {
            activityHelper.onActivityResult(requestCode, resultCode, data)
        } else {
            if (storagePermissionDialog != null && storagePermissionDialog!!.canExtract()) {
                storagePermissionDialog?.onActivityResult(requestCode, resultCode, data)
                return
            }
            destinationDialog.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Opens the explorer at the chosen path unless the screen is closing; the controller is
     * released either way, so the next getStoragePermissionDialog call builds a fresh one.
     */
    override fun onPathChosen(destination: String) {
        if (!this.isFinishing) {
            val itt = Intent(this, FileExploreActivity::class.java)
            itt.putExtra("path", destination)
            startActivity(itt)
        }
        storagePermissionDialog?.release()
        storagePermissionDialog = null
    }

    fun getStoragePermissionDialog(): UnzipController {
        if (storagePermissionDialog == null) {
            storagePermissionDialog = UnzipController(this, this)
        }
        return storagePermissionDialog!!
    }

    override fun onPermissionGranted(uri: Uri?) {
        // Retries only the files that failed; deleteHelper still holds the listener set in
        // cleanSelected, and the granted uri is not used.
        deleteHelper.execute(pendingFiles, null)
    }

    override fun onPermissionDenied() {
        ToastHelper.show(R.string.delete_fail)
    }

    @Subscribe
    fun onFileDelete(bus: FileOperation) {
        // Other operation types are ignored; only deletions, from this screen or elsewhere,
        // rebuild the groups.
        if (bus.operation == OperationType.DELETE) {
            loadData()
        }
    }

}
