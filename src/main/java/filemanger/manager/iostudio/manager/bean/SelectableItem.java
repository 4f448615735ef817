/*
 * List item bean pairing one FileEntry2 with a selected flag, which starts false.
 */
package filemanger.manager.iostudio.manager.bean;

import unnamed.FileEntry2;

public class SelectableItem extends BaseBean {
    public SelectableItem(FileEntry2 item) {
        this.item = item;
    }

    public SelectableItem() {
    }

    public FileEntry2 item;
    public boolean selected;
}
