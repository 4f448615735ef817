/*
 * Supplies the activity_doc_view layout to BaseActivity; the screen adds no other behavior of its
 * own.
 */
package filemanger.manager.iostudio.manager.func.video.doc;

import filemanger.manager.iostudio.manager.BaseActivity;
import filemanger.manager.iostudio.manager.R;

public class DocViewActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_doc_view;
    }
}
