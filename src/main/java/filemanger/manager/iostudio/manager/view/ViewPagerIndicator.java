/*
 * Draws a row of rounded page dots for a ViewPager or a ViewPager2, with the selected page drawn
 * as a wider bar in the theme color. The caller sets count and attaches a pager. Page selection
 * events from either pager update selectedPage and trigger a redraw. With a count of one or less,
 * the view keeps its default size and draws nothing.
 */
package filemanger.manager.iostudio.manager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;

public final class ViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private ViewPager2 viewPager2;
    /**
     * The dp sizes are converted to pixels once, using the application context.
     */
    private final float selectedWidth = DisplayUtils.dpToPx(MyApplication.getInstance(), 10.0F);
    private final float dotHeight = DisplayUtils.dpToPx(MyApplication.getInstance(), 4.0F);
    private final float cornerRadius = DisplayUtils.dpToPx(MyApplication.getInstance(), 2.0F);
    private final float dotSpacing = DisplayUtils.dpToPx(MyApplication.getInstance(), 3.0F);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set only by the caller and not tied to the pager's adapter; setCount does not request a new
     * layout or redraw by itself.
     */
    private int count;
    private int selectedPage;
    private RectF rect;

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        rect = new RectF();
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
    }

    public void setViewPager(ViewPager2 pager) {
        viewPager2 = pager;
        viewPager2.registerOnPageChangeCallback(new PageChangeCallback());
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (count <= 1) {
            return;
        }
        // One wide bar plus count-1 dots and count-1 gaps; e.g. count 3 gives 10 + 2×3 + 2×4 = 24
        // dp wide and 4 dp tall. Padding is not included.
        float width = selectedWidth + dotSpacing * (float) (count - 1) + dotHeight * (float) (count - 1);
        setMeasuredDimension((int) width, (int) dotHeight);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // selectedPage starts at 0, so the first dot is highlighted before any selection event.
        if (count <= 1 || selectedPage < 0) {
            return;
        }

        if (canvas != null) {
            int selectedIndex = selectedPage;
            float left = 0F;
            int i = 0;

            for (int len = count; i < len; ++i) {
                boolean selected = i == selectedIndex;
                // Both colors are read from the theme on every draw.
                paint.setColor(selected ? ThemeUtils.getThemeColorOrDefault(R.attr.color_theme) : ThemeUtils.getThemeColorOrDefault(R.attr.color_placeholder_background));
                float w = selected ? selectedWidth : dotHeight;
                rect.set(left, 0F, left + w, dotHeight);
                // E.g. with page 1 of 3 selected, the rectangles span 0–4, 7–17 and 20–24 dp.
                left += w + dotSpacing;
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            }
        }

    }

    public void onPageScrolled(int i, float v, int i1) {
    }

    /**
     * Only selection is used, so scroll progress does not animate the bar.
     */
    public void onPageSelected(int i) {
        selectedPage = i;
        invalidate();
    }

    public void onPageScrollStateChanged(int i) {
    }

    /**
     * ViewPager2 takes a callback object rather than a listener interface; each call to
     * setViewPager(ViewPager2) registers a new one.
     */
    public final class PageChangeCallback extends ViewPager2.OnPageChangeCallback {
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            ViewPagerIndicator.this.selectedPage = position;
            ViewPagerIndicator.this.invalidate();
        }
    }
}
