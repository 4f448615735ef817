/*
 * Divides dp edges and gutters among grid items so that every item gets the same total horizontal
 * and vertical offset, while the outer columns and rows get the given edges. The span count and
 * item count come from the GridLayoutManager, and left and right are swapped for right-to-left
 * locales. Any other layout manager leaves the offsets untouched.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.text.TextUtilsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;

/**
 * 可以设置边界的GridItemDecoration
 */

public class GridEdgeDecoration extends RecyclerView.ItemDecoration {

  private int edgeLeft;//左边界
  private int edgeRight;//右边界
  private int edgeTop;//上边界
  private int gutterHorizontal;
  private int gutterVertical;

  public GridEdgeDecoration(int edgeLeft, int edgeRight,
      int edgeTop, int gutterHorizontal, int gutterVertical) {
    this.edgeLeft = DisplayUtils.dpToPx(MyApplication.getInstance(),edgeLeft);
    this.edgeRight = DisplayUtils.dpToPx(MyApplication.getInstance(),edgeRight);
    this.edgeTop = DisplayUtils.dpToPx(MyApplication.getInstance(),edgeTop);
    this.gutterHorizontal = DisplayUtils.dpToPx(MyApplication.getInstance(),gutterHorizontal);
    this.gutterVertical = DisplayUtils.dpToPx(MyApplication.getInstance(),gutterVertical);
  }

  @Override public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
      @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
    RecyclerView.LayoutManager lm = parent.getLayoutManager();
    if (lm instanceof GridLayoutManager) {
      int spanCount = ((GridLayoutManager) lm).getSpanCount();
      // Each item's left plus right equals this share. With edges 16 and 16, gutter 8 and 3 spans,
      // the share is 16 and the columns get 16/0, 8/8 and 0/16, so adjacent sides add up to the
      // gutter.
      float width =
          (edgeLeft + edgeRight + (spanCount - 1) * gutterVertical)
              / (float) spanCount;
      int pos = parent.getChildAdapterPosition(view);
      int left = (int) ((gutterVertical - width) * (pos % spanCount) + edgeLeft);
      int right = (int) (width - left);
      // The row count is rounded up, so 7 items in 3 spans make 3 rows. Because of the height
      // formula, the last row's bottom comes out as gutterHorizontal.
      int rowCount = lm.getItemCount() % spanCount == 0 ? lm.getItemCount() / spanCount : lm.getItemCount() / spanCount + 1;
      float height =
          (edgeTop + gutterHorizontal + (rowCount - 1) * gutterVertical) / (float) rowCount;
      int top = (int) ((gutterVertical - height) * (pos / spanCount) + edgeTop);
      int bottom = (int) (height - top);
      if (TextUtilsCompat.getLayoutDirectionFromLocale(MyApplication.getInstance().getLocale()) == View.LAYOUT_DIRECTION_RTL) {
        outRect.set(right, top, left, bottom);
      } else {
        outRect.set(left, top, right, bottom);
      }
    }
  }
}
