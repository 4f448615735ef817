/*
 * Mutable holder for a list of strings, which starts as null.
 */
package unnamed;

import java.util.List;

public class StringListModel {
    public List<String> values;
}
