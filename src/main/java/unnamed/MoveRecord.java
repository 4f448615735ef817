package unnamed;

/**
 * Plain holder pairing a source and target with a status code.
 */
public class MoveRecord {
    public FileItem source;
    public FileItem target;
    public int status;
}
