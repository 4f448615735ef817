/*
 * Told how many items are selected whenever the selection of the host screen changes.
 */
package filemanger.manager.iostudio.manager;

public interface SelectionListener {
    void onSelectionCountChanged(int count);
}
