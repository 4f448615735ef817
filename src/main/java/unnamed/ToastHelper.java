/*
 * Shows messages app-wide as toasts, using the context from AppInitializer, or as snackbars on a
 * given view. Except on Android 7.1, one short toast is created from the application context and
 * reused: new text replaces its message and the same text shows it again. On 7.1 each call builds
 * a fresh ToastCompat toast instead. The cached toast and last message are static, shared by every
 * caller.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import me.drakeet.support.toast.ToastCompat;

public class ToastHelper {
    private static String lastMessage;
    private static long lastShowTime;
    private static Toast longToast;
    private static Toast shortToast;
    private static long currentTime = 0;

    public static void show(String message) {
        showToast(AppInitializer.getContext(), message);
    }

    /**
     * Resolves the string resource first and does nothing when the context or its resources are
     * null.
     */
    public static void show(int messageId) {
        Context context = AppInitializer.getContext();
        if (context != null) {
            Resources resources = context.getResources();
            if (resources != null) {
                showToast(context, resources.getString(messageId));
            }
        }
    }

    private static void showToast(Context context, String message) {
        // This path builds a new toast each time and does not touch the cached toast or the
        // last-message fields.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            Toast toast = ToastCompat.makeText(context, message, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        if (shortToast != null) {
            currentTime = System.currentTimeMillis();
            // Repeated text re-shows the same toast when the clock has moved past lastShowTime;
            // new text updates lastMessage before showing.
            if (TextUtils.equals(message, lastMessage)) {
                if (currentTime - lastShowTime > 0) {
                    shortToast.show();
                }
            } else {
                lastMessage = message;
                shortToast.setText(message);
                shortToast.show();
            }
        } else {
            // First use creates the cached toast. A null context leaves it null so the next call
            // tries again, and any exception from creating or showing it is printed rather than
            // thrown.
            if (context != null) {
                try {
                    shortToast = Toast.makeText(context.getApplicationContext(),
                            message, Toast.LENGTH_SHORT);
                    shortToast.show();
                    lastShowTime = System.currentTimeMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        lastShowTime = currentTime;
    }

    /**
     * Returns without action for a null view; otherwise shows a short snackbar with the string
     * resource and one action labelled text.
     */
    public static void showSnackbar(View view, int stringId, String text,
                                    View.OnClickListener listener) {
        if (view == null) {
            return;
        }

        Snackbar s = Snackbar.make(view, stringId, Snackbar.LENGTH_SHORT);
        s.setAction(text, listener).show();
    }
}
