package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

public class AppIconGlideModule extends gi {
    @Override
    public void a(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // Without this call, AppInfoModel icons have no loader registered with Glide.
        registry.b(AppInfoModel.class, Drawable.class, new AppIconLoaderFactory());
    }
}
