/*
 * Gives full-span items fixed edge insets and lays out the other items in equal-width columns,
 * mirroring left and right for right-to-left locales. Span size and span index come from the
 * GridLayoutManager's SpanSizeLookup, so positions that the lookup gives the whole span count are
 * the ones treated as sections. Other layout managers leave the offsets unchanged.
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

public class SectionGridDecoration extends RecyclerView.ItemDecoration {

  private int edgeLeft;//左边界
  private int edgeRight;//右边界
  private int gutter;//水平间隔
  private int edgeTop;//上边界
  private int edgeBottom;//下边界

  public  SectionGridDecoration(int edgeLeft, int edgeRight, int gutter,
      int edgeTop,int edgeBottom) {
    this.edgeLeft = DisplayUtils.dpToPx(MyApplication.getInstance(),edgeLeft);
    this.edgeRight = DisplayUtils.dpToPx(MyApplication.getInstance(),edgeRight);
    this.gutter = DisplayUtils.dpToPx(MyApplication.getInstance(),gutter);
    this.edgeTop = DisplayUtils.dpToPx(MyApplication.getInstance(),edgeTop);
    this.edgeBottom = DisplayUtils.dpToPx(MyApplication.getInstance(),edgeBottom);
  }

  @Override
  public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
      @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
    RecyclerView.LayoutManager lm = parent.getLayoutManager();
    if (lm instanceof GridLayoutManager) {
      GridLayoutManager glm = (GridLayoutManager) lm;
      int spanCount = glm.getSpanCount();
      int childLayoutPostion = parent.getChildAdapterPosition(view);
      GridLayoutManager.SpanSizeLookup lookup = glm.getSpanSizeLookup();
      int spanSize = lookup.getSpanSize(childLayoutPostion);
      int spanIndex = lookup.getSpanIndex(childLayoutPostion, spanCount);
      if (spanSize == spanCount) {
        //section判断
        outRect.set(edgeLeft, edgeTop, edgeRight, edgeBottom);
      } else {
        // When each item in the row takes one span, position minus spanIndex is the row's first
        // position, so firstPos is the item just before the row. If that item is a full-span
        // section, the row gets a gutter above it, otherwise 0. Every grid item keeps a gutter
        // below.
        int firstPos = childLayoutPostion - spanIndex - 1;
        int top = lookup.getSpanSize(firstPos) == spanCount ? gutter : 0;
        float width =
            (edgeLeft + edgeRight + (spanCount - 1) * gutter)
                / (float) spanCount;
        // Uses the same share as the plain grid, width = (edgeLeft + edgeRight + (n-1)*gutter)/n,
        // so the outer columns keep the edges and adjacent sides add up to the gutter.
        int left = (int) ((gutter - width) * (spanIndex) + edgeLeft);
        int right = (int) (width - left);
        if (TextUtilsCompat.getLayoutDirectionFromLocale(MyApplication.getInstance().getLocale()) == View.LAYOUT_DIRECTION_RTL) {
          outRect.set(right, top, left, gutter);
        } else {
          outRect.set(left, top, right, gutter);
        }
      }
    }
  }
}
