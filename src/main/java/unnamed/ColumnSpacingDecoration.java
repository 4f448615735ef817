/*
 * Spaces grid items so that neighbouring columns and rows are separated by one gap, with no inset
 * at the outer left and right edges. The span count is fixed at construction.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import filemanger.manager.iostudio.manager.utils.DisplayUtils;

public class ColumnSpacingDecoration extends RecyclerView.ItemDecoration {

  private int spacing;
  private int topOffset;
  private int bottomOffset;
  private int spanCount;
  private Paint dividerPaint;

  public ColumnSpacingDecoration(Context context, int spanCount, int space) {
    this.spanCount =spanCount;
    dividerPaint = new Paint();

    dividerPaint.setColor(Color.BLUE);
    spacing = DisplayUtils.dpToPx(context,space);
    // The gap is split between top and bottom so that two stacked rows are exactly spacing apart
    // even when it is odd: 9px gives 4 above and 5 below.
    topOffset = spacing/2;
    bottomOffset = spacing-topOffset;
  }

  @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
      RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);

    int pos   = parent.getChildAdapterPosition(view);
    int col = pos%spanCount;
    outRect.top = topOffset;
    outRect.bottom = bottomOffset;
    // Column c gets left = spacing*c/n and right = spacing - spacing*(c+1)/n, so each shared gap
    // adds up to spacing. For example, 12px over 3 spans gives 0/8, 4/4 and 8/0.
    outRect.left = spacing*col/spanCount;
    outRect.right =spacing - spacing*(col+1)/spanCount;
  }
}
