package filemanger.manager.iostudio.manager.utils;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.Function0;
import unnamed.Lambda;

/**
 * Supplies a new, empty size-to-paths HashMap for DuplicateFinder's lazy field.
 */
final class SizeMapFactory extends Lambda implements Function0 {
    public static final SizeMapFactory INSTANCE = new SizeMapFactory();

    SizeMapFactory() {
        super(0);
    }

    @Override
    public Object a() {
        return invoke();
    }

    public final HashMap<Long, ArrayList<String>> invoke() {
        return new HashMap();
    }
}
