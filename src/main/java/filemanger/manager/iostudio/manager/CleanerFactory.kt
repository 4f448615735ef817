/*
 * Hands out a new DeleteTask on every call, used as the junk screen's cleaner.
 */
package filemanger.manager.iostudio.manager

import unnamed.DeleteTask

object CleanerFactory {
    fun createCleaner(): DeleteTask = DeleteTask()
}
