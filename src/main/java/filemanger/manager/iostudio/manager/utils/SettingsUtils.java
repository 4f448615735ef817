/*
 * Gathers small static helpers for app settings. Boolean preferences are stored through SpUtils
 * under fixed keys, per-extension default-app records are kept by DefaultAppStore, and intents
 * open system settings screens. No state is held between calls: every getter reads storage again
 * and each setter writes straight through.
 */
package filemanger.manager.iostudio.manager.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Pair;

import unnamed.DefaultAppStore;

public class SettingsUtils {
    /**
     * Any failure to start the settings screen, such as no activity handling the action, is
     * printed and swallowed, so callers get no signal that it failed.
     */
    public static void openWifiSettings(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This flag defaults to false, while the show-new and use-video, audio, image and zip flags
     * below default to true. A fresh install therefore reads false here and true for those.
     */
    public static boolean getShowHidden() {
        return SpUtils.getBoolean2("_set_show_hidden", false);
    }

    public static void setShowHidden(boolean v) {
        SpUtils.putBoolean2("_set_show_hidden", v);
    }

    public static void setShowNew(boolean v) {
        SpUtils.putBoolean2("_set_show_new", v);
    }

    public static boolean getShowNew() {
        return SpUtils.getBoolean2("_set_show_new", true);
    }

    public static boolean getUseVideo() {
        return SpUtils.getBoolean2("_set_use_video", true);
    }

    public static void setUseVideo(boolean v) {
        SpUtils.putBoolean2("_set_use_video", v);
    }

    public static boolean getUseAudio() {
        return SpUtils.getBoolean2("_set_use_audio", true);
    }

    public static void setUseAudio(boolean v) {
        SpUtils.putBoolean2("_set_use_audio", v);
    }

    public static boolean getUseImage() {
        return SpUtils.getBoolean2("_set_use_image", true);
    }

    public static boolean getUseZip() {
        return SpUtils.getBoolean2("_set_use_zip", true);
    }

    public static void setUseImage(boolean v) {
        SpUtils.putBoolean2("_set_use_image", v);
    }

    public static void setUseZip(boolean v) {
        SpUtils.putBoolean2("_set_use_zip", v);
    }

    public static void setUseAlways(boolean v) {
        SpUtils.putBoolean2("_set_use_always", v);
    }

    public static void storeRecord(String extension, String pkg, String cls) {
        // A new store object is made for each call, so any sharing between storeRecord and
        // loadRecord happens inside DefaultAppStore, not in this class.
        DefaultAppStore store = new DefaultAppStore();
        store.saveDefaultApp(extension, pkg, cls);
    }

    public static Pair<String, String> loadRecord(String extension) {
        DefaultAppStore store = new DefaultAppStore();
        return store.getDefaultApp(extension);
    }



    public static void openAppDetails(String packageName, Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Uri.fromParts produces package:<name>, which is the form the app-details screen uses to
        // pick the app.
        intent.setData(Uri.fromParts("package", packageName, null));

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
