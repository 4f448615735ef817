/*
 * Implements FileEntry2 as a thin wrapper over one java.io.File, passing each call straight to it.
 * Results are those of java.io.File, so most failures show up as false or null rather than
 * exceptions.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

public class JavaFileEntry implements FileEntry2 {

    private File f;

    public JavaFileEntry(File f) {
        this.f = f;
    }

    public JavaFileEntry(String path) {
        this(new File(path));
    }

    /**
     * Creates an empty file at the wrapped path only if nothing exists there. It returns false
     * otherwise and throws IOException on I/O failure.
     */
    public boolean createNewFile(String simpleName) throws IOException {
        return f.createNewFile();
    }

    /**
     * Creates the wrapped path with any missing parent directories. It returns false when nothing
     * was created, including when the directory already exists.
     */
    @Override
    public boolean mkdirs(String dirPath) {
        return f.mkdirs();
    }

    @Override
    public boolean delete() {
        return f.delete();
    }

    @Override
    public boolean exists() {
        return f.exists();
    }

    @Override
    public String getAbsolutePath() {
        return f.getAbsolutePath();
    }

    @Override
    public String getPath() {
        return f.getPath();
    }

    @Override
    public String getName() {
        return f.getName();
    }

    @Override
    public String getParentPath() {
        return f.getParent();
    }

    @Override
    public FileEntry2 getParentFile() {
        // For a root, getParentFile is null, so null is returned instead of an entry.
        File parent = f.getParentFile();
        return parent == null ? null : new JavaFileEntry(parent);
    }

    @Override
    public boolean isDirectory2() {
        return f.isDirectory();
    }

    @Override
    public boolean isFile() {
        return f.isFile();
    }

    @Override
    public long getLastModified() {
        return f.lastModified();
    }

    @Override
    public long getLength() {
        return f.length();
    }

    /**
     * Wraps the children in the order File.listFiles gives them. Returns null, not an empty array,
     * when the path is not a directory or cannot be read.
     */
    @Override
    public FileEntry2[] listFiles() {
        File[] files = f.listFiles();
        FileEntry2[] res = null;
        if (files != null) {
            res = new FileEntry2[files.length];
            int i = 0;

            for(File file : files) {
                res[i] = new JavaFileEntry(file);
                ++i;
            }
        }
        return res;
    }

    /**
     * The destination must expose a java.io.File through getFile.
     */
    @Override
    public boolean renameTo(FileEntry2 dest) {
        return f.renameTo(dest.getFile());
    }

    @Override
    public File getFile() {
        return f;
    }

    @Override
    public boolean canRead() {
        return f.canRead();
    }

    @Override
    public boolean canWrite() {
        return f.canWrite();
    }
}
