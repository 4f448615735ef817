/*
 * Receives a loader's item count and item lists, optionally tagged with the DataSource they came
 * from.
 */
package unnamed;

import java.util.List;

public interface LoadCallback<T> {

    void onCountChanged(int count);

    void onLoadedFrom(List<T> items, DataSource source);

    void onLoaded(List<T> items);

    enum DataSource {
        DATABASE,
        MEDIASTORE,
        DISK
    }
}
