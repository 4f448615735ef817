/*
 * Draws a storage gauge: a 210-degree stroked arc with a size number and unit label, and runs two
 * animations on it. setSize splits a byte count into a number and a unit, then animates the shown
 * number through setTotalSize. setLoad(true) loops a 30-degree gradient segment back and forth
 * along the arc through setPercent, and ending that loop animates aspectRatio from 1.4 to 2.8
 * through setAspectRatio. The aspect ratio sets both the measured height and the arcs' alpha, so
 * as it grows the view shrinks and the arcs fade out. The animators find the setters by property
 * name through reflection, so the setter names are tied to the strings given to
 * PropertyValuesHolder, and onSizeChanged must run before onDraw because it builds arcBounds and
 * the progress shader.
 */
package filemanger.manager.iostudio.manager.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;

import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.ranges.RangesKt;

public final class StorageProgressView extends View {
    /**
     * Content width in pixels, the view width minus start and end padding; it sets the side of the
     * arc square and is the span the text is centred on.
     */
    private int width;
    /**
     * Built in onSizeChanged; onDraw reads it, so onDraw needs a size change to have happened
     * first.
     */
    private RectF arcBounds;
    /**
     * Position of the moving segment from 0 to 1, written by the loading animator through
     * setPercent.
     */
    private float percent;
    private float totalSize;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Angles are in degrees clockwise from 3 o'clock: the arc runs from -195 to 15, a sweep of 15
     * - (-195) = 210, which leaves the opening at the bottom.
     */
    private final float startAngle = -195;
    private final float sweepAngle = 15;
    private final int strokeWidth;
    private final int gap;
    /**
     * Width-to-height ratio; 1.4 is the expanded state and 2.8 the collapsed one, reached after
     * loading ends or on reset.
     */
    private float aspectRatio = 1.4f;
    private final Rect textBounds = new Rect();

    private ObjectAnimator loadAnimator;
    private PropertyValuesHolder sizeValuesHolder;
    private String unitLabel;
    private PropertyValuesHolder aspectRatioHolder;

    private boolean loading = false;

    public StorageProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = DisplayUtils.dpToPx(
                MyApplication.getAppContext(), 17);
        gap = DisplayUtils.dpToPx(
                MyApplication.getAppContext(), 2);
        backgroundPaint.setColor(ThemeUtils.getThemeColorOrDefault(R.attr.color_junk_progress_background));
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        // The shadow applies only to the progress segment: it is blurred by a full stroke width
        // and shifted down by half a stroke.
        progressPaint.setShadowLayer(
                strokeWidth,
                0f,
                strokeWidth / 2f,
                Color.parseColor("#331877FF"));

