/*
 * Identifies an audio file by its path string for Glide loading and caching. Two keys match when
 * they hold the same non-empty path.
 */
package filemanger.manager.iostudio.manager.utils.glide.audio;

import android.text.TextUtils;

import androidx.annotation.Nullable;

public class AudioCoverKey {

    public final String path;

    public AudioCoverKey(String path) {
        this.path = path;
    }

    @Override
    public int hashCode() {
        if (path == null) {
            return super.hashCode();
        } else {
            return path.hashCode();
        }
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // A null or empty path falls back to identity comparison, so such a key never matches
        // another instance.
        if (obj instanceof AudioCoverKey && !TextUtils.isEmpty(path)) {
            AudioCoverKey logo = (AudioCoverKey) obj;
            return path.equals(logo.path);
        }
        return super.equals(obj);
    }
}
