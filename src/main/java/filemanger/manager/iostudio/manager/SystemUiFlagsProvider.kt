package filemanger.manager.iostudio.manager

import android.os.Build

object SystemUiFlagsProvider {
    fun getSystemUiFlags(): Int {
        val majorVersion = Build.VERSION.SDK_INT
        // Flags for a light status bar and, from API 26, a light navigation bar too.
        return if (majorVersion >= Build.VERSION_CODES.O) 8208 else 8192
    }
}
