/*
 * Shows the outcome of a clean-up. While a non-zero "cleanSize" extra is pending it plays a
 * looping broom animation, and when a CleanFinishedEvent arrives on the main thread it reveals the
 * result panel with a size or hint text; with a zero size it shows the panel at once. The title
 * comes from the "titleId" extra, and on newer platforms the layout is drawn behind the system
 * bars with its content pushed below the status bar. Views are looked up through a small cache
 * keyed by id.
 */
package filemanger.manager.iostudio.manager;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import filemanger.manager.iostudio.manager.utils.DisplayUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;
import filemanger.manager.iostudio.manager.view.JunkCleanView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.CleanFinishedEvent;

public final class JunkResultActivity extends BaseActivity {
    /**
     * Maps view ids to views; filled lazily by getCachedView.
     */
    private HashMap viewCache;

    private ObjectAnimator broomAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 23 and above the window draws behind the bars with a transparent status bar; the
        // light navigation bar flag is added only on API 26 and above outside the dark theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int visibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !ThemeUtils.isDarkTheme()) {
                visibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }

            getWindow().getDecorView().setSystemUiVisibility(visibility);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            // The content view is tagged once its top margin has been shifted below the status bar
            Object marginTag = ((ConstraintLayout) this.getCachedView(R.id.content)).getTag(com.obrobex.rate.R.id.content);
            if (marginTag instanceof Boolean && (Boolean) marginTag) {
                return;
            }

            ConstraintLayout content = (ConstraintLayout) this.getCachedView(R.id.content);
            ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
            // The shift applies only when the content sits in a FrameLayout; for example, a 16 px
            // top margin and a 24 px status bar give 40 px, and the tag then stops a second run
            // from adding it again.
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
                int leftMargin = params.leftMargin;
                int topMargin = params.topMargin;
                params.setMargins(leftMargin, topMargin + DisplayUtils.getStatusBarHeight(MyApplication.getAppContext().getResources()), params.rightMargin, params.bottomMargin);
                ((ConstraintLayout) this.getCachedView(R.id.content)).setTag(com.obrobex.rate.R.id.content, true);
            }
        }
        Toolbar tool = findViewById(R.id.toolbar);
        tool.setTitleTextColor(Color.WHITE);
        setHomeButtonEnabled(true);
        // The back arrow is tinted white to match the white title; a null drawable is passed to
        // the action bar as is.
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_icon_back);
        if (drawable != null) {
            DrawableCompat.setTint(drawable, Color.WHITE);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(drawable);
        }
        int title = this.getIntent().getIntExtra("titleId", R.string.junk_file);
        this.setTitle(title);
        EventBus.getDefault().register(this);
        // A zero size shows the result immediately; otherwise the loading view runs until the
        // result event calls showResultState.
        if (getIntent().getLongExtra("cleanSize", 0L) == 0L) {
            showResultState();
        } else {
            JunkCleanView cleanView = (JunkCleanView) this.getCachedView(R.id.junk_animation);
            cleanView.setLoading(true);
            // The broom moves down 30, back, up 30 and back over three seconds; a repeat count of
            // -1 repeats it indefinitely.
            ObjectAnimator animator = ObjectAnimator.ofFloat((AppCompatImageView) this.getCachedView(R.id.ic_broom), "translationY",
                    0.0F, 30.0F, 0.0F, -30.0F, 0.0F);
            animator.setDuration(3000L);
            animator.setRepeatCount(-1);
            animator.start();
            broomAnimator = animator;
        }
    }

    /**
     * cleanSize is read again from the intent. Zero shows a hint: a two-line message for the
     * duplicate-file title, otherwise the no-junk text. A non-zero size shows the formatted size
     * and the cleaned text. The panel then fades and scales in from nothing to full size over 500
     * ms.
     */
    private void showResultState() {
        if (broomAnimator != null) {
            broomAnimator.cancel();
        }
        Group loadingGroup = (Group) this.getCachedView(R.id.loading_group);
        loadingGroup.setVisibility(View.GONE);
        long cleanSize = getIntent().getLongExtra("cleanSize", 0);
        if (cleanSize == 0L) {
            if (getIntent().getIntExtra("titleId", R.string.junk_file) == R.string.duplicate_file) {
                TextView hint = (TextView) JunkResultActivity.this.getCachedView(R.id.hint);
                Locale locale = MyApplication.getInstance().getLocale();
                Object[] args = new Object[]{JunkResultActivity.this.getString(R.string.more_space), JunkResultActivity.this.getString(R.string.duplicate_file_remove)};
                String text = String.format(locale, "%s\n%s", Arrays.copyOf(args, args.length));
                hint.setText(text);
            } else {
                TextView hint = (TextView) JunkResultActivity.this.getCachedView(R.id.hint);
                hint.setText(JunkResultActivity.this.getString(R.string.no_junk_file));
            }
        } else {
            TextView cleanSizeView = (TextView) JunkResultActivity.this.getCachedView(R.id.clean_size);
            cleanSizeView.setText(StorageFiles.formatSize(cleanSize));
            TextView hint = (TextView) JunkResultActivity.this.getCachedView(R.id.hint);
            hint.setText(JunkResultActivity.this.getString(R.string.cleaned));
        }

        ConstraintLayout resultContent = (ConstraintLayout) JunkResultActivity.this.getCachedView(R.id.result_content);
        resultContent.setVisibility(View.VISIBLE);
        ObjectAnimator animator1 = ObjectAnimator.ofFloat((ConstraintLayout) JunkResultActivity.this.getCachedView(R.id.result_content), "alpha", 0.0F, 1.0F);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat((ConstraintLayout) JunkResultActivity.this.getCachedView(R.id.result_content), "scaleX", 0.0F, 1.0F);
        ObjectAnimator animator3 = ObjectAnimator.ofFloat((ConstraintLayout) JunkResultActivity.this.getCachedView(R.id.result_content), "scaleY", 0.0F, 1.0F);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animator1, animator2, animator3);
        set.setDuration(500L);
        set.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the activity stops receiving result events.
        EventBus.getDefault().unregister(this);
        if (broomAnimator != null) {
            broomAnimator.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 16908332) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Main-thread delivery is needed because showResultState changes views and starts animators.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public final void onShowResult(CleanFinishedEvent event) {
        showResultState();
    }

    /**
     * findViewById runs only for ids not yet cached; a null result is stored but reads as missing,
     * so that id is looked up again next time.
     */
    public View getCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(i);
        if (view == null) {
            view = this.findViewById(i);
            this.viewCache.put(i, view);
        }

        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_junk_result;
    }
}
