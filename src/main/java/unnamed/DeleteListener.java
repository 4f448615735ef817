/*
 * Main-thread callbacks for one deletion run: start, each removed item, then either an error with
 * both lists or completion.
 */
package unnamed;

import java.util.List;

public interface DeleteListener {
  void onDeleteStart(List<FileEntry2> fileEntries);
  void onDeleteError(List<FileEntry2> successItems, List<FileEntry2> failedItems, int error);
  void onItemDeleted(FileEntry2 fileEntry);
  void onDeleteComplete(List<FileEntry2> fileEntries);
}
