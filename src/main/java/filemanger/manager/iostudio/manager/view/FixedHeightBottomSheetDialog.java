/*
 * Material bottom sheet dialog that can force a peek height and a fixed window height, both taken
 * from the three-argument constructor. They are applied in onCreate after super.onCreate has built
 * the sheet, because the behavior is looked up from the design_bottom_sheet view inside the
 * window. A callback on that behavior turns a swipe to the hidden state into a dismiss of the
 * dialog.
 */
package filemanger.manager.iostudio.manager.view;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import filemanger.manager.iostudio.manager.R;

public class FixedHeightBottomSheetDialog extends BottomSheetDialog {
    /**
     * Cached by findBehavior after the first successful lookup.
     */
    private BottomSheetBehavior behavior;
    private boolean created;
    private Window window;
    private int height;
    private int peekHeight;
    private final BottomSheetBehavior.BottomSheetCallback behaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        public void onStateChanged(@NonNull View view, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                FixedHeightBottomSheetDialog.this.dismiss();

                // After the dismiss, the sheet is set back to collapsed so that it is not left in
                // the hidden state.
                BottomSheetBehavior.from(view).setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

        }

        public void onSlide(@NonNull View view, float slideOffset) {
        }
    };

    public FixedHeightBottomSheetDialog(@NonNull Context context) {
        super(context);
        window = getWindow();
    }

    /**
     * settingHeight becomes the peek height and visiableHeight the window height; a value of zero
     * or below leaves the default in place.
     */
    public FixedHeightBottomSheetDialog(@NonNull Context context, int settingHeight, int visiableHeight) {
        this(context);
        peekHeight = settingHeight;
        height = visiableHeight;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.created = true;
        // These steps follow super.onCreate because before it the sheet view may not exist, and
        // findBehavior would return null.
        this.applyPeekHeight();
        this.applyHeight();
        this.attachBehaviorCallback();
    }

    private void applyPeekHeight() {
        if (this.peekHeight <= 0) {
            return;
        }
        if (this.findBehavior() != null) {
            this.behavior.setPeekHeight(this.peekHeight);
        }
    }

    private void applyHeight() {
        if (this.height <= 0) {
            return;
        }
        // E.g. a height of 800 gives a window that is full width, 800 px tall and pinned to the
        // bottom.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);
        window.setGravity(Gravity.BOTTOM);
    }

    private BottomSheetBehavior findBehavior() {
        if (this.behavior != null) {
            return this.behavior;
        } else {
            // When the sheet view is not found, null is returned and nothing is cached, so a later
            // call looks again.
            View bottomSheet = window.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet == null) {
                return null;
            } else {
                this.behavior = BottomSheetBehavior.from(bottomSheet);
                return this.behavior;
            }
        }
    }

    private void attachBehaviorCallback() {
        if (this.findBehavior() != null) {
            this.behavior.addBottomSheetCallback(this.behaviorCallback);
        }

    }
}
