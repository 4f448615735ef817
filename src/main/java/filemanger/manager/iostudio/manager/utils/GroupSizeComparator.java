package filemanger.manager.iostudio.manager.utils;

import java.util.Comparator;

import unnamed.Comparisons;
import unnamed.SizeGroup;

/**
 * The arguments are swapped on purpose, so groups with larger size keys sort first.
 */
public final class GroupSizeComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T t, T t2) {
        return Comparisons.a((Comparable) (Long) ((SizeGroup) t2).a(), (Comparable) (Long) ((SizeGroup) t).a());
    }
}
