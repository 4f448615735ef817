/*
 * A base for Glide bitmap transformations that resolves the requested output size and wraps the
 * result. transform rejects sizes the if_ check refuses and replaces Integer.MIN_VALUE with the
 * bitmap's own width or height. It then calls the subclass's transformBitmap and chooses between
 * returning the input resource or a new one.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;

/**
 * A resource transform for a {@link Bitmap} that hands the application context and bitmap pool to subclasses.
 */
public abstract class ScaledBitmapTransformation
        implements Transformation<Bitmap> {

    @NonNull
    @Override
    public final ax<Bitmap> transform(@NonNull Context context, @NonNull ax<Bitmap> resource,
                                         int outWidth, int outHeight) {
        if (!if_.a(outWidth, outHeight)) {
            throw new IllegalArgumentException(
                    "Cannot apply transformation on width: " + outWidth + " or height: " + outHeight
                            + " less than or equal to zero and not Target.SIZE_ORIGINAL");
        }
        bg pool = Glide.get(context).a();
        Bitmap toTransform = resource.d();
        // For example, outWidth Integer.MIN_VALUE on a 640-pixel-wide bitmap gives targetWidth
        // 640.
        int targetWidth = outWidth == Integer.MIN_VALUE ? toTransform.getWidth() : outWidth;
        int targetHeight = outHeight == Integer.MIN_VALUE ? toTransform.getHeight() : outHeight;
        Bitmap transformed =
                transformBitmap(context.getApplicationContext(), pool, toTransform, targetWidth, targetHeight);

        final ax<Bitmap> result;
        // If the subclass hands back the same bitmap, the original resource is returned as is.
        // Otherwise the new bitmap is wrapped together with the pool through dn.a.
        if (toTransform.equals(transformed)) {
            result = resource;
        } else {
            result = dn.a(transformed, pool);
        }
        return result;
    }

    protected abstract Bitmap transformBitmap(@NonNull Context context, @NonNull bg pool,
                                                  @NonNull Bitmap toTransform, int outWidth, int outHeight);

    /**
     * Copies the pixel density so the result is drawn at the same scale as the original.
     */
    void copyDensity(@NonNull Bitmap original, @NonNull Bitmap result) {

        result.setDensity(original.getDensity());
    }
}
