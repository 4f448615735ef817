/*
 * Makes a blurred, quarter-size copy of a bitmap for Glide. The bitmap is scaled down, then its
 * pixel array gets a horizontal and then a vertical box blur, and the result is written into a
 * bitmap taken from the pool. Every instance shares one identity and cache key.
 */
package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Blurs the picture with a box blur of a downscaled copy (used for the player's background).
 */
public class BlurTransform extends BitmapTransformation {

    private static final String ID = "unnamed.BlurTransform";
    private static final int RADIUS = 8;
    private static final int SAMPLING = 4;

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Each side shrinks by SAMPLING but keeps at least one pixel. For example, a 3x400 bitmap
        // becomes 1x100.
        int w = Math.max(1, toTransform.getWidth() / SAMPLING);
        int h = Math.max(1, toTransform.getHeight() / SAMPLING);
        Bitmap small = Bitmap.createScaledBitmap(toTransform, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        boxBlur(pixels, w, h, true);
        boxBlur(pixels, w, h, false);
        Bitmap result = pool.get(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        // createScaledBitmap can hand back the source itself, so only a distinct copy is recycled.
        if (small != toTransform) {
            small.recycle();
        }
        return result;
    }

    private static void boxBlur(int[] pixels, int w, int h, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int[] out = new int[len];
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges and n counts only in-range pixels. With
                // RADIUS 8, i=0 averages 9 pixels, while inner pixels average 17.
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(len - 1, i + RADIUS); k++) {
                    int c = pixels[horizontal ? line * w + k : k * w + line];
                    // Alpha uses >>> to avoid sign extension of the top byte.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[i] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
            // Results are copied back only after the whole line, so each average reads unblurred
            // neighbours.
            for (int i = 0; i < len; i++) {
                pixels[horizontal ? line * w + i : i * w + line] = out[i];
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransform;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(CHARSET));
    }
}
