package unnamed;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.utils.ThemeUtils;

/**
 * Lazily supplies the color for a zero size in the cleaner list; a() boxes the int so it can be
 * returned as an Object.
 */
final class SizeColorFactory extends bbx implements bar {
    public static final SizeColorFactory INSTANCE = new SizeColorFactory();

    SizeColorFactory() {
        super(0);
    }

    @Override
    public Object a() {
        return resolveColor();
    }

    public final int resolveColor() {
        return ThemeUtils.getThemeColorOrDefault(R.attr.color_sort_size);
    }
}
