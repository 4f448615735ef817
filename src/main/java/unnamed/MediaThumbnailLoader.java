/*
 * A Glide model loader for VideoThumbnailModel. Each request is keyed by an ObjectKey over the
 * model, so equal paths share cache entries, and it is loaded by a new MediaThumbnailFetcher.
 * handles accepts every model.
 */
package unnamed;

import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.model.ModelLoader;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;

public class MediaThumbnailLoader implements ModelLoader<VideoThumbnailModel, Bitmap> {


    @Nullable
    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull VideoThumbnailModel model, int width, int height,
                                        @NonNull Options options) {
        return new LoadData<Bitmap>(new ObjectKey(model),
                new MediaThumbnailFetcher(model));
    }

    @Override
    public boolean handles(@NonNull VideoThumbnailModel model) {
        return true;
    }

}
