/*
 * Settings screen in which onCreate binds every pane and switch, seeds each switch from
 * SettingsUtils and registers this activity as both the click and the checked-change listener.
 * Tapping a pane toggles its switch, and onCheckedChanged then saves the value and logs the
 * analytics event, so the row and the switch take one shared save path. The theme and language
 * dialogs apply the chosen index and then call restartActivity, which finishes and relaunches this
 * screen so it is rebuilt. The remaining panes open other screens, clear stored default apps or
 * show feedback, and onDestroy detaches the scroll listener.
 */
package filemanger.manager.iostudio.manager;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;

import filemanger.manager.iostudio.manager.utils.LanguageUtils;
import filemanger.manager.iostudio.manager.utils.PropertyDialogs;
import filemanger.manager.iostudio.manager.utils.SettingsUtils;
import filemanger.manager.iostudio.manager.utils.SpUtils;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.Analytics;
import unnamed.ToastHelper;
import unnamed.VersionUtil;
import unnamed.MediaFileChangedEvent;
import unnamed.DefaultAppStore;

public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private TextView themeText;
    private SwitchCompat recentSwitch;
    private SwitchCompat hiddenSwitch;
    private SwitchCompat videoSwitch;
    private SwitchCompat audioSwitch;
    private SwitchCompat imageSwitch;
    private SwitchCompat zipSwitch;
    private TextView languageText;
    private NestedScrollView scrollParent;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setTitle(R.string.setting);
        setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_back);
        findViewById(R.id.hidden_pane).setOnClickListener(this);
        hiddenSwitch = findViewById(R.id.hidden_switch);
        // The value is set before the listener is attached, so seeding does not fire
        // onCheckedChanged, which would save the value again and log a click event that never
        // happened; the other switches follow the same order.
        hiddenSwitch.setChecked(SettingsUtils.getShowHidden());
        hiddenSwitch.setOnCheckedChangeListener(this);

        findViewById(R.id.recent_pane).setOnClickListener(this);
        recentSwitch = findViewById(R.id.recent_switch);
        recentSwitch.setChecked(SettingsUtils.getShowNew());
        recentSwitch.setOnCheckedChangeListener(this);

        findViewById(R.id.theme_pane).setOnClickListener(this);
        themeText = findViewById(R.id.theme);
        themeText.setText(ThemeUtils.getThemeName());

        findViewById(R.id.video_pane).setOnClickListener(this);
        videoSwitch = findViewById(R.id.video_switch);
        videoSwitch.setChecked(SettingsUtils.getUseVideo());
        videoSwitch.setOnCheckedChangeListener(this);

        findViewById(R.id.audio_pane).setOnClickListener(this);
        audioSwitch = findViewById(R.id.audio_switch);
        audioSwitch.setChecked(SettingsUtils.getUseAudio());
        audioSwitch.setOnCheckedChangeListener(this);

        findViewById(R.id.image_pane).setOnClickListener(this);
        imageSwitch = findViewById(R.id.image_switch);
        imageSwitch.setChecked(SettingsUtils.getUseImage());
        imageSwitch.setOnCheckedChangeListener(this);

        findViewById(R.id.zip_pane).setOnClickListener(this);
        zipSwitch = findViewById(R.id.zip_switch);
        zipSwitch.setChecked(SettingsUtils.getUseZip());
        zipSwitch.setOnCheckedChangeListener(this);

        findViewById(R.id.lan_pane).setOnClickListener(this);
        languageText = findViewById(R.id.language);
        // Option 0 is the automatic (system) language, so saved indices are shifted by one
        languageText.setText(getLanguageOptions().get(LanguageUtils.getSavedLanguage(this) + 1));

        findViewById(R.id.hide_list_pane).setOnClickListener(this);
        findViewById(R.id.clear_def_pane).setOnClickListener(this);
        findViewById(R.id.feedback_pane).setOnClickListener(this);
        findViewById(R.id.policy).setOnClickListener(this);

        TextView version = findViewById(R.id.version);
        version.setText(getString(R.string.version_, VersionUtil.getVersionName(this)));

        View gradient = findViewById(R.id.gradient);
        scrollParent = findViewById(R.id.scroll_parent);
        GradientScrollListener gradientListener = new GradientScrollListener(gradient);
        // onScrollChange only runs once the view scrolls, so until then the gradient keeps the
        // visibility given by the layout.
        scrollParent.setOnScrollChangeListener(gradientListener);
    }

    // Shows the top gradient only while the content is scrolled away from the top
    static class GradientScrollListener implements NestedScrollView.OnScrollChangeListener {
        private View gradientView;

        public GradientScrollListener(View gradientView) {
            this.gradientView = gradientView;
        }

        @Override
        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            // At scrollY 0 the content is at the top and the gradient is removed; any positive
            // offset, even 1 pixel, shows it again.
            gradientView.setVisibility(scrollY == 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.logScreen("Settings");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The cast picks the NestedScrollView overload, because a bare null would match both it
        // and View's own setOnScrollChangeListener; clearing it releases the listener that holds
        // the gradient view.
        scrollParent.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, and the item is still passed to super afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // action is the analytics event name, and null means this click logs nothing; the switch
        // panes leave it null because onCheckedChanged logs their events.
        String action;
        switch (v.getId()) {
            case R.id.hidden_pane:
                // toggle() flips the switch and fires onCheckedChanged, which saves the new value.
                hiddenSwitch.toggle();
                action = null;
                break;
            case R.id.recent_pane:
                recentSwitch.toggle();
                action = null;
                break;
            case R.id.video_pane:
                videoSwitch.toggle();
                action = null;
                break;
            case R.id.audio_pane:
                audioSwitch.toggle();
                action = null;
                break;
            case R.id.image_pane:
                imageSwitch.toggle();
                action = null;
                break;
            case R.id.zip_pane:
                zipSwitch.toggle();
                action = null;
                break;
            case R.id.theme_pane:
                // Opens the theme chooser dialog.
                setupToolbar();
                action = null;
                break;
            case R.id.hide_list_pane:
                openHideList();
                action = null;
                break;
            case R.id.clear_def_pane:
                clearDefaults();
                action = "ClearDefaultsClick";
                break;
            case R.id.feedback_pane:
                openFeedback();
                action = "FeedbackClick";
                break;
            case R.id.policy:
                openPolicy();
                action = null;
                break;
            case R.id.lan_pane:
                showLanguageDialog();
                action = null;
                break;
            default:
                action = null;
        }

        if (action != null) {
            Analytics.logEvent("Settings", action);
        }
    }

    private void openHideList() {
        startActivity(new Intent(this, SortedActivity.class)
                .putExtra("type", 15));
    }

    private void setupToolbar() {
        // The stored index is used as-is as the checked row; when isScopedStorage is true, row 0
        // is "follow system" and the named themes are rows 1 and 2, otherwise only the two named
        // themes are listed.
        int checked = SpUtils.getInt2("theme_index", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        List<String> themes = new ArrayList<>();
        if (ThemeUtils.isScopedStorage) {
            themes.add(getString(R.string.follow_system));
        }

        themes.add(getString(R.string.theme_name_1));
        themes.add(getString(R.string.theme_name_2));
        builder.setTitle(R.string.theme)
                .setSingleChoiceItems(themes.toArray(new String[0]), checked, (dialog, which) -> {
                    dialog.dismiss();
                    // Nothing happens if the same row is picked again, and the screen restarts
                    // only when setThemeMode returns true; for example, with checked 1 and a pick
                    // of 2, themeModeFromIndex(2) is applied and then restartActivity runs.
                    if (checked != which && ThemeUtils.setThemeMode(ThemeUtils.themeModeFromIndex(which))) {
                        restartActivity();
                    }
                })
                .show();
    }

    private void showLanguageDialog() {
        // The saved index is shifted by one to match the list, so a saved -1 checks row 0, the
        // automatic entry.
        int checked = LanguageUtils.getSavedLanguage(this) + 1;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ArrayList<String> titles = getLanguageOptions();
        builder.setTitle(R.string.change_language_title)
                .setSingleChoiceItems(titles.toArray(new String[titles.size()]), checked, (dialog, which) -> {
                    dialog.dismiss();

                    // The label is updated even when the choice did not change.
                    languageText.setText(titles.get(which));
                    if (checked == which) {
                        return;
                    }
                    // which - 1 turns the row back into a saved index, so row 0 stores -1 and row
                    // 3 stores 2. The choice is saved, applied to this activity and to the
                    // application, and only then is the screen restarted so the rebuilt screen
                    // uses the new language.
                    LanguageUtils.saveLanguage(this, which - 1);
                    LanguageUtils.applyLanguageIndex(SettingActivity.this, which - 1);
                    MyApplication.getInstance().updateLocale(MyApplication.getInstance());
                    restartActivity();
                }).show();
    }

    private ArrayList<String> getLanguageOptions() {
        // The capacity has one extra slot for the automatic entry that comes before the named
        // languages.
        ArrayList<String> titles = new ArrayList<>(LanguageUtils.LANGUAGE_NAMES.length + 1);
        // The device locale is read from the system Resources, not the app's own configuration, so
        // the automatic entry names the device language even when the app uses a different one.
        Locale defaultLocale = Resources.getSystem().getConfiguration().locale;
        // The language is shown in its own locale, for example "Auto (Deutsch)" on a German
        // device; Locale.ENGLISH only sets the formatting rules and does not change the %s values.
        String defaultTitle = String.format(Locale.ENGLISH, "%s (%s)", getString(R.string.auto),
                defaultLocale.getDisplayLanguage(defaultLocale));
        titles.add(defaultTitle);
        titles.addAll(Arrays.asList(LanguageUtils.LANGUAGE_NAMES));
        return titles;
    }

    private void restartActivity() {
        // The result is set before finish so the calling screen receives RESULT_OK, and getClass()
        // relaunches the same class so onCreate runs again with the new theme or language.
        setResult(RESULT_OK);
        finish();
        startActivity(new Intent(this, getClass()));
    }

    private void openFeedback() {
        PropertyDialogs.showPagePropertiesFeedback(this, "Setting");
    }

    private void openPolicy() {
        startActivity(new Intent(this, WebActivity.class)
                .putExtra("content", "Policy"));
    }

    private void clearDefaults() {
        // The stored default apps are cleared, and then a success toast is shown.
        new DefaultAppStore().clearDefaultApps();
        ToastHelper.show(R.string.clear_suc);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String action;
        switch (buttonView.getId()) {
            case R.id.hidden_switch:
                SettingsUtils.setShowHidden(isChecked);
                // Only the hidden-files switch also posts an EventBus event, so subscribers
                // elsewhere can react to the change.
                EventBus.getDefault().post(new MediaFileChangedEvent());
                action = "ShowhiddenfilesClick";
                break;
            case R.id.recent_switch:
                SettingsUtils.setShowNew(isChecked);
                action = "ShownewfilesClick";
                break;
            case R.id.video_switch:
                SettingsUtils.setUseVideo(isChecked);
                action = "VideoPlayerClick";
                break;
            case R.id.audio_switch:
                SettingsUtils.setUseAudio(isChecked);
                action = "MusicPlayerClick";
                break;
            case R.id.image_switch:
                SettingsUtils.setUseImage(isChecked);
                action = "ImageViewerClick";
                break;
            case R.id.zip_switch:
                SettingsUtils.setUseZip(isChecked);
                action = "FileExtractorClick";
                break;
            default:
                action = null;
        }

        // Only the IDs matched above log an event; any other view leaves action null.
        if (action != null) {
            Analytics.logEvent("Settings", action);
        }
    }
}
