/*
 * Registers AppIconLoaderFactory with Glide, so a request whose model is an AppInfoModel decodes
 * to a Drawable through AppIconLoader and AppIconFetcher. append adds it after any loaders already
 * registered for that model type.
 */
package unnamed;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.LibraryGlideModule;
import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

@GlideModule
public class AppIconGlideModule extends LibraryGlideModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.append(AppInfoModel.class, Drawable.class, new AppIconLoaderFactory());
    }
}
