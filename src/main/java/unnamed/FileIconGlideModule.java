package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

public class FileIconGlideModule extends gi {
    @Override
    public void a(Context context, Glide glide, Registry registry) {
        // Without this call, the ApkIconModel loader classes in this package are never handed to
        // Glide.
        registry.b(ApkIconModel.class, Drawable.class, new FilePathLoaderFactory());
    }
}
