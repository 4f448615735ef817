/*
 * Typed request builder for this module's Glide API. Every override calls the same method on
 * RequestBuilder and narrows the result to AudioRequestBuilder, so a chain of calls keeps this
 * type and its TranscodeType argument. No method adds behaviour of its own; the cast is the only
 * difference. The cast throws ClassCastException if the superclass call returns any other class.
 * AudioRequestManager creates the instances and hands them out.
 */
package filemanger.manager.iostudio.manager.utils.glide.audio;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;

import java.io.File;

import unnamed.al;
import unnamed.dw;
import unnamed.gr;
import unnamed.gv;

@SuppressWarnings("unused")
public class AudioRequestBuilder<TranscodeType>
        extends RequestBuilder<TranscodeType>
        implements Cloneable {

    /**
     * Package-private, so only code in this package can build one. AudioRequestManager does so and
     * passes itself as the request manager.
     */
    AudioRequestBuilder(@NonNull Glide glide, @NonNull RequestManager requestManager,
                        @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> b(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        // At runtime the cast checks only the raw class. TranscodeType is erased, so a mismatched
        // type argument would go unnoticed here.
        return (AudioRequestBuilder<TranscodeType>) super.b(sizeMultiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> a(boolean enabled) {
        return (AudioRequestBuilder<TranscodeType>) super.a(enabled);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> a(@NonNull al strategy) {
        return (AudioRequestBuilder<TranscodeType>) super.a(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> a(@NonNull Priority priority) {
        return (AudioRequestBuilder<TranscodeType>) super.a(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> a(@DrawableRes int resourceId) {
        // This int overload and the one below both take a drawable resource id, but they map to
        // different superclass methods.
        return (AudioRequestBuilder<TranscodeType>) super.a(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> b(@DrawableRes int resourceId) {
        return (AudioRequestBuilder<TranscodeType>) super.b(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> b(boolean enabled) {
        return (AudioRequestBuilder<TranscodeType>) super.b(enabled);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> a(int width, int height) {
        // Width and height are forwarded as given; no range is checked here.
        return (AudioRequestBuilder<TranscodeType>) super.a(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> c(int value) {
        return (AudioRequestBuilder<TranscodeType>) super.c(value);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> a(@NonNull com.bumptech.glide.load.g value) {
        return (AudioRequestBuilder<TranscodeType>) super.a(value);
    }

    @Override
    @CheckResult
    @NonNull
    public <Y> AudioRequestBuilder<TranscodeType> a(@NonNull Option<Y> option, @NonNull Y value) {
        // The type parameter Y ties the value to the Option's own type, so a mismatched pair does
        // not compile.
        return (AudioRequestBuilder<TranscodeType>) super.a(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> a(@NonNull Class<?> resourceClass) {
        return (AudioRequestBuilder<TranscodeType>) super.a(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> a(@NonNull dw strategy) {
        return (AudioRequestBuilder<TranscodeType>) super.a(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> e() {
        return (AudioRequestBuilder<TranscodeType>) super.e();
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> f() {
        return (AudioRequestBuilder<TranscodeType>) super.f();
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> g() {
        return (AudioRequestBuilder<TranscodeType>) super.g();
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> h() {
        return (AudioRequestBuilder<TranscodeType>) super.h();
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> i() {
        return (AudioRequestBuilder<TranscodeType>) super.i();
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> a(@NonNull Transformation<Bitmap> transformation) {
        // Single-transformation form; the varargs overload below takes several at once.
        return (AudioRequestBuilder<TranscodeType>) super.a(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> a(@NonNull Transformation<Bitmap>... transformations) {
        return (AudioRequestBuilder<TranscodeType>) super.a(transformations);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> a(@NonNull gr<?> options) {
        return (AudioRequestBuilder<TranscodeType>) super.a(options);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> a(
            @NonNull TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        // The transition may target any supertype of TranscodeType, so one set of transition
        // options can serve several result types.
        return (AudioRequestBuilder<TranscodeType>) super.a(transitionOptions);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> a(
            @Nullable gv<TranscodeType> requestListener) {
        // A null listener is allowed and forwarded as is.
        return (AudioRequestBuilder<TranscodeType>) super.a(requestListener);
    }

    @Override
    @NonNull
    public AudioRequestBuilder<TranscodeType> a(@Nullable RequestBuilder<TranscodeType> request) {
        // Takes another builder with the same TranscodeType, and null is allowed. Unlike its
        // neighbours it is not marked @CheckResult, so discarding the result raises no lint
        // warning.
        return (AudioRequestBuilder<TranscodeType>) super.a(request);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> b(@Nullable RequestBuilder<TranscodeType> request) {
        return (AudioRequestBuilder<TranscodeType>) super.b(request);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> a(float sizeMultiplier) {
        // This float overload has no range annotation, unlike b(float) above, which is limited to
        // 0.0 to 1.0.
        return (AudioRequestBuilder<TranscodeType>) super.a(sizeMultiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> a(@Nullable Object model) {
        // Accepts a model of any type, null included, and forwards it unchanged.
        return (AudioRequestBuilder<TranscodeType>) super.a(model);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> a(@Nullable String string) {
        // This String overload, and the File and Integer overloads below, also accept null.
        return (AudioRequestBuilder<TranscodeType>) super.a(string);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> a(@Nullable File file) {
        return (AudioRequestBuilder<TranscodeType>) super.a(file);
    }

    @Override
    @CheckResult
    @NonNull
    public AudioRequestBuilder<TranscodeType> a(@DrawableRes @Nullable @RawRes Integer resourceId) {
        // The id may be a drawable or a raw resource, as both annotations allow, or it may be
        // null.
        return (AudioRequestBuilder<TranscodeType>) super.a(resourceId);
    }

    @Override
    @CheckResult
    public AudioRequestBuilder<TranscodeType> a() {
        // Carries no @NonNull, unlike the other overrides, so this signature gives callers no
        // nullness guarantee.
        return (AudioRequestBuilder<TranscodeType>) super.a();
    }
}
