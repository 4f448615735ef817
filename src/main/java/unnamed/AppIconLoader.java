/*
 * A Glide model loader for AppInfoModel. Each request is keyed by an ObjectKey over the model, so
 * AppInfoModel's equals and hashCode decide cache hits. A fresh AppIconFetcher does the loading,
 * and handles accepts every model.
 */
package unnamed;

import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.model.ModelLoader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;

public class AppIconLoader implements ModelLoader<AppInfoModel, Drawable> {


    @Nullable
    @Override
    public LoadData<Drawable> buildLoadData(@NonNull AppInfoModel model, int width, int height,
                                        @NonNull Options options) {
        return new LoadData<Drawable>(new ObjectKey(model),
                new AppIconFetcher(model));
    }

    @Override
    public boolean handles(@NonNull AppInfoModel model) {
        return true;
    }

}
