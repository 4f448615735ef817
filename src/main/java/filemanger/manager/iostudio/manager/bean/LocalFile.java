/*
 * Describes a file by path, name, MIME type and date added. Time, length and existence are read
 * from disk on each call, not stored.
 */
package filemanger.manager.iostudio.manager.bean;

import java.io.File;

public class LocalFile {
    public String path;
    public String name;
    public String mimeType;
    public long dateAdded;
    public String getName() {
        return name;
    }

    public long getLastModified() {
        return new File(path).lastModified();
    }

    public long getLength() {
        return new File(path).length();
    }

    public boolean exists2() {
        return new File(path).exists();
    }
}
