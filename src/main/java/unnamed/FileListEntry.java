/*
 * Models one row of a sectioned, expandable list. A row is either an item or a section header of
 * some SectionType, and a header can hold its items as children. Each row keeps display text,
 * sizes, a path, selection, expansion and its position in its group. All of this is plain state
 * set by callers, with no checks or derived values.
 */
package unnamed;

import java.util.List;

public class FileListEntry {

    private SectionType sectionType;
    private SectionState sectionState;
    private ItemPosition position;
    private String title;
    private long totalSize;
    private long size;
    private String subtitle;
    private String path;
    private List<FileListEntry> children;
    /**
     * Stored apart from sectionState; nothing here keeps the two in step.
     */
    private boolean expanded;
    private boolean selected;

    public enum SectionType {
        APP_CACHE,
        RECYCLE_BIN,
        APKS, REDUNDANT_FILES,
        STORAGE_PROGRESS
    }

    /**
     * Tells a row where it sits in its group, such as FIRST or LAST, or ONLY_ONE when it is alone.
     */
    public enum ItemPosition {
        MIDDLE, FIRST, LAST, ONLY_ONE
    }

    /**
     * NOT_SECTION marks an ordinary item; the other two states mark a header and whether it is
     * open.
     */
    public enum SectionState {
        NOT_SECTION, EXPANDED, UNEXPANDED;
    }

    /**
     * Rows built with this constructor are ordinary items, not headers.
     */
    public FileListEntry(SectionType sectionType) {
        this(sectionType, SectionState.NOT_SECTION);
    }

    public FileListEntry(SectionType sectionType, SectionState sectionState) {
        this.sectionType = sectionType;
        this.sectionState = sectionState;
    }

    public SectionType getSectionType() {
        return sectionType;
    }

    public SectionState getSectionState() {
        return sectionState;
    }

    public void setSectionState(SectionState state) {
        sectionState = state;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public List<FileListEntry> getChildren() {
        return children;
    }

    public void setChildren(List<FileListEntry> children) {
        this.children = children;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Returns this so selection can be set while a row is being built.
     */
    public FileListEntry setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public ItemPosition getPosition() {
        return position;
    }

    public void setPosition(ItemPosition position) {
        this.position = position;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
