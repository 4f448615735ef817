/*
 * List item bean carrying a list of FileEntry2 items, which stays null when built empty.
 */
package filemanger.manager.iostudio.manager.bean;

import java.util.List;

import unnamed.FileEntry2;

public class ItemList extends BaseBean {
    public ItemList(List<FileEntry2> items) {
        this.items = items;
    }

    public ItemList() {
    }

    public List<FileEntry2> items;
}
