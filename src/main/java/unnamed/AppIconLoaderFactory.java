/*
 * The factory Glide calls to build AppIconLoader. Each build returns a new loader, and teardown
 * has nothing to release because the factory holds no state.
 */
package unnamed;

import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public class AppIconLoaderFactory implements ModelLoaderFactory<AppInfoModel, Drawable> {


    @NonNull
    @Override
    public ModelLoader<AppInfoModel, Drawable> build(@NonNull MultiModelLoaderFactory multiFactory) {
        return new AppIconLoader();
    }

    @Override
    public void teardown() {
    }
}
