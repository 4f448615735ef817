/*
 * Shows a dialog in the bottomsheet_dialog style that spans the screen width, sits on the bottom
 * edge and uses either a fixed pixel height or wraps its content. onStart applies these window
 * attributes each time the dialog starts. setContentView wraps the caller's view in a private
 * frame that dismisses the dialog when that frame gets a configuration change, such as a rotation.
 */
package filemanger.manager.iostudio.manager.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.utils.DisplayUtils;

public class BottomDialog extends Dialog {
    /**
     * Requested window height in pixels; zero or below means wrap content.
     */
    private int height;

    public BottomDialog(@NonNull Context context, int height) {
        super(context, R.style.bottomsheet_dialog);
        this.height = height;
        setCanceledOnTouchOutside(true);
    }

    public BottomDialog(@NonNull Context context) {
        this(context, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The width is read from the current screen when the dialog starts rather than taken from
        // the style, so each start uses the screen size of that moment.
        params.width = DisplayUtils.getScreenWidth(getContext());
        // A height of zero or below, including the -1 default, falls back to wrap content.
        if (height > 0) {
            params.height = height;
        } else {
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        // The window sits on the lower edge.
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
    }

    @Override
    public void setContentView(@NonNull View view) {
        // The wrapper frame becomes the real content view, and the caller's view fills it
        // completely.
        DialogContentLayout dialogContentLayout = new DialogContentLayout(this.getContext());
        dialogContentLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Without this link the frame's configuration hook has no dialog to dismiss.
        dialogContentLayout.setDialog(this);
        super.setContentView(dialogContentLayout);
    }

    private static class DialogContentLayout extends FrameLayout {
        private BottomDialog dialog;

        public DialogContentLayout(Context context) {
            super(context);
        }

        public void setDialog(BottomDialog dialog) {
            this.dialog = dialog;
        }

        /**
         * The dialog is closed rather than resized, so it is never left with the width it was
         * given in onStart for the old screen size.
         */
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
