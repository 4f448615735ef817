/*
 * Pairs a source entry with its target and an integer status.
 */
package unnamed;

public class MoveRecord {
    public FileEntry2 source;
    public FileEntry2 target;
    public int status;
}
