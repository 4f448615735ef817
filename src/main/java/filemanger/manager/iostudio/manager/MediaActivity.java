/*
 * Activity subclass that returns zero as its layout id.
 */
package filemanger.manager.iostudio.manager;

public class MediaActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return 0;
    }
}
