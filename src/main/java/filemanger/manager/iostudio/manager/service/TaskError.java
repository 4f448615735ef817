package filemanger.manager.iostudio.manager.service;

/**
 * Errors a copy/move task reports to {@link CopyServiceHelper}.
 */
public class TaskError {

    public enum ErrorCode {
        MOVE_TO_SUB_DIR, DOCUMENT_NULL, SPACE_INSUFFICIENT, UNKNOWN
    }
}
