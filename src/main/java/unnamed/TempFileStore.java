/*
 * Process-wide static holding area for FileEntry items. addItems appends to a lazily created list,
 * getItems returns that live list or null, and clearItems empties it and drops it.
 */
package unnamed;

import filemanger.manager.iostudio.manager.bean.FileEntry;

import java.util.ArrayList;
import java.util.List;

public class TempFileStore {
    private static List<FileEntry> items;

    public static void addItems(List<FileEntry> items) {
        if(TempFileStore.items == null) {
            TempFileStore.items = new ArrayList<>();
        }

        TempFileStore.items.addAll(items);
    }

    public static List<FileEntry> getItems() {
        return items;
    }

    public static void clearItems() {
        if(items != null) {
            // Emptying first also clears any list a caller still holds from getItems.
            items.clear();
            items = null;
        }
    }
}
