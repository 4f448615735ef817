/*
 * A Glide model holding a video path or content URI string, with equality by that string so that
 * equal paths share a cache key and a thumbnail.
 */
package unnamed;

import android.text.TextUtils;

import androidx.annotation.Nullable;

public class VideoThumbnailModel {

    public final String path;

    public VideoThumbnailModel(String path) {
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

    /**
     * Null or empty paths fall back to identity, so such models are equal only to themselves.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof VideoThumbnailModel) {
            if (!TextUtils.isEmpty(path)) {
                VideoThumbnailModel model = (VideoThumbnailModel) obj;
                return path.equals(model.path);
            }
        }
        return super.equals(obj);
    }
}
