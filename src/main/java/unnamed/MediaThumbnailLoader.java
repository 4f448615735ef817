package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;

/**
 * Pairs every VideoThumbnailModel with a MediaThumbnailFetcher for it. Width, height and options
 * do not change the result.
 */
public class MediaThumbnailLoader implements cp<VideoThumbnailModel, Bitmap> {


    @Nullable
    @Override
    public a<Bitmap> a(@NonNull VideoThumbnailModel model, int width, int height,
                                        @NonNull Options options) {
        return new a<Bitmap>(new hu(model),
                new MediaThumbnailFetcher(model));
    }

    @Override
    public boolean a(@NonNull VideoThumbnailModel model) {
        return true;
    }

}
