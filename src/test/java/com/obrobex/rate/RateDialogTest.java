/*
 * Robolectric tests for the rating dialog. setUp builds and sets up an activity, applies the app
 * theme, calls a on a new d with a callback that appends a label to the shared events list for
 * some of its methods, and then idles the main looper. Each test takes the newest dialog from
 * ShadowDialog, clicks a star, and checks the resulting views, the started intent and the recorded
 * labels. Five stars lead to a market intent. Three stars lead to a feedback dialog.
 */
package com.obrobex.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import filemanger.manager.iostudio.manager.R;
import unnamed.RateDialogCallback;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    private AppCompatActivity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        // The labels are what the assertions compare, not the method names. For example, onCancel
        // records "rated", which the five-star test expects.
        new d(activity, true, false).a(activity, new RateDialogCallback() {
            public void onCancel() { events.add("rated"); }
            public void onError(int errorCode) { events.add("error"); }
            public void onSendFeedback(String text, String six, String five) { }
            public void onException(Throwable throwable) { events.add("exception " + throwable); }
            public void onComplete() { events.add("complete"); }
            public void onSelect(int selectItem) { }
            public void onClose() { events.add("close"); }
        }, true);
        // Idling runs work queued on the main thread, so the tests find a dialog that is already
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns whichever dialog was shown last. Once a second dialog opens, this no longer points
     * at the rating dialog.
     */
    private Dialog rateDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void fiveStarsOpenThePlayStore() {
        Dialog dialog = rateDialog();
        TextView button = dialog.findViewById(R.id.lib_rate_button);
        // The button stays disabled until a star is chosen.
        assertFalse(button.isEnabled());
        dialog.findViewById(R.id.rate_star_5).performClick();
        assertTrue(button.isEnabled());
        assertEquals(activity.getString(R.string.lib_rate_btn_go_market), button.getText().toString());
        button.performClick();
        Intent market = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The intent's data must be the market URI built from this app's own package name.
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        assertEquals("[rated]", events.toString());
    }

    @Test
    public void fewerStarsAskForFeedback() {
        Dialog dialog = rateDialog();
        dialog.findViewById(R.id.rate_star_3).performClick();
        TextView title = dialog.findViewById(R.id.rate_result_title);
        assertEquals(activity.getString(R.string.lib_rate_oh_no), title.getText().toString());
        dialog.findViewById(R.id.lib_rate_button).performClick();
        // Idle again so the feedback dialog opened by the click is shown before getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(feedback.isShowing());
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only "complete" may be recorded here. Any "rated" or "close" label would fail the check.
        assertEquals("[complete]", events.toString());
    }
}
