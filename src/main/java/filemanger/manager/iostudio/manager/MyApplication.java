/*
 * Application subclass that keeps a process-wide singleton, the chosen theme and the chosen
 * locale. It also offers helpers for main-thread, background and delayed execution, and sets up
 * notification channels once. attachBaseContext reads the saved language index into the locale
 * field before super is called. getResources re-applies that locale on every call, so resources
 * fetched through this object follow the saved language. onCreate then publishes the instance,
 * applies the theme and builds the Handler; getAppContext, runOnMainThread and runDelayed rely on
 * onCreate having run first.
 */
package filemanger.manager.iostudio.manager;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;

import filemanger.manager.iostudio.manager.utils.LanguageUtils;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppInitializer;
import unnamed.FavoriteDb;
import unnamed.HideFileDb;
import unnamed.PinToTopDao;

public class MyApplication extends Application {
    private static MyApplication _instance;
    private Locale locale;
    /**
     * Static, so channel creation happens at most once per process; it is set before the
     * NotificationManager lookup, so a later call returns early even if that lookup came back
     * null.
     */
    private static boolean channelsCreated = false;
    private int theme;
    private Handler mainHandler;
    /**
     * Sized at twice the number of CPU cores, for example 16 threads on an 8-core device; only
     * runInBackground submits work to it.
     */
    private ExecutorService backgroundExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);



    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
        theme = ThemeUtils.getCurrentThemeStyle();
        setTheme(theme);
        ThemeHelper.initSdks(this);

        Utils.init(this);

        StorageFiles.createMediaDirectories();
        
        // Built inside onCreate, which runs on the main thread, so this no-argument Handler binds
        // to the main Looper that runOnMainThread and runDelayed post to.
        mainHandler = new Handler();

        AppInitializer.init(getApplicationContext());

        // Favourite stars, hidden rows and pins read these caches from the first screen on.
        runInBackground(() -> {
            FavoriteDb.getInstance().loadFavorites();
            HideFileDb.getInstance().loadHidden();
            PinToTopDao.getInstance().loadPinTimes();
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Falls back to the default locale and caches it if attachBaseContext has not set one yet.
     */
    public Locale getLocale() {
        if (locale == null)
            locale = Locale.getDefault();
        return locale;
    }

    public int getThemeId() {
        return theme;
    }

    @Override
    public void setTheme(int theme) {
        super.setTheme(theme);
        this.theme = theme;
    }

    public void updateLocale(Context context) {
        int languageValue = LanguageUtils.getSavedLanguage(context);
        locale = LanguageUtils.getLocaleByIndex(languageValue);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // 计算 Locale
        updateLocale(base);
        // 应用到传入的 base
        applyLocale(base.getResources(), locale);

        // super runs only after the locale has been applied, so the context being attached already
        // carries the saved language.
        super.attachBaseContext(base);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        applyLocale(res, locale);
        return res;
    }

    /**
     * Returns early when either argument is null or the configuration already holds this locale,
     * which keeps the frequent calls from getResources cheap. On API 24 and above it also replaces
     * the default LocaleList, so lookups based on locale lists agree with the single locale.
     */
    public static void applyLocale(Resources resources, Locale locale) {
        if (resources == null || locale == null) return;
        Configuration config = resources.getConfiguration();
        if (locale.equals(config.locale)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
        } else {
            config.setLocale(locale);
        }
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static MyApplication getInstance() {
        return _instance;
    }

    public String getLocalizedString(int resourceId) {
        return getResources().getString(resourceId);

    }

    public static Context getAppContext() {
        return _instance.getApplicationContext();
    }

    /**
     * A null runnable is ignored. On the main thread the runnable runs at once; from any other
     * thread it is posted to the main Handler.
     */
    public void runOnMainThread(Runnable runnable) {
        if (runnable == null) return;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * This is the reverse of runOnMainThread: only calls made from the main thread go to the pool,
     * and calls from any other thread run synchronously on the caller.
     */
    public void runInBackground(Runnable runnable) {
        if (runnable == null) return;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            backgroundExecutor.execute(runnable);
        } else {
            runnable.run();
        }
    }

    public void runDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Does nothing below Android O, which has no channels. It creates the Copy channel at default
     * importance and the Audio and Ftp channels at low importance, all with lights and vibration
     * off, in one batch call.
     */
    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (channelsCreated) {
            return;
        }
        channelsCreated = true;

        NotificationManager notificationManager = context.getApplicationContext().getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }

        List<NotificationChannel> channels = new ArrayList<>();

        // Copy 通道
        NotificationChannel channelCopy = new NotificationChannel("Copy", context.getString(R.string.copy), NotificationManager.IMPORTANCE_DEFAULT);
        channelCopy.enableLights(false);
        channelCopy.enableVibration(false);
        channels.add(channelCopy);

        // Audio 通道
        NotificationChannel channelAudio = new NotificationChannel("Audio", context.getString(R.string.x_audio_open), NotificationManager.IMPORTANCE_LOW);
        channelAudio.enableLights(false);
        channelAudio.enableVibration(false);
        channels.add(channelAudio);

        // FTP 通道
        NotificationChannel channelFtp = new NotificationChannel("Ftp", context.getString(R.string.manage_pc), NotificationManager.IMPORTANCE_LOW);
        channelFtp.enableLights(false);
        channelFtp.enableVibration(false);
        channels.add(channelFtp);
        // 创建所有通道
        notificationManager.createNotificationChannels(channels);

    }

}
