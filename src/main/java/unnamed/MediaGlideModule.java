package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

public class MediaGlideModule extends gi {

    @Override
    public void a(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // Keeps the base class setup before the VideoThumbnailModel to Bitmap loader is added.
        super.a(context, glide, registry);
        registry.b(VideoThumbnailModel.class, Bitmap.class, new MediaThumbnailLoaderFactory());
    }

}
