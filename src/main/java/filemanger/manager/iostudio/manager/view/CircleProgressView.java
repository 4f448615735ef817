/*
 * Draws a ring made of a full-circle track and a progress arc over it, with optional text centred
 * inside. Each setter stores its value and calls invalidate. onDraw recomputes everything from the
 * current max, progress, text and paints on each pass, so the setters can be called in any order.
 */
package filemanger.manager.iostudio.manager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring showing progress out of max, with a text such as a percentage in its centre.
 */
public class CircleProgressView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private long max = 100;
    private long progress;
    private String text = "";

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 5dp converted to pixels, so a density of 3 gives 15px. Both paints share
        // this width, which lets onDraw inset the oval by the progress stroke alone and still fit
        // the track.
        float stroke = 5 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.parseColor("#1F808080"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.parseColor("#ff9d00"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The size is in sp, using scaledDensity, so the text follows the user's font scale.
        textPaint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setColor(Color.GRAY);
    }

    /**
     * A max of zero or below makes onDraw draw no progress arc instead of dividing by it.
     */
    public void setMax(long max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(long progress) {
        this.progress = progress;
        invalidate();
    }

    public long getProgress() {
        return progress;
    }

    public void setUseRoundCap(boolean round) {
        progressPaint.setStrokeCap(round ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public String getText() {
        return text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the oval's outline, so the oval is inset by half the stroke to
        // keep it from being clipped. A 15px stroke in a 100×100 view gives an oval from 7.5 to
        // 92.5.
        float half = progressPaint.getStrokeWidth() / 2;
        oval.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        // Progress above max is clamped, so the arc never passes a full turn. Progress 25 of max
        // 100 gives 90 degrees, drawn clockwise from the top, since -90 is twelve o'clock.
        float sweep = max > 0 ? 360f * Math.min(progress, max) / max : 0;
        canvas.drawArc(oval, -90, sweep, false, progressPaint);
        if (text != null) {
            // Ascent is negative and descent positive, so subtracting half their sum from the
            // centre puts the glyphs' middle on the view's middle.
            float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(text, getWidth() / 2f, y, textPaint);
        }
    }
}
