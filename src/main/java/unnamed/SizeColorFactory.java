package unnamed;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.utils.ThemeUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Lazily supplies the color for a zero size in the cleaner list; invoke() boxes the int so it can be
 * returned as an Object.
 */
final class SizeColorFactory extends Lambda implements Function0 {
    public static final SizeColorFactory INSTANCE = new SizeColorFactory();

    SizeColorFactory() {
        super(0);
    }

    @Override
    public Object invoke() {
        return resolveColor();
    }

    public final int resolveColor() {
        return ThemeUtils.getThemeColorOrDefault(R.attr.color_sort_size);
    }
}
