/*
 * AlertDialog subclass whose nested Builder applies the rating library's alert dialog theme to the
 * given context; the protected constructor passes a null context.
 */
package unnamed;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.obrobex.rate.R;

public class RateDialog extends AlertDialog {

    protected RateDialog() {
        super(null);
    }

    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context, R.style.lib_v7_alert_dialog_theme);
        }
    }
}
