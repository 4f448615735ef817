/*
 * Registers FilePathLoaderFactory with Glide, so requests whose model is an ApkIconModel decode to
 * a Drawable through FilePathLoader and FileIconFetcher.
 */
package unnamed;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.LibraryGlideModule;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

@GlideModule
public class FileIconGlideModule extends LibraryGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.append(ApkIconModel.class, Drawable.class, new FilePathLoaderFactory());
    }
}
