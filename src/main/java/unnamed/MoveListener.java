package unnamed;

/**
 * Receives move results from FileMoveTask on the main thread.
 */
public interface MoveListener {
    void onMoved(FileItem oldPath, FileItem newPath);

    /**
     * fail is a negative code, -1 or -2 as set by FileMoveTask.
     */
    void onMoveResult(FileItem oldPath, FileItem newPath, int fail);
}
