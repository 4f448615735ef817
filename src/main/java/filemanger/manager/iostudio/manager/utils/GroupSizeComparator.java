/*
 * Orders kotlin Pairs by their Long first value from largest to smallest, since the arguments are
 * compared in swapped order.
 */
package filemanger.manager.iostudio.manager.utils;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.Pair;

public final class GroupSizeComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T t, T t2) {
        return ComparisonsKt.compareValues((Comparable) (Long) ((Pair) t2).getFirst(), (Comparable) (Long) ((Pair) t).getFirst());
    }
}
