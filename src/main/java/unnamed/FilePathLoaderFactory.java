/*
 * The factory Glide calls to build FilePathLoader. Every build returns a new loader, and teardown
 * is empty because the factory keeps no state.
 */
package unnamed;

import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public class FilePathLoaderFactory implements ModelLoaderFactory<ApkIconModel, Drawable> {


    @NonNull
    @Override
    public ModelLoader<ApkIconModel, Drawable> build(@NonNull MultiModelLoaderFactory multiFactory) {
        return new FilePathLoader();
    }

    @Override
    public void teardown() {
    }
}
