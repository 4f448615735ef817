/*
 * Lays out a RecyclerView like a LinearLayoutManager but caps the measured height at a fixed pixel
 * value. Content shorter than the cap still wraps to its own height.
 */
package filemanger.manager.iostudio.manager.adapter.layoutmanager;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

public class MaxHeightManager extends LinearLayoutManager {

    private int maxHeight;

    public MaxHeightManager(Context context,int maxHeight, int orientation, boolean reverseLayout){
        super(context,orientation,reverseLayout);
        this.maxHeight=maxHeight;
    }

    /**
     * The parent's hSpec is discarded. AT_MOST lets the library pick the smaller of the children's
     * height and maxHeight.
     */
    @Override
    public void setMeasuredDimension(Rect childrenBounds, int wSpec, int hSpec) {
        // the height never exceeds maxHeight
        super.setMeasuredDimension(childrenBounds, wSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
    }
}
