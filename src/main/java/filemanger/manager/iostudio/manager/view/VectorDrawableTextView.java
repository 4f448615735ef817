/*
 * A text view that reads four compound drawables from its own styleable attributes and applies
 * them at their intrinsic sizes, swapping left and right for right-to-left locales. Both
 * constructors call applyCompoundDrawables after the superclass has set up the view, so these four
 * drawables replace, nulls included, any set by the standard attributes.
 */
package filemanger.manager.iostudio.manager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.R;

public class VectorDrawableTextView extends AppCompatTextView {

    public VectorDrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCompoundDrawables(context, attrs);
    }

    public VectorDrawableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCompoundDrawables(context, attrs);
    }

    void applyCompoundDrawables(Context context, AttributeSet attributeSet) {
        // Without an attribute set the view's drawables are left unchanged.
        if (attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
                    R.styleable.VectorDrawableTextView);
            Drawable leftDrawable = null,
                    topDrawable = null,
                    rightDrawable = null,
                    bottomDrawable = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Indices 0 to 3 of the styleable map to the bottom, left, right and top
                // drawables; an unset entry yields null.
                leftDrawable = typedArray.getDrawable(1);
                rightDrawable = typedArray.getDrawable(2);
                bottomDrawable = typedArray.getDrawable(0);
                topDrawable = typedArray.getDrawable(3);
            } else {
                // Below Lollipop each resource id is resolved through AppCompatDrawableManager,
                // which can inflate vector drawables on those versions; -1 marks an absent
                // attribute and leaves that side null.
                int leftResId = typedArray.getResourceId(1, -1);
                int rightResId = typedArray.getResourceId(2, -1);
                int bottomResId = typedArray.getResourceId(0, -1);
                int topResId = typedArray.getResourceId(3, -1);

                if (leftResId != -1)
                    leftDrawable = AppCompatDrawableManager.get().getDrawable(context, leftResId);
                if (rightResId != -1)
                    rightDrawable = AppCompatDrawableManager.get().getDrawable(context, rightResId);
                if (bottomResId != -1)
                    bottomDrawable = AppCompatDrawableManager.get().getDrawable(context, bottomResId);
                if (topResId != -1)
                    topDrawable = AppCompatDrawableManager.get().getDrawable(context, topResId);
            }

            // Direction comes from the application's locale, not the view's layout direction; in
            // right-to-left the drawables given as left and right trade sides, so they follow
            // reading order.
            if (TextUtilsCompat.getLayoutDirectionFromLocale(MyApplication.getInstance().getLocale()) == ViewCompat.LAYOUT_DIRECTION_RTL)
                setCompoundDrawablesWithIntrinsicBounds(rightDrawable, topDrawable, leftDrawable, bottomDrawable);
            else
                setCompoundDrawablesWithIntrinsicBounds(leftDrawable, topDrawable, rightDrawable, bottomDrawable);

            // Returns the typed array to the system pool; it must not be used after this.
            typedArray.recycle();
        }
    }
}
