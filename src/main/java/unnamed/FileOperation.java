/*
 * Plain record pairing an operation kind with its target entries and a path. All fields are public
 * and start unset.
 */
package unnamed;

import java.util.List;

public class FileOperation {

    public enum OperationType {
        DELETE, RENAME, COPY, MOVE, MK_DIR, SORT, COMPRESS, REFRESH, PARTIAL_SUCCESS
    }

    public OperationType operation;
    public List<FileEntry2> targets;
    public String path;
}
