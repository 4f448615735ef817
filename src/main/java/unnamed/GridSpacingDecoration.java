/*
 * Shares a grid's dp edges and gutters among items so that cells stay equal in size, the outermost
 * columns and rows get the given edges, and inner neighbours are separated by the gutters. Offsets
 * are set only when the RecyclerView uses a GridLayoutManager, and left and right are applied as
 * computed whatever the layout direction.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;

/**
 * 可以设置边界的GridItemDecoration
 */

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

  private int edgeLeft;//左边界
  private int edgeRight;//右边界
  private int edgeTop;//上边界
  private int edgeBottom;//下边界
  private int gutterHorizontal;//水平间隔
  private int gutterVertical;//垂直间隔

  public GridSpacingDecoration(int edgeLeft, int edgeRight,
      int edgeTop, int edgeBottom,
      int gutterHorizontal, int gutterVertical) {
    this.edgeLeft = DisplayUtils.dpToPx(MyApplication.getInstance(), edgeLeft);
    this.edgeRight = DisplayUtils.dpToPx(MyApplication.getInstance(), edgeRight);
    this.edgeTop = DisplayUtils.dpToPx(MyApplication.getInstance(), edgeTop);
    this.edgeBottom = DisplayUtils.dpToPx(MyApplication.getInstance(), edgeBottom);
    this.gutterHorizontal =
        DisplayUtils.dpToPx(MyApplication.getInstance(), gutterHorizontal);
    this.gutterVertical = DisplayUtils.dpToPx(MyApplication.getInstance(), gutterVertical);
  }

  @Override
  public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
      @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
    RecyclerView.LayoutManager lm = parent.getLayoutManager();
    if (lm instanceof GridLayoutManager) {
      int spanCount = ((GridLayoutManager) lm).getSpanCount();
      float width =
          (edgeLeft + edgeRight + (spanCount - 1) * gutterHorizontal)
              / (float) spanCount;
      int pos = parent.getChildAdapterPosition(view);
      // Column i gets left = (gutter - width)*i + edgeLeft and right = width - left. Column 0
      // keeps edgeLeft, the last column's right is edgeRight, and each right side plus the next
      // left equals the gutter. For example, edges 10 and 10, gutter 4 and 2 spans give a width of
      // 12 and offsets of 10/2 and 2/10.
      int left = (int) ((gutterHorizontal - width) * (pos % spanCount) + edgeLeft);
      int right = (int) (width - left);
      int rowCount = lm.getItemCount() % spanCount == 0 ? lm.getItemCount() / spanCount : lm.getItemCount() / spanCount + 1;
      float height = (edgeTop + edgeBottom + (rowCount - 1) * gutterVertical) / (float) rowCount;
      // Rows follow the same scheme with the rounded-up row count, so the first row's top is
      // edgeTop and the last row's bottom is edgeBottom.
      int top = (int) ((gutterVertical - height) * (pos / spanCount) + edgeTop);
      int bottom = (int) (height - top);
      outRect.set(left, top, right, bottom);
    }
  }
}
