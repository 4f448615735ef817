/*
 * Alert dialog with a progress layout and a text hint. The view is inflated and set in both
 * constructors, so setHint and setHintRes work before show. show and dismiss first resolve the
 * owning activity from the context through PropertyDialogs and skip the call when that activity is
 * missing or has gone away.
 */
package filemanger.manager.iostudio.manager.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.utils.PropertyDialogs;

public class ProgressHintDialog extends AlertDialog {

    /**
     * Taken from the inflated layout; if it is null, both hint setters do nothing.
     */
    private TextView hintView;

    public ProgressHintDialog(@NonNull Context context) {
        super(context);
        initView();
    }

    public ProgressHintDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dialog_progress, null);
        hintView = view.findViewById(R.id.progress_hint);
        setView(view);
    }

    /**
     * 设置背景暗度
     */
    public void setDimAmount(float amount) {
        // The amount goes to the window as given; the platform range runs from 0, no dimming, to
        // 1, fully dark. Nothing happens when there is no window.
        Window window = getWindow();
        if (window != null) {
            window.setDimAmount(amount);
        }
    }

    public void setHint(String text) {
        if (hintView != null) {
            hintView.setText(text);
        }
    }

    public void setHintRes(@StringRes int resId) {
        if (hintView != null) {
            hintView.setText(resId);
        }
    }

    @Override
    public void show() {
        Activity activity = PropertyDialogs.getActivity(getContext());
        // Showing on a finishing or destroyed activity is skipped, and a second show while the
        // dialog is already visible does nothing.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (isShowing()) return;
        super.show();
    }

    /**
     * 安全地 dismiss Dialog
     */
    @Override
    public void dismiss() {
        // Dismiss is skipped when no owning activity is found, or when the activity is destroyed
        // and the dialog window is already gone; a finishing activity, or one in its destroy hook,
        // still has its open dialog closed here.
        Activity activity = PropertyDialogs.getActivity(getContext());
        if (activity == null || activity.isDestroyed() && !getWindow().getDecorView().isAttachedToWindow()) {
            return;
        }
        // super.dismiss is called only while the dialog is showing, so a repeated dismiss does
        // nothing.
        if (isShowing()) {
            super.dismiss();
        }
    }


}
