/*
 * setLoading(true) starts a linear 1.5s animator that repeats forever. Each frame stores its value
 * in phase and invalidates the view. onDraw then draws three circles a third of a cycle apart,
 * each growing from the centre to half the shorter side while fading. setLoading(false) or
 * detaching cancels the animator, and onDraw draws nothing while it is null.
 */
package filemanger.manager.iostudio.manager.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;

/**
 * The cleaning animation of the result page: rings that grow outward in a loop while loading.
 */
public final class JunkCleanView extends View {
    private static final int RINGS = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float phase;

    public JunkCleanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(ThemeUtils.getThemeColorOrDefault(R.attr.color_theme));
    }

    public void setLoading(boolean loading) {
        // Any running animator is cancelled first, so repeated calls never stack animators.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (loading) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(1500L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(a -> {
                phase = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            phase = 0f;
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping here keeps the infinite animator from invalidating a view that has left the
        // window.
        setLoading(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        float max = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < RINGS; i++) {
            // Each ring's fraction is offset by i/3 and wrapped. At phase 0.5 the fractions are
            // 0.5, 0.833 and 0.167. That gives radii of that fraction of max, and alphas of 127,
            // 42 and 212 after truncation.
            float f = (phase + i / (float) RINGS) % 1f;
            paint.setAlpha((int) (255 * (1f - f)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, max * f, paint);
        }
    }
}
