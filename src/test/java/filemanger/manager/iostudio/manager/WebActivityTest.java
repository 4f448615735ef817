/*
 * Checks, under Robolectric, that WebActivity started with a "content" extra of "Policy" titles
 * itself with the policy_title string and fills its web_content text view with the policy text.
 */
package filemanger.manager.iostudio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void showsThePolicyNamedByContent() {
        // the intent SettingActivity.openPolicy sends
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("content", "Policy");
        // setup() drives the activity through create, start and resume, so the title and text are
        // in place before the asserts read them.
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

        assertEquals(activity.getString(R.string.policy_title), activity.getTitle().toString());
        String text = ((TextView) activity.findViewById(R.id.web_content)).getText().toString();
        // Only the opening sentence is compared, so edits further into the policy text leave this
        // test passing.
        assertTrue(text.startsWith("This file manager works on the files stored on your device."));
    }
}
