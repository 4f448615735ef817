/*
 * Registers MediaThumbnailLoaderFactory with Glide, so a request whose model is a
 * VideoThumbnailModel decodes to a Bitmap frame. The super call runs first, and then the loader is
 * appended after any already registered for that model type.
 */
package unnamed;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.LibraryGlideModule;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

@GlideModule
public class MediaGlideModule extends LibraryGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        super.registerComponents(context, glide, registry);
        registry.append(VideoThumbnailModel.class, Bitmap.class, new MediaThumbnailLoaderFactory());
    }

}
