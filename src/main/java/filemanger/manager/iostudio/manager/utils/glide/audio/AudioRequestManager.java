/*
 * RequestManager for this module's Glide API that hands out AudioRequestBuilder in place of the
 * base builder. The factory method that takes a resource class builds the subtype directly. The
 * other overrides narrow what the superclass returns, and each cast throws ClassCastException if
 * the superclass returns another builder class. Options passed to the protected hook reach the
 * superclass only as AudioRequestOptions.
 */
package filemanger.manager.iostudio.manager.utils.glide.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;

import unnamed.fw;
import unnamed.gb;
import unnamed.gw;

@SuppressWarnings("unused")
public class AudioRequestManager extends RequestManager {

    public AudioRequestManager(
            @NonNull Glide glide, @NonNull fw lifecycle,
            @NonNull gb treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }


    @CheckResult
    @Override
    @NonNull
    public <ResourceType> AudioRequestBuilder<ResourceType> a(@NonNull Class<ResourceType> resourceClass) {
        // Passes this manager and two inherited fields to the package-private AudioRequestBuilder
        // constructor; resourceClass sets the result type.
        return new AudioRequestBuilder<>(a, this, resourceClass, b);
    }

    @CheckResult
    @NonNull
    @Override
    public AudioRequestBuilder<Bitmap> h() {
        return (AudioRequestBuilder<Bitmap>) super.h();
    }

    @CheckResult
    @NonNull
    @Override
    public AudioRequestBuilder<Drawable> i() {
        return (AudioRequestBuilder<Drawable>) super.i();
    }

    @CheckResult
    @NonNull
    @Override
    public AudioRequestBuilder<Drawable> a(@Nullable String string) {
        return (AudioRequestBuilder<Drawable>) super.a(string);
    }

    @CheckResult
    @NonNull
    @Override
    public AudioRequestBuilder<Drawable> a(@Nullable File file) {
        return (AudioRequestBuilder<Drawable>) super.a(file);
    }

    @CheckResult
    @NonNull
    @Override
    public AudioRequestBuilder<Drawable> a(
            @DrawableRes @Nullable @RawRes Integer resourceId) {
        return (AudioRequestBuilder<Drawable>) super.a(resourceId);
    }

    @CheckResult
    @NonNull
    @Override
    public AudioRequestBuilder<Drawable> a(@Nullable Object model) {
        return (AudioRequestBuilder<Drawable>) super.a(model);
    }

    @Override
    protected void a(@NonNull gw requestOptions) {
        // Options of any other type are copied into this module's options type.
        if (requestOptions instanceof AudioRequestOptions) {
            // Already the right type, so it is passed on as is, without a copy.
            super.a(requestOptions);
        } else {
            // A new AudioRequestOptions is built on every call, so the caller's object is never
            // the one handed on.
            super.a(new AudioRequestOptions().b(requestOptions));
        }
    }
}
