/*
 * After a delete, on an IO thread, unhides every deleted path and then removes each one from
 * favorites.
 */
package filemanger.manager.iostudio.manager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.FileEntry2
import unnamed.FavoriteDb
import unnamed.HideFileDb

object DeleteSuccessCoroutine {
    suspend fun run(data: List<FileEntry2>) = withContext(Dispatchers.IO) {
        val paths = data.map { it.absolutePath }
        HideFileDb.getInstance().unhideAll(paths)
        FavoriteDb.getInstance().removeFavorites(paths)
    }
}
