/*
 * Zips a list of file entries into one archive named fileName inside destDir, on a worker thread,
 * and shows progress in a dialog. The constructor binds the dialog's views and its cancel button.
 * start() runs run() on a new thread, and run() posts Messages to a main-looper Handler: the total
 * size, one message per written buffer, then exactly one of done, failed or cancelled. The Handler
 * updates the views and calls the CompressListener. A cancel click interrupts the worker. The
 * cancelled message, or a click after a no-space failure, deletes the partial archive through
 * DeleteTask.
 */
package unnamed;

import android.app.Dialog;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.bean.MyDiskInfo;
import filemanger.manager.iostudio.manager.utils.DiskUtils;
import filemanger.manager.iostudio.manager.utils.DocumentUriHelper;
import filemanger.manager.iostudio.manager.utils.FileOps;
import filemanger.manager.iostudio.manager.utils.FileOpener2;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.utils.StreamUtils;
import filemanger.manager.iostudio.manager.view.StoragePermissionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressTask implements View.OnClickListener, Runnable {

  /**
   * Message.what codes. With MSG_FAILED, arg1 carries -100 for a storage-access failure, -101 for
   * no space left, or -200 for any other exception.
   */
  private int MSG_PROGRESS = -1;
  private int MSG_TOTAL = -2;
  private int MSG_DONE = -3;
  private int MSG_FAILED = -4;
  private int MSG_CANCELLED = -5;

  private Dialog dialog;
  private TextView titleView;
  private TextView nameView;
  private TextView sizeView;
  private TextView percentView;
  private View errorView;
  private ProgressBar progressBar;
  private List<FileEntry2> sources;
  private String fileName;
  private CompressListener listener;
  /**
   * The worker's interrupt flag is the only cancellation signal, and run() also reads this field.
   * So run() must be reached through start(), not called directly.
   */
  private Thread worker;
  private String destDir;
  /**
   * Only the handler writes these two fields, on the main thread. totalBytes comes from MSG_TOTAL,
   * and doneBytes adds up each MSG_PROGRESS byte count.
   */
  private long totalBytes;
  private long doneBytes;

  public CompressTask(Dialog dialog, List<FileEntry2> sources, String dest, String compressedName,
      CompressListener listener) {
    this.dialog = dialog;
    this.sources = sources;
    this.destDir = dest;
    this.listener = listener;
    this.fileName = compressedName;

    // The dialog layout must contain every one of these ids. The title id comes from
    // androidx.media's R class.
    titleView = dialog.findViewById(androidx.media.R.id.title);
    nameView = dialog.findViewById(R.id.name);
    sizeView = dialog.findViewById(R.id.size_info);
    percentView = dialog.findViewById(R.id.percent);
    progressBar = dialog.findViewById(R.id.progress);
    errorView = dialog.findViewById(R.id.error_hint);
    dialog.findViewById(R.id.cancel).setOnClickListener(this);

    titleView.setText(R.string.compress);
    // getTargetFile() is null only when sources is null, and then the generic "current" string is
    // shown instead of a file name.
    nameView.setText(getTargetFile() == null ? dialog.getContext().getResources().getString(R.string.current):getTargetFile().getName());
  }

  public void start() {
    worker = new Thread(this);
    worker.start();
  }

  /**
   * The interrupt only takes effect at the worker's next check, between buffers or between
   * entries. The worker then posts MSG_CANCELLED, which triggers cleanupPartial() on its own.
   */
  @Override public void onClick(View view) {
    if (worker != null) worker.interrupt();
    // hadError is set only for the no-space failure, where the dialog stays open, so this click is
    // the only thing that removes the partial archive in that case.
    if (hadError) cleanupPartial();
    dialog.dismiss();
  }

  /**
   * Written on the worker thread in run()'s catch block and read on the main thread in onClick.
   */
  private boolean hadError;

  /**
   * Removes destDir/fileName only if it exists. Of the DeleteTask callbacks, only completion is
   * acted on, and it reports onDeleted. A failed delete produces no callback to the listener.
   */
  private void cleanupPartial() {
    ToastHelper.show(R.string.comp_cancel);
    //remove partial zip
    if (dialog.isShowing()) dialog.dismiss();

    File file = getTargetFile();
    if (file != null && file.exists()) {
      DeleteTask deleteTask = new DeleteTask();

      List<File> files = new ArrayList<>();
      files.add(file);

      List<FileEntry2> fileEntries = new ArrayList<>();

      for (File f : files) {
        fileEntries.add(new JavaFileEntry(f));
      }
      deleteTask.setListener(new DeleteListener() {
        @Override public void onDeleteStart(List<FileEntry2> fileEntries) {

        }

        @Override
        public void onDeleteError(List<FileEntry2> successItems, List<FileEntry2> failedItems, int error) {

        }

        @Override public void onItemDeleted(FileEntry2 fileEntry) {

        }

        @Override public void onDeleteComplete(List<FileEntry2> fileEntries) {
          if(listener != null)
          {
            listener.onDeleted();
          }
        }
      });

      // DeleteTask deletes in the background and delivers its callbacks on the main thread. The
      // second argument is unused there.
      deleteTask.execute(fileEntries, null);
    }
  }

  private File getTargetFile() {
    if (sources == null) return null;
    return new File(destDir, fileName);
  }

  private OutputStream openOutputStream2() throws IOException {
    if (this.destDir == null || this.fileName == null) {
      return null;
    }

    // SAF Uri path - use directly
    if (this.destDir.startsWith("content://")) {
      Uri docUri = DocumentUriHelper.createDocumentPath(
          Uri.parse(this.destDir), this.fileName, false);
      // If no document can be created, control falls through to the plain-file handling below.
      if (docUri != null) {
        return MyApplication.getInstance().getContentResolver().openOutputStream(docUri);
      }
    }

    // Regular file path
    File targetFile = getTargetFile();

    // Existing file: overwrite directly
    if (targetFile.exists()) {
      return new FileOutputStream(targetFile);
    }

    // New file: create based on storage type
    MyDiskInfo diskInfo = DiskUtils.findDiskInfo(new JavaFileEntry(targetFile));
    if (diskInfo != null && (diskInfo.isUsb() || diskInfo.isSdCard())) {
      // SD card: try direct write first (pre-API 23), fallback to SAF
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        String diskRoot = StoragePermissionHelper.findDiskRoot(targetFile.getAbsolutePath());
        if (FileOps.isDirectoryWritable(diskRoot) && targetFile.createNewFile()) {
          return new FileOutputStream(targetFile);
        }
      }
      // SAF path
      Uri safUri = DocumentUriHelper.getOrCreateDocumentUri(targetFile, true);
      if (safUri != null) {
        return dialog.getContext().getApplicationContext()
            .getContentResolver().openOutputStream(safUri);
      }
    } else {
      // Internal storage: direct write
      if (targetFile.createNewFile()) {
        return new FileOutputStream(targetFile);
      }
    }

    return null;
  }

  /**
   * Returns true when dest contains the internal storage path, or when dest's disk root has a
   * persisted URI permission. It returns false for a null dest or when the internal path is
   * unknown. run() uses this result as its go/no-go check.
   */
  private boolean isOnRemovableStorage(String dest) {
    if (dest == null) return false;
    String internalStorage = DiskUtils.getInternalStoragePath();
    if (internalStorage != null) {
      // Internal storage paths are direct-writable
      if (dest.contains(internalStorage)) {
        return true;
      }
      // Non-internal paths: check persisted URI permission
      String uriStr = DocumentUriHelper.loadUriString(
          StoragePermissionHelper.findDiskRoot(dest));
      return DocumentUriHelper.hasPersistedUri(uriStr);
    }
    return false;
  }

  private String getTargetPath() {
    if (this.fileName == null || this.destDir == null) return null;
    if (this.destDir.startsWith("content://")) {
      return this.destDir;
    }
    return new File(this.destDir, this.fileName).getAbsolutePath();
  }

  @Override public void run() {
    // The total is sent first, so that later progress messages have a denominator. The handler
    // reads it back by parsing obj.toString().
    long total = FileOpener2.totalSize(sources);
    Message msg = Message.obtain();
    msg.obj = Long.valueOf(total); // ensure long type in Message obj
    msg.what = MSG_TOTAL;
    handler.sendMessage(msg);

    String destPath = getTargetPath();
    // This direct-write allowance can only hold before API 23.
    boolean sdHasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        && FileOps.isDirectoryWritable(StoragePermissionHelper.findDiskRoot(destPath));

    // need to check if storage root of the destination file has been give permission by user;
    // otherwise do nothing but showing an error message
    if (!isOnRemovableStorage(destPath) && !sdHasPermission){
      msg = Message.obtain();
      msg.what = MSG_FAILED;
      msg.arg1 = -100;
      handler.sendMessage(msg);
      return;
    }


    // The loop below handles both the files and the directories in this flattened list.
    List<FileEntry2> leaves = FileOpener2.flattenTree(sources);

    ZipOutputStream zos = null;
    InputStream is = null;
    try {
      zos = new ZipOutputStream(openOutputStream2());
      // Each read of up to 8 KiB posts one progress message. For example, a 20,000-byte file reads
      // 8192, 8192 and 3616 bytes, so it posts three messages.
      byte[] buffer = new byte[1024 * 8];
      for (FileEntry2 entry : leaves) {
        // Cancellation is checked before each entry and after each buffer. A break out of the
        // inner loop still closes that entry, then this check ends the outer loop.
        if (worker.isInterrupted()) break;
        if (entry.isFile()) {
          is = null;
          // A JavaFileEntry is read as a file. Any other entry's absolute path is parsed as a
          // content URI.
          if(entry instanceof JavaFileEntry) {
            is = new FileInputStream(entry.getFile());
          }else{
            is = MyApplication.getInstance().getContentResolver().openInputStream(Uri.parse(entry.getAbsolutePath()));
          }

          String targetName;
          if(entry instanceof JavaFileEntry)
          {
            // Entry name is the path after destDir, so it assumes the source lies under destDir.
            // Example: destDir "/a" and "/a/b/c.txt" give "b/c.txt".
            targetName = entry.getAbsolutePath().substring(destDir.length());
          }else{
            // For SAF URIs: strip the tree root path
            DocumentFile rootDoc = DocumentFile.fromTreeUri(MyApplication.getInstance(), Uri.parse(entry.getAbsolutePath()));
            String rootPath = rootDoc.getUri().getPath();
            String filePath = Uri.parse(entry.getAbsolutePath()).getPath();
            targetName = filePath.substring(rootPath.length());
          }

          // Zip entry names are relative: no leading "/".
          zos.putNextEntry(new ZipEntry(targetName.replaceFirst("^/+", "")));
          int count;
          while ((count = is.read(buffer)) != -1) {
            zos.write(buffer, 0, count);
            Message progressMsg = Message.obtain();
            progressMsg.arg1 = count;
            progressMsg.what = MSG_PROGRESS;
            handler.sendMessage(progressMsg);
            if (worker.isInterrupted()) break;
          }
          // Closes each file's stream once it has been copied. If an exception strikes mid-copy,
          // the finally block closes the last opened stream instead.
          is.close();
        } else {
          // it is a dir
          String targetName;
          if(entry instanceof JavaFileEntry)
          {
            targetName = entry.getAbsolutePath().substring(destDir.length());
          }else{
            // For SAF URIs: strip the tree root path
            DocumentFile rootDoc = DocumentFile.fromTreeUri(MyApplication.getInstance(), Uri.parse(entry.getAbsolutePath()));
            String rootPath = rootDoc.getUri().getPath();
            String dirPath = Uri.parse(entry.getAbsolutePath()).getPath();
            targetName = dirPath.substring(rootPath.length());
          }
          // A trailing "/" is what marks a zip entry as a directory.
          zos.putNextEntry(new ZipEntry(targetName.replaceFirst("^/+", "") + "/"));
        }
        zos.closeEntry();
      }
      // finish() writes the zip central directory. The quiet close in finally is then a second
      // close of the same stream.
      zos.finish();
      zos.close();
    } catch (Exception e) {
      e.printStackTrace();
      msg = Message.obtain();
      msg.what = MSG_FAILED;

      String ffilePath = destDir;
      // An exception message containing "No space left on device" maps to -101. A destination on a
      // removable disk with no persisted URI, or a SecurityException, maps to -100. Anything else
      // maps to -200 and is logged.
      String fdiskRoot = findDiskRoot(ffilePath);
      if (e.getMessage() != null && e.getMessage().contains("No space left on device")){
        msg.arg1 = -101;
        hadError = true;
      }else if (fdiskRoot != null && ffilePath.contains(fdiskRoot)
              && !DocumentUriHelper.hasPersistedUri(
              DocumentUriHelper.loadUriString(
                      StoragePermissionHelper.findDiskRoot(ffilePath)))) {
        msg.arg1 = -100;
      } else if (e instanceof SecurityException) {
        msg.arg1 = -100;
      } else {
        msg.arg1 = -200;  // 未知错误
        Analytics.logEvent("UnknownException","CompressOperator: " + e.getMessage());
      }

      handler.sendMessage(msg);
      // Returning here skips the done/cancelled message, but the finally block still closes both
      // streams.
      return;
    } finally {
      StreamUtils.closeQuietly(is);
      StreamUtils.closeQuietly(zos);
    }

    msg = Message.obtain();
    // isInterrupted() does not clear the flag, so a cancel during the copy still shows up here and
    // routes to cleanupPartial().
    msg.what = worker.isInterrupted() ? MSG_CANCELLED : MSG_DONE;
    handler.sendMessage(msg);
  }

  /**
   * Returns the path of the first removable disk that prefixes filePath. It returns null when no
   * disk matches or the disk list is null.
   */
  private String findDiskRoot(String filePath) {
    List<MyDiskInfo> diskInfos = DiskUtils.getAllDisks();
    if(diskInfos != null)
    {
      for(MyDiskInfo diskInfo: diskInfos)
      {
        if(!diskInfo.isRemovable())continue;
        if(filePath.startsWith(diskInfo.getPath()))
        {
          return diskInfo.getPath();
        }
      }
    }
    return null;
  }

  /**
   * Bound to the main looper, so view updates and listener calls run on the UI thread, in the
   * order the worker sent the messages.
   */
  private Handler handler = new Handler(Looper.getMainLooper()) {
    @Override public void handleMessage(Message msg) {
      if (msg.what == MSG_PROGRESS) {
        doneBytes += (long) msg.arg1;
        // For example, 3,500 of 10,000 bytes gives (int)35.0 = 35. With totalBytes at 0, the float
        // division gives NaN or Infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
        int percent = (int) ((doneBytes * 100f) / totalBytes);
        percentView.setText(String.format("%d", percent) + "%");
        progressBar.setProgress(percent);
        sizeView.setText(String.format("%s/%s", StorageFiles.formatSize(doneBytes),
            StorageFiles.formatSize(totalBytes)));
      } else if (msg.what == MSG_TOTAL) {
        totalBytes = Long.parseLong(msg.obj.toString());
        // With a max of 100, the progress value is the percentage itself.
        progressBar.setMax(100);
      } else if (msg.what == MSG_DONE) {
        ToastHelper.show(R.string.comp_suc);
        dialog.dismiss();
        if (listener != null) listener.onSuccess();
        Analytics.logEvent("CompressSuccess","Success");
      } else if (msg.what == MSG_FAILED) {
        // Only -100 closes the dialog and reaches listener.onError. For -101 and -200 the dialog
        // stays open showing the failure until the cancel button is clicked.
        if (msg.arg1 == -100) {
          dialog.dismiss();

          if(listener != null)
          {
            listener.onError(msg.arg1);
          }

        } else if (msg.arg1 == -101) {
          titleView.setText(R.string.task_failed);
          errorView.setVisibility(View.VISIBLE);
        } else {
          titleView.setText(R.string.task_failed);
        }
        Analytics.logEvent("CompressSuccess","Fail");
      } else if (msg.what == MSG_CANCELLED) {
        // A cancel that finished cleanly still leaves a partial archive, which is deleted here.
        cleanupPartial();
      }
    }
  };

  /**
   * onSuccess follows a finished archive, onError is called only with -100, and onDeleted follows
   * removal of a partial archive.
   */
  public interface CompressListener{
    void onSuccess();
    void onError(int code);
    void onDeleted();
  }
}
