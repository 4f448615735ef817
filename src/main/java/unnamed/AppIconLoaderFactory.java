package unnamed;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

/**
 * Returns a new AppIconLoader on each call; multiFactory is not used.
 */
public class AppIconLoaderFactory implements cq<AppInfoModel, Drawable> {


    @NonNull
    @Override
    public cp<AppInfoModel, Drawable> a(
            @NonNull ct multiFactory) {
        return new AppIconLoader();
    }
}
