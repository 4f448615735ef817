/*
 * List item bean pairing one FileEntry2 with a selected flag that starts false.
 */
package filemanger.manager.iostudio.manager.bean;

import unnamed.FileEntry2;

public class ItemSelection extends BaseBean {
    public FileEntry2 item;
    public boolean selected;

    public ItemSelection(FileEntry2 item) {
        this.item = item;
    }

    public ItemSelection() {
    }
}
