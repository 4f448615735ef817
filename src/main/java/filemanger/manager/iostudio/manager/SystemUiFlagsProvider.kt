/*
 * Gives the light status bar flag, plus the light navigation bar flag on API 26 (O) and later.
 */
package filemanger.manager.iostudio.manager

import android.os.Build
import android.view.View

object SystemUiFlagsProvider {
    fun getSystemUiFlags(): Int {
        val majorVersion = Build.VERSION.SDK_INT
        return if (majorVersion >= Build.VERSION_CODES.O) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
