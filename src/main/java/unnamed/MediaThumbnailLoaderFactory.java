package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * Returns a new MediaThumbnailLoader on each call; multiFactory is not used.
 */
public class MediaThumbnailLoaderFactory implements cq<VideoThumbnailModel, Bitmap> {


    @NonNull
    @Override
    public cp<VideoThumbnailModel, Bitmap> a(
            @NonNull ct multiFactory) {
        return new MediaThumbnailLoader();
    }
}
