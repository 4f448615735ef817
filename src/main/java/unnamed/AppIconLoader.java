package unnamed;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;

/**
 * Pairs every AppInfoModel with an AppIconFetcher for it. Width, height and options do not change
 * the result.
 */
public class AppIconLoader implements cp<AppInfoModel, Drawable> {


    @Nullable
    @Override
    public a<Drawable> a(@NonNull AppInfoModel model, int width, int height,
                                        @NonNull Options options) {
        return new a<Drawable>(new hu(model),
                new AppIconFetcher(model));
    }

    @Override
    public boolean a(@NonNull AppInfoModel model) {
        return true;
    }

}
