/*
 * Shows a page of the app's own text, named by the "content" extra; "Policy" is the privacy policy.
 * The text is a local resource, so nothing is loaded from the network.
 */
package filemanger.manager.iostudio.manager;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class WebActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHomeButtonEnabled(true);
        if ("Policy".equals(getIntent().getStringExtra("content"))) {
            setTitle(R.string.policy_title);
            ((TextView) findViewById(R.id.web_content)).setText(R.string.policy_text);
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
