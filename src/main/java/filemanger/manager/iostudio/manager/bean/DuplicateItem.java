package filemanger.manager.iostudio.manager.bean;

import unnamed.JavaFileEntry;

/**
 * One row of the duplicate list: a file with its size, or (disabled, no file) the spacer after a
 * group. Equality is identity, so the selection list matches rows, not paths.
 */
public class DuplicateItem {
    private final JavaFileEntry file;
    private final boolean enabled;
    private long size;

    public DuplicateItem(JavaFileEntry file) {
        this.file = file;
        this.enabled = true;
    }

    public DuplicateItem(boolean enabled) {
        this.file = null;
        this.enabled = enabled;
    }

    public JavaFileEntry getFile() {
        return file;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getSize() {
        return size;
    }

    public DuplicateItem setSize(long size) {
        this.size = size;
        return this;
    }
}
