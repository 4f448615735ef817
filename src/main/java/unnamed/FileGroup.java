/*
 * Plain holder pairing a name and a path with a list of file entries, all in public mutable
 * fields.
 */
package unnamed;

import java.util.List;

public class FileGroup {

    public List<FileEntry2> items;
    public String name;
    public String path;

}
