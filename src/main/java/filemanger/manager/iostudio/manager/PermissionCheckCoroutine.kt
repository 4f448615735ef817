/*
 * Returns the root of a removable disk that still needs an access grant, or an empty string. Only
 * the first listed entry on a removable disk is checked, and a null list, no removable entries or
 * a persisted URI all give an empty string.
 */
package filemanger.manager.iostudio.manager

import filemanger.manager.iostudio.manager.utils.DiskUtils
import filemanger.manager.iostudio.manager.utils.DocumentUriHelper
import filemanger.manager.iostudio.manager.view.StoragePermissionHelper
import unnamed.JavaFileEntry

object PermissionCheckCoroutine {
    fun run(list: List<JavaFileEntry>?): String {
        val diskRoot = list?.firstOrNull { file -> DiskUtils.isOnRemovableDisk(file.file) }?.let { javaFileEntry ->
            val diskRoot = StoragePermissionHelper.findDiskRoot(javaFileEntry.absolutePath) ?: ""
            val uriStr = DocumentUriHelper.loadUriString(diskRoot)
            if (!DocumentUriHelper.hasPersistedUri(uriStr)) diskRoot else null
        }
        return diskRoot ?: ""
    }
}
