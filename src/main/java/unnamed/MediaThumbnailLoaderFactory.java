/*
 * The factory Glide calls to build MediaThumbnailLoader. Each build returns a new loader, and
 * teardown is empty because nothing is held.
 */
package unnamed;

import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public class MediaThumbnailLoaderFactory implements ModelLoaderFactory<VideoThumbnailModel, Bitmap> {


    @NonNull
    @Override
    public ModelLoader<VideoThumbnailModel, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
        return new MediaThumbnailLoader();
    }

    @Override
    public void teardown() {
    }
}
