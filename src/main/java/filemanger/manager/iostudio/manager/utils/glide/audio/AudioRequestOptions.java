/*
 * Typed request options for this module's Glide API. Every override calls the same method on its
 * superclass and casts the result to AudioRequestOptions, so chained option calls keep this type.
 * The cast throws ClassCastException if the superclass returns another class. AudioRequestManager
 * calls b with another options object to bring foreign options into this type.
 */
package filemanger.manager.iostudio.manager.utils.glide.audio;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;

import unnamed.al;
import unnamed.dw;
import unnamed.gr;
import unnamed.gw;

/**
 * Declared final, so no subclass can change what these overrides return.
 */
@SuppressWarnings("unused")
public final class AudioRequestOptions extends gw
        implements Cloneable {

    @Override
    @CheckResult
    @NonNull
    public AudioRequestOptions b(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        // The size multiplier is annotated to lie between 0.0 and 1.0, but only lint checks this;
        // nothing here enforces it.
        return (AudioRequestOptions) super.b(sizeMultiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestOptions a(boolean enabled) {
        return (AudioRequestOptions) super.a(enabled);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestOptions a(@NonNull al strategy) {
        return (AudioRequestOptions) super.a(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestOptions a(@NonNull Priority priority) {
        return (AudioRequestOptions) super.a(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestOptions a(@DrawableRes int resourceId) {
        return (AudioRequestOptions) super.a(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestOptions b(@DrawableRes int resourceId) {
        return (AudioRequestOptions) super.b(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestOptions b(boolean enabled) {
        return (AudioRequestOptions) super.b(enabled);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestOptions a(int width, int height) {
        // Width and height are forwarded as given; no range is checked here.
        return (AudioRequestOptions) super.a(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestOptions c(int value) {
        return (AudioRequestOptions) super.c(value);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestOptions a(@NonNull com.bumptech.glide.load.g value) {
        return (AudioRequestOptions) super.a(value);
    }

    @Override
    @CheckResult
    public AudioRequestOptions b() {
        // Takes no argument and, unlike most overrides here, carries no @NonNull.
        return (AudioRequestOptions) super.b();
    }

    @Override
    @CheckResult
    @NonNull
    public <Y> AudioRequestOptions a(@NonNull Option<Y> option, @NonNull Y value) {
        // Y ties the value to the Option's type, so a mismatched pair fails to compile.
        return (AudioRequestOptions) super.a(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestOptions a(@NonNull Class<?> resourceClass) {
        return (AudioRequestOptions) super.a(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestOptions a(@NonNull dw strategy) {
        return (AudioRequestOptions) super.a(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestOptions e() {
        return (AudioRequestOptions) super.e();
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestOptions f() {
        return (AudioRequestOptions) super.f();
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestOptions g() {
        return (AudioRequestOptions) super.g();
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestOptions h() {
        return (AudioRequestOptions) super.h();
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestOptions i() {
        return (AudioRequestOptions) super.i();
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestOptions a(@NonNull Transformation<Bitmap> transformation) {
        return (AudioRequestOptions) super.a(transformation);
    }

    @Override
    @SafeVarargs
    @CheckResult
    @NonNull
    public final AudioRequestOptions a(@NonNull Transformation<Bitmap>... transformations) {
        return (AudioRequestOptions) super.a(transformations);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestOptions b(@NonNull gr<?> options) {
        // AudioRequestManager calls this on a fresh instance to carry over options of another
        // type.
        return (AudioRequestOptions) super.b(options);
    }

    @Override
    @NonNull
    public AudioRequestOptions j() {
        // Lacks @CheckResult, so calling it without using the result raises no lint warning; the
        // same holds for k below.
        return (AudioRequestOptions) super.j();
    }

    @Override
    @NonNull
    public AudioRequestOptions k() {
        return (AudioRequestOptions) super.k();
    }
}
