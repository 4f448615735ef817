/*
 * A Glide bitmap transformation that turns a bitmap gray. transform hands the input to
 * toGrayscale, which rewrites each pixel's color channels into one weighted gray level in a new
 * bitmap. The fixed ID written by updateDiskCacheKey keeps cached results apart from other
 * transformations and shared across all instances.
 */
package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class GrayscaleTransformation extends BitmapTransformation {

    private static final String ID = "unnamed.GrayscaleTransformation";
    private static final byte[] ID_BYTES = ID.getBytes(Key.CHARSET);


    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {

        return toGrayscale(toTransform);
    }

    public static Bitmap toGrayscale(Bitmap bmpOriginal) {
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();
        int[] pixels = new int[width*height];
        // Pixels are read row-major with stride width, so for width 10 the pixel at row 2, column
        // 3 sits at index 23.
        bmpOriginal.getPixels(pixels, 0, width, 0, 0, width, height);
        for(int i=0; i<height;i++){

            for (int j=0;j<width;j++){
                int index = width * i + j;

                // fully transparent pixels are left untouched
                if (pixels[index]!=0) {
                    // The test compares the whole ARGB word with 0, so only pixels whose alpha and
                    // color bits are all zero are skipped.
                    int color1  = pixels[index] ;
                    int red1    = (color1 & 0x00FF0000) >> 16 ;
                    int green1  = (color1 & 0x0000FF00) >> 8  ;
                    int blue1   = color1 & 0x000000FF    ;


                    // The weights add up to 1.0, so the level stays within 0 to 255. For example,
                    // red 200, green 100 and blue 50 give 88 + 45 + 5.5 = 138.5, which is
                    // truncated to 138.
                    double grayLevel=red1 * 0.44 + green1 * 0.45 + blue1 * 0.11;
                    red1 = (int)grayLevel;
                    green1 = (int)grayLevel;
                    blue1 = (int)grayLevel;

                    // Alpha is set to 0xff, so every rewritten pixel comes out opaque whatever its
                    // input alpha was.
                    int gray =  0xff << 24 | (red1 << 16) | (green1 << 8) | blue1 ;
                    pixels[index] = gray;
                }

            }

        }
        Bitmap bmpGrayscale;
        bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmpGrayscale.setPixels(pixels, 0, width, 0, 0, width, height);

        return bmpGrayscale;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
}
