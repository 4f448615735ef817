/*
 * Typed wrappers over one private SharedPreferences file, "manager_pref_info", which is separate
 * from the "_pref_info" file LanguageUtils uses. Each put opens a fresh editor and commits with
 * apply(), so the write is asynchronous, but a get in the same process sees the new value at once.
 * Getters return the given default when a key is absent.
 */
package filemanger.manager.iostudio.manager.utils;

import android.content.Context;
import android.content.SharedPreferences;

import filemanger.manager.iostudio.manager.MyApplication;

public class SpUtils {

    public static void putInt2(String key, int value) {
        getEditor().putInt(key, value).apply();
    }

    public static int getInt2(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public static void putBoolean2(String key, boolean value) {
        getEditor().putBoolean(key, value).apply();
    }

    public static void putLong2(String key, long value) {
        getEditor().putLong(key, value).apply();
    }

    public static long getLong2(String key, long defValue) {
        return getPrefs().getLong(key, defValue);
    }

    public static boolean getBoolean2(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public static void putString2(String key, String value) {
        getEditor().putString(key, value).apply();
    }

    public static String getString2(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    private static SharedPreferences getPrefs() {
        return MyApplication.getInstance().getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }

    private static final String PrefsName = "manager_pref_info";
}
