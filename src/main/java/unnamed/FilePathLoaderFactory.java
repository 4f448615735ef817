package unnamed;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

/**
 * Returns a new FilePathLoader on each call; multiFactory is not used.
 */
public class FilePathLoaderFactory implements cq<ApkIconModel, Drawable> {


    @NonNull
    @Override
    public cp<ApkIconModel, Drawable> a(
            @NonNull ct multiFactory) {
        return new FilePathLoader();
    }
}
