/*
 * Base for the cleaner categories. Subclasses supply fixed display data through the abstract
 * getters, while the item list and total size are plain state that callers set afterwards.
 * CategoryItem holds one entry's name, count, size and detail text.
 */
package unnamed;

import java.util.List;

public abstract class FileCategory {

    /**
     * Null until setItems is called; the list is kept as given, not copied.
     */
    private List<CategoryItem> items;
    private long size;

    public enum CategoryType {
        JUNK_FILE, ALL_FILE, DUPLICATE_FILE, LARGE_FILE;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public List<CategoryItem> getItems() {
        return items;
    }

    public void setItems(List<CategoryItem> items) {
        this.items = items;
    }

    public static class CategoryItem {
        private String name;
        private int count;
        private long size;
        private String detail;

        public CategoryItem(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public int getCount() {
            return count;
        }

        /**
         * Returns this so an item can be created and given its count in one expression.
         */
        public CategoryItem setCount(int count) {
            this.count = count;
            return this;
        }

        public String getDetail() {
            return detail;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    public abstract CategoryType getType();
    public abstract String getTitle();
    public abstract String getActionLabel();
    public abstract int getIconRes();
    public abstract String getHint();
    public abstract boolean isPreselected();
}
