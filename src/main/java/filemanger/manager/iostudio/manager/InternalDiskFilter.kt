/*
 * Returns every disk that DiskUtils reports except those flagged as USB; the junk scans walk these
 * roots.
 */
package filemanger.manager.iostudio.manager

import filemanger.manager.iostudio.manager.bean.MyDiskInfo
import filemanger.manager.iostudio.manager.utils.DiskUtils

object InternalDiskFilter {
    fun getInternalDiskInfos(): List<MyDiskInfo> {
        val diskInfoList = DiskUtils.getAllDisks()
        val result = diskInfoList.filter { !it.isUsb }
        return result
    }
}
