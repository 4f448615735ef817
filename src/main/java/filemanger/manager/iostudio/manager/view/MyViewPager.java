/*
 * Both touch entry points are gated on one flag. With slideEnable false the pager neither steals
 * touches from its pages nor handles its own, so swiping between pages stops while the pages still
 * receive touches.
 */
package filemanger.manager.iostudio.manager.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swipe between pages can be switched off, e.g. while a page selects.
 */
public class MyViewPager extends ViewPager {

    private boolean slideEnable = true;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlideEnable(boolean enable) {
        slideEnable = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuiting skips super entirely while disabled, so the pager tracks no drag from
        // those events.
        return slideEnable && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return slideEnable && super.onTouchEvent(ev);
    }
}
