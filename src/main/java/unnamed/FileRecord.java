/*
 * Plain record of a display name, a length and a path.
 */
package unnamed;

public class FileRecord {
   public String displayName;
   public long length;
   public String path;
}
