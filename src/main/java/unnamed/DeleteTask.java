/*
 * Deletes a list of file entries off the main thread and reports progress through a
 * DeleteListener. execute() hands the list to deleteAll() in the background. Each entry is
 * deleted, with a DocumentUriHelper retry for plain files, and each success is announced as it
 * happens. The run then ends either in one error callback with a location-based code, or in a
 * media scan followed by the completion callback. Every listener call is posted to the main
 * thread.
 */
package unnamed;

import com.blankj.utilcode.util.FileUtils;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.utils.DocumentUriHelper;
import filemanger.manager.iostudio.manager.utils.DiskUtils;
import filemanger.manager.iostudio.manager.utils.MediaScanUtils;

import java.util.ArrayList;
import java.util.List;

public class DeleteTask implements Task<List<FileEntry2>, Void, DeleteListener> {

  /**
   * Read on the main thread when each notification runs; while it is null, notifications are
   * dropped.
   */
  private DeleteListener listener;

  @Override public void execute(List<FileEntry2> fileEntries, Void v) {
    MyApplication.getInstance().runInBackground(() -> {
      deleteAll(fileEntries);
    });
  }

  private void deleteAll(List<FileEntry2> fileEntries) {
    Analytics.logEvent("DeleteRate","DeleteStart");
    dispatchStart(fileEntries);

    boolean deleteOk;
    List<FileEntry2> deletedOnes = new ArrayList<>();
    List<FileEntry2> failedOnes = new ArrayList<>();
    for (FileEntry2 fe : fileEntries) {
      boolean isJavaFileEntry = fe instanceof JavaFileEntry;
      // A JavaFileEntry is removed through FileUtils on its File; any other entry deletes itself.
      deleteOk = isJavaFileEntry ? FileUtils.delete(fe.getFile()) : fe.delete();

      // Fallback if direct delete failed
      if (!deleteOk && isJavaFileEntry) {
        // Only plain-file entries get this second attempt through a document URI.
        deleteOk = DocumentUriHelper.deleteFile(fe.getFile());
      }

      if (!deleteOk) {
        failedOnes.add(fe);
      } else {
        dispatchItemDeleted(fe);
        deletedOnes.add(fe);
      }
    }

    // A failed entry whose path does not start with the internal storage path selects code -2;
    // otherwise the code is 0 and the failure is logged. If the internal path is unknown, the code
    // is always 0.
    if (!failedOnes.isEmpty()) {
      //check whether the failed file is on Sdcard

      boolean hasSdCard = false;

      String internalStorage = DiskUtils.getInternalStoragePath();

      for (FileEntry2 _fe : failedOnes) {

        if (internalStorage != null) {
          if (!_fe.getAbsolutePath().startsWith(internalStorage)) {
            hasSdCard = true;
            break;
          }
        }

      }

      if (hasSdCard) {
        dispatchError(deletedOnes, failedOnes, IS_ON_REMOVABLE_SDCARD);
        // Both error branches end the run without the media scan or onDeleteComplete.
        return;
      }else{
        Analytics.logEvent("DeleteRate","DeleteFailed");
        dispatchError(deletedOnes, failedOnes, FILE_IS_ON_OTHER_FILESYSTEM);
      }


    } else {
      // Reached only when no entry failed, and also for an empty list, where finishDelete skips
      // the scan.
      finishDelete(fileEntries);
    }
  }

  private void dispatchStart(List<FileEntry2> list) {
    MyApplication.getInstance().runOnMainThread(() -> {
      notifyStart(list);
    });
  }

  private void notifyStart(List<FileEntry2> list) {
    if (listener != null) {
      listener.onDeleteStart(list);
    }
  }

  private void dispatchItemDeleted(FileEntry2 fileEntry2) {
    MyApplication.getInstance().runOnMainThread(() -> {
      notifyItemDeleted(fileEntry2);
    });
  }

  private void notifyItemDeleted(FileEntry2 fileEntry2) {
    if (listener != null) {
      listener.onItemDeleted(fileEntry2);
    }
  }

  /**
   * Scans every deleted path plus the first entry's parent. For example, two entries give a
   * three-slot array: path0, path1, parent of path0.
   */
  private void finishDelete(List<FileEntry2> _fileEntries) {
    //refresh the parent.

    if (_fileEntries != null && _fileEntries.size() > 0) {
      String[] files=new String[_fileEntries.size() + 1];
      int i;
      for (i=0;i< _fileEntries.size();i++) {
        files[i]=_fileEntries.get(i).getAbsolutePath();
      }
      //add parent path
      files[i]=_fileEntries.get(0).getParentPath();

      MediaScanUtils.scanFiles(files);

    }

    dispatchComplete(_fileEntries);
  }

  private void dispatchComplete(List<FileEntry2> list) {
    MyApplication.getInstance().runOnMainThread(() -> {
      notifyComplete(list);
    });
  }

  private void notifyComplete(List<FileEntry2> list) {
    if (listener != null) {
      listener.onDeleteComplete(list);
    }
  }

  private void dispatchError(List<FileEntry2> successItems, List<FileEntry2> failedItems,
      int error) {

    MyApplication.getInstance().runOnMainThread(() -> {
      notifyError(successItems, failedItems, error);
    });
  }

  private void notifyError(List<FileEntry2> successItems, List<FileEntry2> failedItems,
      int error) {
    if (listener != null) {
      listener.onDeleteError(successItems, failedItems, error);
    }
  }

  @Override public void setListener(DeleteListener deleteListener) {
    listener = deleteListener;
  }

  /**
   * Error codes passed to onDeleteError.
   */
  private static final int IS_ON_REMOVABLE_SDCARD = -2;
  private static final int FILE_IS_ON_OTHER_FILESYSTEM = 0;
}
