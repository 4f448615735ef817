/*
 * Generic loader contract that fills a caller-supplied list and takes a typed callback.
 */
package unnamed;

import java.util.List;

public interface DataLoader<T> {
    void load(List<T> out, LoadCallback2<T> callback);
}
