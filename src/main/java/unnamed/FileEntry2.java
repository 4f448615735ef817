/*
 * Common file interface that JavaFileEntry implements over java.io.File and DocumentFileEntry
 * implements over document URIs.
 */
package unnamed;

import java.io.File;
import java.io.Serializable;

public interface FileEntry2 extends Serializable {

    boolean delete();

    boolean renameTo(FileEntry2 dest);

    boolean mkdirs(String dirPath);
    boolean exists();
    String getAbsolutePath();
    String getPath();
    String getName();
    String getParentPath();
    FileEntry2 getParentFile();
    boolean isDirectory2();
    boolean isFile();
    long getLastModified();
    long getLength();
    FileEntry2[] listFiles();
    /**
     * May be null where no java.io.File backs the entry.
     */
    File getFile();
    boolean canRead();
    boolean canWrite();
}
