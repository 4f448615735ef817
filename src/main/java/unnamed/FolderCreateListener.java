package unnamed;

/**
 * Callbacks from FolderCreator, always delivered on the main thread.
 */
public interface FolderCreateListener {

    /**
     * Called when a folder is created.
     * @param src The source directory.
     * @param target The directory being created.
     */
    void onSuccess(FileEntry2 src, FileEntry2 target);

    /**
     * Called when a folder cannot be created.
     * @param src The source directory.
     * @param target The directory being created.
     * @param errorCode Failure code: -2 when access is denied or the path lies outside the storage path, -1 otherwise.
     */
    void onError(FileEntry2 src, FileEntry2 target, int errorCode);

}
