/*
 * Shows a string array as a popup list anchored to a view, built on the first show and reused
 * afterwards. The PopupWindow holds a ListView backed by an inner adapter that reads the menu's
 * fields, so layout, text color and checked rows follow the menu's state. show places the popup by
 * nudging offsets in quarter steps of the anchor size until it fits on screen. A row click reports
 * position, menu ID and the position given to show, then dismisses. One row may be a checkbox row,
 * whose toggles go to a check listener that decides whether the popup stays open.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.text.TextUtilsCompat;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;

public class ListPopupMenu implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    public interface OnMenuItemCheckListener {
        boolean onItemCheck(int position, int menuID);
    }

    public interface OnPopupMenuClickListener {
        void onClickPopupMenu(int position, int menuID, int selectedPosition);
    }

    /**
     * menuArray must be non-null and non-empty, or IllegalArgumentException is thrown. menuItems
     * may be null, in which case each row's position is used as its menu ID. type picks the theme
     * (0 gives the white background) and mode the preferred side of the anchor.
     */
    public ListPopupMenu(Context ctx, String[] menuArray, int[] menuItems, int type, int mode) {
        context = ctx;

        if (menuArray == null || menuArray.length <= 0) {
            throw new IllegalArgumentException("MenuArray must more than 0");
        }

        items = menuArray;
        itemIds = menuItems;
        theme = type;
        anchorMode = mode;
    }

    /**
     * Shorthand with no menu IDs and anchor mode 0.
     */
    public ListPopupMenu(Context ctx, String[] menuArray, int type) {
        this(ctx, menuArray, null, type, 0);
    }

    public void setOnPopupMenuClickListener(OnPopupMenuClickListener listener) {
        clickListener = listener;
    }

    /**
     * Reads items, itemLayout, checkboxPosition, checkedPosition and textColor directly from the
     * enclosing menu, so changes there show up on the next getView.
     */
    private class MenuAdapter extends BaseAdapter {
        private Context context;
        private int menuType;

        private MenuAdapter(Context ctx, int type) {
            context = ctx;
            menuType = type;
        }

        @Override
        public int getCount() {
            return items != null ? items.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean setOn = false;
            View view;

            if (convertView == null) {
                // menuType 0 picks the black item layout and 1 the white one; the choice is stored
                // in itemLayout once and kept for later rows, while the checkbox row always
                // inflates its own checkbox layout.
                switch (menuType) {
                    case 0:
                        if (itemLayout == -1) {
                            itemLayout = R.layout.popup_black_items;
                        }
                        break;
                    case 1:
                        if (itemLayout == -1) {
                            itemLayout = R.layout.popup_white_items;
                        }
                        break;
                }

                view = LayoutInflater.from(context).inflate(
                        (checkboxPosition == position?
                                R.layout.popup_white_checkbox_items : itemLayout),
                        parent, false);
            } else {
                view = convertView;
            }

            String menuItem = items[position];
            if (view != null && menuItem != null) {
                TextView title = view.findViewById(R.id.popup_item);

                if (textColor != 0) {
                    title.setTextColor(textColor);
                }

                title.setText(menuItem);

                // The checkbox row's view tag holds its CheckBox so onItemClick can toggle it. The
                // box's tags hold its position under tagID_int and its title view, which
                // onCheckedChanged uses to mirror the state. The listener is detached while
                // checkedPosition is restored so that binding does not report a check.
                if (checkboxPosition == position) {
                    CheckBox box = view.findViewById(com.obrobex.rate.R.id.checkbox);
                    view.setTag(box);
                    box.setOnCheckedChangeListener(null);
                    box.setChecked(checkedPosition == position);
                    ((CheckedTextView) title).setChecked(checkedPosition == position);
                    box.setTag(R.id.tagID_int, position);
                    box.setOnCheckedChangeListener(ListPopupMenu.this);
                    box.setTag(title);
                } else {
                    // In other rows a checkable title is turned on only at checkedPosition, and
                    // with checkedPosition at -1 its checked state is left alone; its listener is
                    // detached first for the same reason.
                    if ((checkedPosition != -1) && (title instanceof Checkable)) {
                        if (title instanceof CompoundButton) {
                            ((CompoundButton) title).setOnCheckedChangeListener(null);
                        }

                        if (position == checkedPosition) {
                            setOn = true;
                        }

                        ((Checkable) title).setChecked(setOn);
                    }

                    // The position tag lets onCheckedChanged find the row when the title itself is
                    // a CompoundButton.
                    title.setTag(R.id.tagID_int, position);

                    if (title instanceof CompoundButton) {
                        ((CompoundButton) title).setOnCheckedChangeListener(ListPopupMenu.this);
                    }
                }
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            // A second view type exists only when a checkbox row is set, and getItemViewType gives
            // that row type 0, so recycled views are not shared between the two layouts.
            return (checkboxPosition != -1)? 2 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            return (checkboxPosition != position)? 1 : 0;
        }
    }

    // 0 shows the menu below the anchor, 1 places it above the anchor
    private int anchorMode;
    private View headerView;
    private Context context;
    private String[] items;
    private int[] itemIds;
    private int theme;

    private OnPopupMenuClickListener clickListener;
    private int selectedPosition = -1;
    private int textColor = 0;

    /**
     * Stays -1 until the adapter first picks a themed row layout.
     */
    private int itemLayout = -1;

    /**
     * Position of the checkbox row, -1 when there is none; checkedPosition is likewise the row
     * shown as checked, -1 for none.
     */
    private int checkboxPosition = -1;
    private int checkedPosition = -1;
    private OnMenuItemCheckListener checkListener;

    private MenuAdapter adapter;
    private PopupWindow.OnDismissListener dismissListener;

    /**
     * Created by defaultPopupWidth on the first show; later show calls reuse it, so the width
     * passed to them is ignored.
     */
    private PopupWindow popupWindow;
    private int popupHeight;
    private int popupWidth;

    /**
     * Builds a ListView without scroll bars or fast scroll, adds the optional header as
     * non-selectable, and wraps it in a focusable window that outside touches dismiss. Background
     * and divider are picked by theme. The adapter is created only once and kept.
     */
    private PopupWindow defaultPopupWidth(int width) {
        popupWidth = width;
        ListView listView = new ListView(context);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setVerticalScrollBarEnabled(false);
        listView.setFastScrollEnabled(false);
        listView.setCacheColorHint(0);
        listView.setHeaderDividersEnabled(false);

        if (headerView != null) {
            listView.addHeaderView(headerView, null, false);
        }

        popupWindow = new PopupWindow(listView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setClippingEnabled(false);
        if (dismissListener != null) {
            popupWindow.setOnDismissListener(dismissListener);
        }

        if (theme == 0) {
            popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_popmenu_white));
            listView.setDivider(context.getResources().getDrawable(R.color.divider_glay));
        } else {
            popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_popmenu_black));
            listView.setDivider(context.getResources().getDrawable(R.color.listview_divider_color));
        }

        if (adapter == null) {
            adapter = new MenuAdapter(context, theme);
        }

        listView.setDividerHeight(1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        listView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // The height is estimated from row count times the divider height plus 45 dp, plus the
        // header's measured height. With 4 rows, a 1 px divider and density 2, that is 4 × (1 +
        // 90) = 364 px.
        popupHeight =
                adapter.getCount() *
                        (listView.getDividerHeight() + DisplayUtils.dpToPx(context, 45.0f));
        if (headerView != null) {
            popupHeight += headerView.getMeasuredHeight();
        }

        return popupWindow;
    }

    public void show(View anchor, int position) {
        show(anchor, position, 0, 0);
    }

    public void show(View anchor, int position, int xoff, int yoff) {
        show(anchor, position, xoff, yoff,
                context.getResources().getDimensionPixelSize(R.dimen.popupmenu_width));
    }

    public void show(final View anchor, int position, int xoff, int yoff, int width) {
        if (popupWindow == null) {
            popupWindow = defaultPopupWidth(width);
        }

        if (anchor != null) {
            final int anchorWidth = anchor.getWidth();
            final int anchorHeight = anchor.getHeight();

            Rect rect = new Rect();
            Rect displayFrame = new Rect();
            anchor.getGlobalVisibleRect(rect);
            anchor.getWindowVisibleDisplayFrame(displayFrame);

            int statusBarHeight = DisplayUtils.getStatusBarHeight(context.getResources());
            // anchorX holds the anchor's visible bottom edge and anchorY its visible left edge, in
            // screen coordinates; the fit checks below use them as the popup's top and left.
            int anchorX = rect.bottom;
            int anchorY = rect.left;
            int visiableAnchorHeight = rect.bottom - rect.top;

            int mode = anchorMode;
            // Placement above is kept only when the anchor's top is at least twice the popup
            // height from the screen top; otherwise the menu goes below.
            if (rect.top < (popupHeight * 2)) {
                mode = 0;
            }

            // When the anchor is partly cut off, its hidden height is added so the fit check
            // starts from where its full bottom would be.
            if (mode == 0 &&
                    visiableAnchorHeight < anchorHeight) {
                anchorX += anchorHeight - visiableAnchorHeight;
            }

            if (TextUtilsCompat.getLayoutDirectionFromLocale(MyApplication.getInstance()
                    .getLocale()) == View.LAYOUT_DIRECTION_RTL) {
                // In right-to-left locales xoff grows by a quarter of the anchor width until
                // rect.right + xoff - popupWidth is no longer left of rect.left.
                while (rect.right + xoff - popupWidth < rect.left) {
                    xoff += (anchorWidth / 4);
                }
            } else {
                // Otherwise xoff shrinks by the same step until the right edge fits the visible
                // frame. With left 900, popup width 300, frame right 1080 and an anchor 200 wide,
                // the checks give 1200, 1150, 1100 and then 1050, so xoff ends at -150.
                while (anchorY + xoff + popupWidth > displayFrame.right) {
                    xoff -= anchorWidth / 4;
                }
            }

            if (mode == 1) {
                // The window is first shown as a drop-down. Once its content is laid out, it is
                // moved up by the anchor height plus 1.25 times the content height; the listener
                // then removes itself, so this runs once.
                final View v = popupWindow.getContentView();

                if (v != null) {
                    final int anchorHeightLoc = anchorHeight;
                    final int xoffLoc = xoff;

                    // Delay after locate window
                    v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            int newYoff = -(anchorHeightLoc + (int) (v.getHeight() * 1.25f));
                            popupWindow.update(anchor, xoffLoc, newYoff, popupWindow.getWidth(), popupWindow.getHeight());
                            v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
                }
            } else {
                // Below the anchor, yoff drops by a quarter of the anchor height until the
                // estimated bottom stays above the frame bottom minus the status bar height.
                while (anchorX + yoff + popupHeight >
                        displayFrame.bottom - statusBarHeight) {
                    yoff -= anchorHeight / 4;
                }
            }

            popupWindow.showAsDropDown(anchor, xoff, yoff);
        }

        // Stored even when anchor is null, and returned unchanged as selectedPosition in every
        // click callback.
        selectedPosition = position;
    }

    public void dismiss() {
        if (isShowing()) {
            popupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        return (popupWindow != null && popupWindow.isShowing());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on the checkbox row only toggles its box and returns, so the popup stays up until
        // onCheckedChanged decides. This test uses the raw list position, before header rows are
        // subtracted.
        if (position == checkboxPosition && view.getTag() instanceof CheckBox) {
            ((CheckBox)view.getTag()).toggle();
            return;
        }

        if (clickListener != null) {
            if (parent instanceof ListView) {
                // Header rows take the first list positions, so they are subtracted before
                // indexing items and itemIds.
                position -= ((ListView)parent).getHeaderViewsCount();
            }

            clickListener.onClickPopupMenu(
                    position,
                    itemIds == null ? position : itemIds[position],
                    selectedPosition);
        }

        // Dismisses after any other row click, even when no click listener is set.
        dismiss();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A check listener returning true keeps the popup open; false, or no listener at all,
        // dismisses it.
        if (checkListener != null) {
            if (buttonView.getTag() instanceof CheckedTextView) {
                ((CheckedTextView)buttonView.getTag()).setChecked(isChecked);
            }

            int position = ((int) buttonView.getTag(R.id.tagID_int));
            if (checkListener.onItemCheck(position, itemIds == null ? position : itemIds[position])) {
                return;
            }
        }

        dismiss();
    }
}
