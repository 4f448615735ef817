/*
 * Zero-argument Kotlin function whose single shared instance builds an empty size-to-paths
 * HashMap; DuplicateFinder hands it to lazy, so the map is made at most once per finder.
 */
package filemanger.manager.iostudio.manager.utils;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SizeMapFactory extends Lambda implements Function0 {
    public static final SizeMapFactory INSTANCE = new SizeMapFactory();

    SizeMapFactory() {
        super(0);
    }

    public final HashMap<Long, ArrayList<String>> invoke() {
        return new HashMap();
    }
}
