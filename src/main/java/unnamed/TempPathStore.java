/*
 * Process-wide static holding area for path strings. Repeated adds accumulate, getPaths returns
 * the live list or null, and clearPaths empties it and drops it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class TempPathStore {
    private static List<String> paths;

    public static void addPaths(List<String> paths) {
        if(TempPathStore.paths == null) {
            TempPathStore.paths = new ArrayList<>();
        }

        TempPathStore.paths.addAll(paths);
    }

    public static List<String> getPaths() {
        return paths;
    }

    public static void clearPaths() {
        if(paths != null) {
            paths.clear();
            paths = null;
        }
    }
}
