/*
 * Wraps a JavaFileEntry with an enabled flag and a size. The entry is null when built from the
 * flag-only constructor, and the size stays 0 until setSize is called.
 */
package filemanger.manager.iostudio.manager.bean;

import unnamed.JavaFileEntry;

public class EntryOption {

    private JavaFileEntry entry;
    private boolean enabled;
    private long size;

    /**
     * Enabled by default.
     */
    public EntryOption(JavaFileEntry item) {
        this(item,true);
    }

    public EntryOption(boolean enabled) {
        this(null,enabled);
    }

    public EntryOption(JavaFileEntry item, boolean enabled) {
        entry = item;
        this.enabled = enabled;
    }

    public JavaFileEntry getEntry() {
        return entry;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getSize() {
        return size;
    }

    /**
     * Returns this so the size can be chained after construction, e.g. new
     * EntryOption(e).setSize(1024).
     */
    public EntryOption setSize(long size) {
        this.size = size;
        return this;
    }
}
