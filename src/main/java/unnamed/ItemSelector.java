/*
 * Selection of file entries: a multi-select flag, the items, the first item, and swapping two of
 * them.
 */
package unnamed;

import java.util.List;

public interface ItemSelector {
  boolean isMultiSelect();

  List<FileEntry2> getItems();

  FileEntry2 getFirstItem();

  void swapItems(FileEntry2 e1, FileEntry2 e2);
}
