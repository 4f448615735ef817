package unnamed;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;

/**
 * Pairs every ApkIconModel with a FileIconFetcher for the same model. Width, height and options do
 * not change the result.
 */
public class FilePathLoader implements cp<ApkIconModel, Drawable> {


    @Nullable
    @Override
    public a<Drawable> a(@NonNull ApkIconModel model, int width, int height,
                                        @NonNull Options options) {
        return new a<Drawable>(new hu(model),
                new FileIconFetcher(model));
    }

    /**
     * Accepts every model; a path with no icon shows up later as a fetch error.
     */
    @Override
    public boolean a(@NonNull ApkIconModel model) {
        return true;
    }

}
