/*
 * Turns a language-list index into a Locale and applies it to a context's resources. The index is
 * stored under "language" in the "_pref_info" preferences. LANGUAGE_NAMES and the switch in
 * getLocaleByIndex must stay in the same order, because a single position indexes both. An unsaved
 * value of -1, or any out-of-range index, falls to the default branch and follows the system
 * locale.
 */
package filemanger.manager.iostudio.manager.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * 本地化工具类
 * 
 * 支持18种语言切换：
 * - 英语
 * - 中文：简体中文、繁体中文
 * - 印尼语、葡萄牙语、印地语、阿拉伯语、土耳其语
 * - 德语、西班牙语、法语、俄语、意大利语、日语、韩语、波斯语、泰语、越南语
 */
public class LanguageUtils {

    /**
     * 语言名称显示列表（18种语言）
     */
    public static final String[] LANGUAGE_NAMES = new String[]{
            "English",        // 英语
            "Português",      // 葡萄牙语
            "Indonesia",      // 印尼语
            "Türkçe",         // 土耳其语
            "हिंदी",           // 印地语
            "Deutsch",        // 德语
            "Español",        // 西班牙语
            "Français",       // 法语
            "Русский",        // 俄语
            "العربية",        // 阿拉伯语
            "Italiano",       // 意大利语
            "日本語",          // 日语
            "한국어",          // 韩语
            "فارسی",          // 波斯语
            "ไทย",            // 泰语
            "Tiếng Việt",     // 越南语
            "简体中文",         // 简体中文
            "繁體中文"          // 繁体中文
    };

    /**
     * 根据位置获取对应的 Locale
     * @param position 语言位置索引 (0-17)
     * @return 对应的 Locale 对象
     */
    public static Locale getLocaleByIndex(int position) {
        Locale locale;
        // For example, 16 gives Locale.SIMPLIFIED_CHINESE, 2 gives the language code "in", and -1
        // reaches default.
        switch (position) {
            case 0:
                locale = Locale.ENGLISH; // 英语
                break;
            case 1:
                locale = new Locale("pt"); // 葡萄牙语 (Português)
                break;
            case 2:
                locale = new Locale("in"); // 印尼语 (Indonesia)
                break;
            case 3:
                locale = new Locale("tr"); // 土耳其语 (Türkçe)
                break;
            case 4:
                locale = new Locale("hi"); // 印地语 (हिंदी)
                break;
            case 5:
                locale = new Locale("de"); // 德语 (Deutsch)
                break;
            case 6:
                locale = new Locale("es"); // 西班牙语 (Español)
                break;
            case 7:
                locale = new Locale("fr"); // 法语 (Français)
                break;
            case 8:
                locale = new Locale("ru"); // 俄语 (Русский)
                break;
            case 9:
                locale = new Locale("ar"); // 阿拉伯语 (العربية)
                break;
            case 10:
                locale = new Locale("it"); // 意大利语 (Italiano)
                break;
            case 11:
                locale = new Locale("ja"); // 日语 (日本語)
                break;
            case 12:
                locale = new Locale("ko"); // 韩语 (한국어)
                break;
            case 13:
                locale = new Locale("fa"); // 波斯语 (فارسی)
                break;
            case 14:
                locale = new Locale("th"); // 泰语 (ไทย)
                break;
            case 15:
                locale = new Locale("vi"); // 越南语 (Tiếng Việt)
                break;
            case 16:
                locale = Locale.SIMPLIFIED_CHINESE; // 简体中文
                break;
            case 17:
                locale = Locale.TRADITIONAL_CHINESE; // 繁体中文
                break;
            default:
                // 默认：跟随系统语言
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Reads the system Resources rather than the app's own, so a locale applied
                    // earlier with applyLocale does not change this fallback.
                    locale = Resources.getSystem().getConfiguration().getLocales().get(0);
                } else {
                    locale = Resources.getSystem().getConfiguration().locale;
                }
                break;
        }
        return locale;
    }

    /**
     * 应用语言设置到上下文
     * @param context 应用上下文
     * @param locale 要设置的 Locale
     */
    public static void applyLocale(Context context, Locale locale) {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        
        // Does nothing when the locale already equals the configuration's primary locale, which
        // avoids a needless configuration update.
        if (!locale.equals(config.locale)) {
            // Also changes the JVM default locale, which affects locale-sensitive formatting
            // across the process.
            Locale.setDefault(locale);
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList localeList = new LocaleList(locale);
                LocaleList.setDefault(localeList);
                config.setLocales(localeList);
            } else {
                config.setLocale(locale);
            }
            
            // The configuration object taken from res was edited in place above and is written
            // back here with the current display metrics.
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    /**
     * 根据语言位置应用语言设置
     * @param context 应用上下文
     * @param position 语言位置索引
     */
    public static void applyLanguageIndex(Context context, int position) {
        // Positions outside 0 to 17 apply the system locale.
        Locale locale = getLocaleByIndex(position);
        applyLocale(context, locale);
    }

    /**
     * 获取保存的语言位置
     * @param context 应用上下文
     * @return 保存的语言位置，未设置时返回 -1
     */
    public static int getSavedLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("_pref_info", Context.MODE_PRIVATE);
        // -1 means no choice was saved; passing it to applyLanguageIndex gives the system locale.
        return prefs.getInt("language", -1);
    }

    /**
     * 保存语言设置
     * @param context 应用上下文
     * @param position 语言位置索引
     */
    public static void saveLanguage(Context context, int position) {
        SharedPreferences prefs = context.getSharedPreferences("_pref_info", Context.MODE_PRIVATE);
        // apply() writes asynchronously, but later reads in this process see the new value at
        // once.
        prefs.edit().putInt("language", position).apply();
    }
}