        textPaint.setColor(ThemeUtils.getThemeColorOrDefault(R.attr.color_main_text));
        textPaint.setTextSize(DisplayUtils.dpToPx(
                MyApplication.getAppContext(), 47
        ));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        unitPaint.setColor(ThemeUtils.getThemeColorOrDefault(R.attr.color_hint_text));
        unitPaint.setTextSize(DisplayUtils.dpToPx(
                MyApplication.getAppContext(), 21
        ));
    }
    public final void setPercent(float p) {
        percent = p;
        invalidate();
    }

    public final void setTotalSize(float s) {
        totalSize = s;
        invalidate();
    }

    public final void setAspectRatio(float r) {
        aspectRatio = r;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to width / aspectRatio whatever the parent allowed; e.g. 700 px wide
        // gives 500 px at 1.4 and 250 px at 2.8, which is how the ratio animation shrinks the
        // view.
        int _w = MeasureSpec.getSize(widthMeasureSpec);
        int _h = (int) (_w / aspectRatio);

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(_h, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w - getPaddingStart() - getPaddingEnd();

        // Inset by 1.5 stroke widths on each side; right and bottom both use width, so the bounds
        // form a square of side width - 3 * strokeWidth, which can reach below the view's height
        // once the ratio grows.
        arcBounds = new RectF(
                strokeWidth * 3.0f / 2,
                strokeWidth * 3.0f / 2,
                (width - strokeWidth * 3.0f / 2),
                width - strokeWidth * 3.0f / 2
        );

        int[] colors = {
                Color.parseColor("#35AFFF"),
                Color.parseColor("#1877FF")
        };

        // The gradient spans the full view height from top to bottom, so it is rebuilt on every
        // size change.
        Shader shader = new LinearGradient(w / 2f, 0, w / 2f, h, colors, null, Shader.TileMode.CLAMP);
        progressPaint.setShader(shader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null) return;
        StringCompanionObject util = StringCompanionObject.INSTANCE;
        MyApplication application = MyApplication.getInstance();
        Intrinsics.checkNotNullExpressionValue(application, "MyApplication.getContext()");
        Locale locale = application.getLocale();
        Object[] objectArray2 = new Object[]{totalSize};
        // One decimal in the app's locale, so 12.345 becomes "12.3" or "12,3" depending on that
        // locale's decimal separator.
        String sizeString = String.format(locale, "%.1f", Arrays.copyOf(objectArray2, objectArray2.length));
        Intrinsics.checkNotNullExpressionValue(sizeString, "java.lang.String.format(locale, format, *args)");
        float sizeWidth = textPaint.measureText(sizeString);
        float unitWidth  = unitPaint.measureText(unitLabel == null ? "B" : unitLabel);
        float totalWidth = sizeWidth + gap + unitWidth;
        // Number, gap and unit are laid out as one run centred on the content width.
        float _start = width / 2 - (totalWidth / 2);
        textPaint.getTextBounds(sizeString, 0, sizeString.length(), textBounds);

        // Baseline that centres the number's text bounds on the arc's vertical centre.
        float _y = arcBounds.bottom - arcBounds.height() / 2 + textBounds.height() / 2;
        // Baseline at three fifths of the view height (width / aspectRatio); e.g. width 700 at
        // ratio 2.8 gives 250 * 3 / 5 = 150 plus half the text height, so as the ratio grows this
        // smaller value wins and the text rises with the shrinking view.
        float _y2 = width / aspectRatio / 5 * 3 + textBounds.height() / 2;
        // While loading, the text stays centred in the arc
        _y2 = loading ? Integer.MAX_VALUE : _y2;
        // coerceAtMost combines the two candidates; with the second forced to Integer.MAX_VALUE while
        // loading, the arc-centred position is the one kept.
        _y = RangesKt.coerceAtMost(_y, _y2);
        canvas.drawText(sizeString, _start, _y, textPaint);

        canvas.drawText(unitLabel == null ? "B" : unitLabel, _start + sizeWidth + gap, _y, unitPaint);

        // Arc opacity falls linearly with the ratio: 255 at 1.4, 127 at 2.1, 0 at 2.8.
        int alpha = (int) (255 * (1 - (aspectRatio - 1.4f) / 1.4f));

        backgroundPaint.setAlpha(alpha);
        progressPaint.setAlpha(alpha);
        canvas.drawArc(arcBounds, startAngle, sweepAngle - startAngle, false,
                backgroundPaint);
        // The segment is drawn only while the loading animator runs; its start moves from -195 at
        // percent 0 to -195 + 180 = -15 at percent 1, so the 30-degree piece then ends exactly at
        // the arc's 15-degree end.
        if (loadAnimator != null && loadAnimator.isRunning()) {
            canvas.drawArc(arcBounds, startAngle + (sweepAngle - startAngle - 30) * percent, 30, false,
                    progressPaint);
        }
    }

    public final void setSize(long size) {
        // Splits the byte count into a number and a unit string; the unit is applied at once, even
        // when the number is unchanged and the method returns early.
        Pair pair = StorageFiles.formatSizeParts(size);
        unitLabel = (String)pair.second;
        float _size = ((Number)pair.first).floatValue();
        if (_size == totalSize) return;
        // "totalSize" resolves by reflection to the setter setTotalSize, so renaming that
        // setter stops the animation.
        sizeValuesHolder = PropertyValuesHolder.ofFloat("totalSize", totalSize, _size);
        // Animates from the value currently shown to the new one over 800 ms; each frame goes
        // through setTotalSize, which redraws.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this, sizeValuesHolder);
        Intrinsics.checkNotNullExpressionValue(animator, "ObjectAnimator.ofPropert\u2026uesHolder(this, animator)");
        animator.setDuration(800L);
        animator.start();
    }

    public final void setLoad(boolean isLoading) {
        this.loading = isLoading;
        if (loading) {
            // A repeated call while the loop runs does nothing, so only one loading animator and
            // listener is active at a time.
            if (loadAnimator != null && loadAnimator.isRunning()) return;

            // percent goes 0 to 1 and back (REVERSE, INFINITE), 600 ms each way, so the segment
            // sweeps back and forth until setLoad(false).
            sizeValuesHolder = PropertyValuesHolder.ofFloat("percent", 0f, 1f);
            loadAnimator = ObjectAnimator.ofPropertyValuesHolder(this, sizeValuesHolder);
            if (loadAnimator != null) {
                loadAnimator.setRepeatCount(ValueAnimator.INFINITE);
            }
            if (loadAnimator != null) {
                loadAnimator.setRepeatMode(ValueAnimator.REVERSE);
            }
            if (loadAnimator != null) {
                loadAnimator.setDuration(600L);
            }
            if (loadAnimator != null) {
                loadAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        Intrinsics.checkNotNullParameter(animator, "animator");
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        Intrinsics.checkNotNullParameter(animator, "animator");
                        // With infinite repeat this runs only when the loop is stopped, which the
                        // code here does through end() in setLoad(false); it then collapses from
                        // ratio 1.4, whatever the current ratio, to 2.8 over 250 ms, shrinking the
                        // height and fading the arcs.
                        StorageProgressView.this.aspectRatioHolder = PropertyValuesHolder.ofFloat("aspectRatio", 1.4f, 2.8f);
                        ObjectAnimator animatorRatio = ObjectAnimator.ofPropertyValuesHolder(StorageProgressView.this,
                                StorageProgressView.this.aspectRatioHolder);
                        Intrinsics.checkNotNullExpressionValue(animatorRatio, "ObjectAnimator.ofPropert\u2026lder(this, animatorRatio)");
                        animatorRatio.setDuration(250L);
                        animatorRatio.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        Intrinsics.checkNotNullParameter(animator, "animator");
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                        Intrinsics.checkNotNullParameter(animator, "animator");
                    }
                });
            }
            if (loadAnimator != null) {
                loadAnimator.start();
            }
        } else {
            if (loadAnimator != null) {
                // Ending the loop fires onAnimationEnd, which starts the collapse; loading was
                // cleared above, so the text no longer stays centred in the arc.
                loadAnimator.end();
            }
        }
    }

    /**
     * Reports only the loading loop; the size and collapse animators are not tracked.
     */
    public final boolean isAnimating() {
        return loadAnimator != null && loadAnimator.isRunning();
    }

    public final void reset() {
        // Jumps straight to the collapsed state at ratio 2.8, where the arcs are fully
        // transparent, with no animation.
        loading = false;
        setAspectRatio(2.8f);
        requestLayout();
    }
}
