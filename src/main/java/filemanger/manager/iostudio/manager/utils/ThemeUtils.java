/*
 * Maps the stored "theme_index" preference to a ThemeMode and a style resource, and resolves theme
 * colors against that style. What an index means depends on isScopedStorage: with it, 0, 1 and 2
 * are system, light and dark; without it, 0 and 1 are light and dark. setThemeMode writes the
 * matching index and then applies the resulting style to the application, and getThemeColor
 * applies the current style to the application context's theme before resolving an attribute.
 */
package filemanger.manager.iostudio.manager.utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.R;

public class ThemeUtils {
    /**
     * Computed once at class load: true on Android Q and later, and on P only for Samsung devices;
     * it also selects the index layout used below.
     */
    public static final boolean isScopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && "samsung".equalsIgnoreCase(Build.MANUFACTURER));

    @ColorInt
    public static int getThemeColor(int resId, @ColorInt int defaultColor) {
        Resources.Theme theme = MyApplication.getAppContext().getTheme();
        // Each call re-applies the current style with force=true to the shared application theme,
        // so the attribute resolves against the current light or dark choice.
        theme.applyStyle(getCurrentThemeStyle(), true);
        TypedValue tv = new TypedValue();
        if (theme.resolveAttribute(resId, tv, true)) {
            // A non-zero data is taken as the color; otherwise a resource reference is looked up,
            // and an attribute whose value is literally 0 with no resource id falls through to the
            // default.
            if (tv.data != 0) {
                return tv.data;
            }
            if (tv.resourceId != 0) {
                return ContextCompat.getColor(MyApplication.getInstance(), tv.resourceId);
            }
        }
        return defaultColor;
    }

    @ColorInt
    public static int getThemeColorOrDefault(int resId) {
        return getThemeColor(resId, 0);
    }

    public static boolean isDarkTheme() {
        return getCurrentThemeStyle() == R.style.AppTheme_Dark;
    }

    public enum ThemeMode {
        SYSTEM_DEFAULT,
        LIGHT,
        DARK
    }

    @NonNull
    public static String getThemeName() {
        ThemeMode tm = getThemeMode();
        switch (tm) {
            case SYSTEM_DEFAULT:
                return MyApplication.getInstance().getResources().getString(R.string.follow_system);
            case LIGHT:
                return MyApplication.getInstance().getResources().getString(R.string.theme_name_1);
            case DARK:
                return MyApplication.getInstance().getResources().getString(R.string.theme_name_2);
            default:
                return MyApplication.getInstance().getResources().getString(R.string.theme);
        }
    }

    public static int getThemeStyle(ThemeMode mode) {
        int background = R.style.AppTheme;
        switch (mode) {
            default:
            case LIGHT:
                background = R.style.AppTheme;
                break;
            case DARK:
                background = R.style.AppTheme_Dark;
                break;
            case SYSTEM_DEFAULT:
                // The system choice follows the night-mode bit of the application's configuration:
                // night on gives the dark style, and anything else keeps the light style.
                if ((MyApplication.getInstance().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                    background = R.style.AppTheme_Dark;
                break;
        }
        return background;
    }

    public static int getCurrentThemeStyle() {
        return getThemeStyle(getThemeMode());
    }

    public static ThemeMode themeModeFromIndex(int index) {
        if (isScopedStorage) {
            // In the scoped layout an index outside 0 to 2 falls through to LIGHT after the
            // switch; in the other layout any index except 1 gives LIGHT, so a stored 2 reads as
            // LIGHT there.
            switch (index) {
                case 0:
                    return ThemeMode.SYSTEM_DEFAULT;
                case 1:
                    return ThemeMode.LIGHT;
                case 2:
                    return ThemeMode.DARK;
            }
        } else {
            switch (index) {
                default:
                case 0:
                    return ThemeMode.LIGHT;
                case 1:
                    return ThemeMode.DARK;
            }
        }
        return ThemeMode.LIGHT;
    }

    public static ThemeMode getThemeMode() {
        int index = SpUtils.getInt2("theme_index", 0);
        return themeModeFromIndex(index);
    }

    public static boolean setThemeMode(ThemeMode tm) {
        int index = -1;
        if (isScopedStorage) {
            // In the scoped layout a null mode leaves the index at -1 and the method returns
            // false; in the other layout every mode except LIGHT is stored as 1, so SYSTEM_DEFAULT
            // becomes DARK.
            if (tm == ThemeMode.SYSTEM_DEFAULT)
                index = 0;
            else if (tm == ThemeMode.LIGHT)
                index = 1;
            else if (tm == ThemeMode.DARK)
                index = 2;
        } else {
            if (tm == ThemeMode.LIGHT)
                index = 0;
            else
                index = 1;
        }
        if (index >= 0) {
            SpUtils.putInt2("theme_index", index);
            // The index is saved before getCurrentThemeStyle reads it back, so the newly chosen
            // style is the one applied; only the application's theme is set here.
            MyApplication.getInstance().setTheme(getCurrentThemeStyle());
            return true;
        }
        return false;
    }
}
