/*
 * Orders File objects by lastModified ascending, so older files come first; any element that is
 * not a File throws ClassCastException.
 */
package filemanger.manager.iostudio.manager.utils;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class FileModifiedComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T t, T t2) {
        return ComparisonsKt.compareValues(Long.valueOf(((File) t).lastModified()), Long.valueOf(((File) t2).lastModified()));
    }
}
