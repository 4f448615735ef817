/*
 * A Glide model loader for ApkIconModel. The cache key is an ObjectKey over the model, so two
 * models with the same non-empty path hit the same entry. Each request gets a new FileIconFetcher,
 * and handles accepts every model.
 */
package unnamed;

import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.model.ModelLoader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;

public class FilePathLoader implements ModelLoader<ApkIconModel, Drawable> {


    @Nullable
    @Override
    public LoadData<Drawable> buildLoadData(@NonNull ApkIconModel model, int width, int height,
                                        @NonNull Options options) {
        return new LoadData<Drawable>(new ObjectKey(model),
                new FileIconFetcher(model));
    }

    @Override
    public boolean handles(@NonNull ApkIconModel model) {
        return true;
    }

}
