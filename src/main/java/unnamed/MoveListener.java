/*
 * Callback for FileMoveTask: onMoved on success, onMoveResult with a failure code.
 */
package unnamed;

public interface MoveListener {
    void onMoved(FileEntry2 oldPath, FileEntry2 newPath);

    void onMoveResult(FileEntry2 oldPath, FileEntry2 newPath, int fail);
}
