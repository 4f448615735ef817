/*
 * updateSelection arms or disarms the drag and records the start row. While armed,
 * onInterceptTouchEvent claims every touch, and onTouchEvent maps each move to the adapter
 * position under the finger. It auto-scrolls near the top and bottom edges. dragTo then diffs the
 * old range against the new one. dragActive, startPosition and lastPosition are the shared state.
 * The host must arm the view with a real adapter position before moves do anything, and lifting or
 * cancelling the gesture disarms it through updateSelection(false, NO_POSITION).
 */
package filemanger.manager.iostudio.manager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView with drag selection: after a long-press arms it at a position, moving the finger over
 * the rows reports every row that enters or leaves the range between the start row and the row under
 * the finger, so the host can toggle it. Lifting the finger ends the drag.
 */
public class DragSelectView extends RecyclerView {

    public interface OnDragSelectListener {
        /**
         * Called only for rows whose inclusion in the range flips and whose view holder is
         * currently laid out.
         */
        void onItemDragged(View itemView, int position);

        /**
         * Called on every updateSelection that is not ignored, with the new armed state.
         */
        void onSelectionActivated(boolean active);
    }

    private OnDragSelectListener listener;
    private boolean dragActive;
    private int startPosition = NO_POSITION;
    /**
     * Holds the previous end of the range, so dragTo can tell which rows crossed its edge. It
     * equals startPosition right after arming.
     */
    private int lastPosition = NO_POSITION;
    private final int autoScrollZone;

    public DragSelectView(@NonNull Context context) {
        this(context, null);
    }

    public DragSelectView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragSelectView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 48dp in pixels. At density 2 this is 96px, and each move event inside the zone scrolls
        // by a quarter of it, 24px.
        autoScrollZone = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnDragSelectListener(OnDragSelectListener listener) {
        this.listener = listener;
    }

    public boolean isDragActive() {
        return dragActive;
    }

    public void updateSelection(boolean active, int position) {
        // Arming without a position is ignored outright: state is left as it was and the listener
        // is not told. Disarming always goes through.
        if (active && position == NO_POSITION) {
            return;
        }
        dragActive = active;
        startPosition = active ? position : NO_POSITION;
        // Resetting lastPosition to the start makes the first dragTo treat the old range as just
        // the start row.
        lastPosition = startPosition;
        if (listener != null) {
            listener.onSelectionActivated(active);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (dragActive) {
            // Returning true sends the whole gesture to onTouchEvent, so child rows and the normal
            // scroll handling do not see it.
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!dragActive) {
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Scrolling happens once per move event, so a finger held still in the zone does
                // not keep scrolling.
                if (e.getY() < autoScrollZone) {
                    scrollBy(0, -autoScrollZone / 4);
                } else if (e.getY() > getHeight() - autoScrollZone) {
                    scrollBy(0, autoScrollZone / 4);
                }
                View child = findChildViewUnder(e.getX(), e.getY());
                // A finger over a gap between rows finds no child, and that move is skipped.
                if (child != null) {
                    int position = getChildAdapterPosition(child);
                    if (position != NO_POSITION) {
                        dragTo(position);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                updateSelection(false, NO_POSITION);
                return true;
            default:
                // Other actions are consumed as well, so nothing leaks to the default handling
                // while armed.
                return true;
        }
    }

    /** Reports each row whose membership in the start..position range changes. */
    private void dragTo(int position) {
        // A repeat of the last position changes nothing, and an unarmed drag has no range.
        if (position == lastPosition || startPosition == NO_POSITION) {
            return;
        }
        int oldMin = Math.min(startPosition, lastPosition);
        int oldMax = Math.max(startPosition, lastPosition);
        int newMin = Math.min(startPosition, position);
        int newMax = Math.max(startPosition, position);
        // Scanning the union of both ranges covers every row that can flip. With start 5, last 8
        // and new 3, the old range is 5..8 and the new one 3..5, so the scan runs 3..8. Rows 3 and
        // 4 enter, rows 6 to 8 leave, and row 5 is skipped.
        int from = Math.min(oldMin, newMin);
        int to = Math.max(oldMax, newMax);
        lastPosition = position;
        for (int i = from; i <= to; i++) {
            // The start row is inside both ranges by construction, so it never flips.
            if (i == startPosition) {
                continue;
            }
            boolean wasIn = i >= oldMin && i <= oldMax;
            boolean isIn = i >= newMin && i <= newMax;
            if (wasIn != isIn) {
                // Rows that are not laid out return no holder and are not reported.
                ViewHolder holder = findViewHolderForAdapterPosition(i);
                if (holder != null && listener != null) {
                    listener.onItemDragged(holder.itemView, i);
                }
            }
        }
    }
}
