/*
 * Adds spacing and separators to a list whose item views carry their bound data object as the view
 * tag. getItemOffsets picks a gap from the tag's type. onDraw paints under the items only for
 * selected SdInfo entries, filling the reserved bottom gap with a background band and a centred
 * line. Both methods pick 18dp for type 1 and 8dp otherwise, so the band covers exactly the
 * reserved space. Views with other or missing tags get no offset and nothing drawn.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.bean.ExtraBean;
import filemanger.manager.iostudio.manager.bean.NamedIndex;
import filemanger.manager.iostudio.manager.bean.PlaceholderBean;
import filemanger.manager.iostudio.manager.bean.RecordBean;
import filemanger.manager.iostudio.manager.bean.SdInfo;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;

public class SectionDividerDecoration extends RecyclerView.ItemDecoration{

  /**
   * The same paint is reused for the band and the line, so onDraw sets the color before each draw.
   */
  private Paint dividerPaint;

  public SectionDividerDecoration() {
    this.dividerPaint  = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
    dividerPaint.setStrokeWidth(DisplayUtils.dpToPx(MyApplication.getInstance(),0.5f));
    dividerPaint.setStyle(Paint.Style.FILL);
  }

  @Override
  public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
      @NonNull RecyclerView.State state) {
    Object data = view.getTag();
    if (data instanceof RecordBean) {
      outRect.top = DisplayUtils.dpToPx(view.getContext(),20f);
    } else if (data instanceof NamedIndex) {
      outRect.top = DisplayUtils.dpToPx(view.getContext(),10f);
    } else if (data instanceof ExtraBean) {
      // A negative bottom pulls the following view up by 10dp so that it overlaps this item.
      outRect.bottom = -DisplayUtils.dpToPx(view.getContext(),10f);
    }else if(data instanceof SdInfo){
      SdInfo sdInfo = (SdInfo)data;
      if(sdInfo.isSelected()) {
        float dividerHeight = sdInfo.getType() == 1 ? 18f : 8f;
        outRect.bottom = DisplayUtils.dpToPx(parent.getContext(),dividerHeight);
      }
    }
  }

  @Override
  public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
    super.onDraw(c, parent, state);

    final int childCount = parent.getChildCount();

    // The band spans the screen width rather than the RecyclerView's width.
    final int windWidth = DisplayUtils.screenWidth(parent.getContext());
    for (int i = 0; i < childCount; i++) {
      final View current = parent.getChildAt(i);
      Object data = current.getTag();

      if(data == null || data instanceof ExtraBean || data instanceof PlaceholderBean)
        continue;

      if (data instanceof SdInfo) {
        SdInfo sdInfo = (SdInfo)data;
        int dividerHeight =DisplayUtils.dpToPx(parent.getContext(),sdInfo.getType() == 1 ? 18f : 8f);
        if(sdInfo.isSelected()) {
          //背景色
          dividerPaint.setColor(ThemeUtils.getThemeColorOrDefault(R.attr.color_background_light));
          c.drawRect(
              new Rect(0, current.getBottom(),
                  windWidth, current.getBottom() + dividerHeight), dividerPaint);

          //水平分隔线
          final int left = DisplayUtils.dpToPx(current.getContext(), 15f);
          // setColor also replaces the alpha, so the reduced alpha for light themes has to be
          // applied after it on every pass.
          dividerPaint.setColor(Color.parseColor("#2d2d2d"));
          dividerPaint.setStrokeWidth(DisplayUtils.dpToPx(current.getContext(), 0.5f));
          if(!ThemeUtils.isDarkTheme()){
            dividerPaint.setAlpha(25);
          }
          // The line sits at half the band's height, inset 15dp from both screen edges; with an
          // 8dp band it is 4dp below the item.
          c.drawLine(left,  current.getBottom() + dividerHeight/2,
              DisplayUtils.screenWidth(current.getContext()) - left,
              current.getBottom() + dividerHeight/2,
              dividerPaint);
        }
      }
    }
  }
}
