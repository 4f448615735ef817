/*
 * Base of the app's screens: applies the saved theme and language before the views are made,
 * sets getLayoutId() as the content view (0 means none) and makes the layout's toolbar the
 * action bar.
 */
package filemanger.manager.iostudio.manager;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import filemanger.manager.iostudio.manager.utils.ThemeUtils;

public abstract class BaseActivity extends AppCompatActivity {

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTheme(ThemeUtils.getCurrentThemeStyle());
        MyApplication app = MyApplication.getInstance();
        if (app != null) MyApplication.applyLocale(getResources(), app.getLocale());
        super.onCreate(savedInstanceState);
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
            View toolbar = findViewById(R.id.toolbar);
            if (toolbar instanceof Toolbar) setSupportActionBar((Toolbar) toolbar);
        }
    }

    public void setHomeButtonEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void setActionBarTitleEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayShowTitleEnabled(enabled);
    }
}
