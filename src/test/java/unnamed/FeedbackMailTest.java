package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackMailTest {

    @Test
    public void feedbackGoesToTheSupportAddressWithDeviceDetails() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FeedbackUtils.sendFeedbackEmail(activity, "Crashes on copy", "page:Setting", "File Manager feedback");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"contact@mailbox.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("(15)File Manager feedback 1.0.4.1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Crashes on copy\n\n\nInManger 1.0.4.1_310410\n\npage:Setting\n"));
        assertTrue(body, body.contains("Total Memory:"));
    }
}
