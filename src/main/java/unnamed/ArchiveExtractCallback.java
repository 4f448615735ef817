/*
 * Receives extracted bytes from 7-Zip-JBinding and writes each archive entry under outputDir,
 * reporting total size, progress and the final result as Handler messages to the ExtractTask side.
 * The library calls setTotal, then getStream for each entry, whose ArchiveOutStream is handed the
 * bytes chunk by chunk, and setCompleted as bytes are processed. FileRecords in fileRecords carry
 * each file's write offset from one chunk to the next. Paths on the removable volume found in the
 * constructor are written through document URIs instead of File APIs, and each created top-level
 * entry is reported to ExtractTask.addCreatedFile.
 */
package unnamed;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.bean.MyDiskInfo;
import filemanger.manager.iostudio.manager.utils.DiskUtils;
import filemanger.manager.iostudio.manager.utils.DocumentUriHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;

import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZipException;

public class ArchiveExtractCallback implements IArchiveExtractCallback {

    /**
     * Path of the removable volume holding outputDir, or null when outputDir is on no removable
     * volume; with null, every write uses plain File APIs.
     */
    private final String rootPath;
    private Handler handler;
    private IInArchive archive;
    private String outputDir;
    /**
     * Keyed by the entry's archive path and holding only file entries, so a path present here has
     * already been created and truncated, and its next chunk is appended.
     */
    private HashMap<String, FileRecord> fileRecords;
    /**
     * Size from setTotal; setCompleted compares against it to decide when extraction has finished.
     */
    private long totalSize;
    /**
     * Set when a write first sees the thread interrupted, so the cancel message is posted only
     * once.
     */
    private boolean interrupted;

    static class FileRecord {
        File file;
        /**
         * Next write position in the file, equal to the number of bytes written to it so far.
         */
        long offset;
    }

    /**
     * Set after setCompleted posts the result, so it is posted at most once from there.
     */
    private boolean completed;
    private ExtractTask callback;

    /**
     * Returns the path of the first removable volume whose path is a prefix of the given path, or
     * null when there is none or the volume list is null.
     */
    private String findStorageRoot(String path) {
        List<MyDiskInfo> volumes = DiskUtils.getVolumeDisks();
        if (volumes != null) {
            for (MyDiskInfo disk : volumes) {
                if (!disk.isRemovable() || !path.startsWith(disk.getPath())) {
                    continue;
                }
                return disk.getPath();
            }
        }
        return null;
    }

    public ArchiveExtractCallback(Handler handler, IInArchive archive, String outputDir, ExtractTask callback) {
        this.handler = handler;
        this.archive = archive;
        this.outputDir = outputDir;
        fileRecords = new HashMap<>();
        rootPath = findStorageRoot(outputDir);
        this.callback = callback;
    }

    @Override
    public ISequentialOutStream getStream(int i, ExtractAskMode extractAskMode) {
        // A fresh stream per entry index; the index is used to look up the entry's path and folder
        // flag when bytes arrive.
        return new ArchiveOutStream(i, extractAskMode);
    }

    @Override
    public void prepareOperation(ExtractAskMode extractAskMode) {
    }

    @Override
    public void setOperationResult(ExtractOperationResult extractOperationResult) {

    }

    @Override
    public void setTotal(long l) {
        totalSize = l;
        sendTotal(totalSize);
    }

    private void sendTotal(long total) {
        Message msg = Message.obtain();
        msg.obj = Long.valueOf(total);
        msg.what = ExtractTask.MSG_TOTAL_SIZE;
        handler.sendMessage(msg);
    }

    private void sendProgress(long progress) {
        Message msg = Message.obtain();
        msg.obj = Long.valueOf(progress);
        msg.what = ExtractTask.MSG_PROGRESS;
        handler.sendMessage(msg);
    }

    @Override
    public void setCompleted(long l) {
        // Every progress value is forwarded, but the result is posted only when it equals the
        // total; e.g. with a total of 1000, a value of 1000 posts it, and completed keeps a
        // repeated 1000 from posting it again.
        sendProgress(l);
        if (totalSize == l && !completed) {
            sendResult();
            completed = true;
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    /** True once this callback has posted the success or cancel message itself. */
    public boolean isResultSent() {
        return completed || interrupted;
    }

    public void sendResult() {
        Message msg = Message.obtain();
        // Reports cancelled rather than success when the calling thread has been interrupted.
        msg.what = Thread.currentThread().isInterrupted() ? ExtractTask.MSG_CANCELLED : ExtractTask.MSG_SUCCESS;
        handler.sendMessage(msg);
    }

    private void markInterrupted() {
        if (interrupted) {
            return;
        }
        interrupted = true;
        sendResult();
    }

    class ArchiveOutStream implements ISequentialOutStream {
        int index;
        ExtractAskMode askMode;

        public ArchiveOutStream(int index, ExtractAskMode askMode) {
            this.index = index;
            this.askMode = askMode;
        }

        @Override
        public int write(byte[] bytes) throws SevenZipException {
            try {
                // Once the thread is interrupted, no more data is written: returning 0 reports
                // that no bytes were taken, and markInterrupted posts the cancel result once.
                if (Thread.currentThread().isInterrupted()) {
                    markInterrupted();
                    return 0;
                }
                writeData(bytes);
            } catch (Exception e) {
                e.printStackTrace();
                Analytics.logEvent("UnknownException", "MyArchiveExtractCallback: " + e.getMessage());
                // A failed write ends the extraction, which ExtractTask then reports as failed.
                throw new SevenZipException(e);
            }
            // The full length is reported as consumed even when writeData skipped the entry.
            return bytes.length;
        }

        // Files on removable storage are written through document URIs
        private boolean isUnderRoot(File file) {
            return rootPath != null && file.getAbsolutePath().startsWith(rootPath);
        }

        /**
         * Compares canonical paths, so '..' segments and symbolic links are resolved first; the
         * separator is appended to the base so that a sibling such as /out2 does not match /out.
         */
        private boolean isInsideOutputDir(File file) throws IOException {
            String base = new File(outputDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        }

        private void writeData(byte[] bytes) throws IOException {
            String name = (String) archive.getProperty(index, PropID.PATH);
            boolean isFolder = (Boolean) archive.getProperty(index, PropID.IS_FOLDER);

            // Entries whose path resolves outside outputDir are dropped without writing anything.
            if (!isInsideOutputDir(new File(outputDir + "/" + name))) {
                return;
            }

            // A later chunk of a file already started is appended at its recorded offset.
            if (fileRecords.containsKey(name)) {
                FileRecord record = fileRecords.get(name);
                File outputFile = new File(outputDir + "/" + name);
                if (isUnderRoot(outputFile)) {
                    Uri uri = DocumentUriHelper.resolveDocumentUri(outputFile);
                    writeToUri(record, uri, bytes);
                } else {
                    writeToFile(record, bytes);
                }
            } else {
                File outputFile = new File(outputDir + "/" + name);
                FileRecord record = new FileRecord();
                record.file = outputFile;
                // Folders are created only if missing, and are reported as created only when
                // creation succeeded.
                if (isFolder) {
                    if (!outputFile.exists()) {
                        if (isUnderRoot(outputFile)) {
                            Uri uri = DocumentUriHelper.getOrCreateDocumentUri(outputFile, false);
                            if (uri != null) {
                                callback.addCreatedFile(outputFile.getAbsolutePath());
                            }
                        } else {
                            if (outputFile.mkdirs()) {
                                callback.addCreatedFile(outputFile.getAbsolutePath());
                            }
                        }
                    }
                } else {
                    // Parent folders are created first so that the file itself can be created
                    // inside them.
                    File parentFolder = outputFile.getParentFile();
                    if (!parentFolder.exists()) {
                        if (isUnderRoot(parentFolder)) {
                            DocumentUriHelper.getOrCreateDocumentUri(parentFolder, false);
                        } else {
                            parentFolder.mkdirs();
                        }
                    }
                    if (isUnderRoot(outputFile)) {
                        Uri uri;
                        if (!outputFile.exists()) {
                            uri = DocumentUriHelper.getOrCreateDocumentUri(outputFile, true);
                        } else {
                            uri = DocumentUriHelper.resolveDocumentUri(outputFile);
                        }
                        writeToUri(record, uri, bytes);
                    } else {
                        if (!outputFile.exists()) {
                            outputFile.createNewFile();
                        } else {
                            // Opening and closing a FileOutputStream truncates an existing file to
                            // zero length; RandomAccessFile in rw mode would otherwise leave old
                            // bytes past the end of the new data.
                            new FileOutputStream(outputFile).close();
                        }
                        writeToFile(record, bytes);
                    }
                    // Storing the record sends this file's later chunks down the append branch.
                    fileRecords.put(name, record);
                }
                // Reduces the entry to its first path segment below outputDir and reports that;
                // e.g. outputDir /sdcard/out and entry a/b/c.txt give a/b/c.txt, then a, which is
                // reported as /sdcard/out/a. The substring requires the absolute path to begin
                // with outputDir.
                String relative = outputFile.getAbsolutePath().substring(outputDir.endsWith("/")
                        ? outputDir.length() : outputDir.length() + 1);
                if (relative.contains("/")) {
                    relative = relative.substring(0, relative.indexOf("/"));
                }
                callback.addCreatedFile(outputDir.endsWith("/") ? outputDir +
                        relative : outputDir + "/" + relative);
            }
        }

        private void writeToFile(FileRecord record, byte[] bytes) throws IOException {
            // The file is reopened for every chunk and closed in finally; seeking to the offset
            // places each chunk after the earlier ones, e.g. chunks of 4096 and 100 bytes land at
            // 0 and 4096, leaving an offset of 4196.
            RandomAccessFile accessFile = new RandomAccessFile(record.file, "rw");
            try {
                accessFile.seek(record.offset);
                accessFile.write(bytes);
                record.offset += bytes.length;
            } finally {
                accessFile.close();
            }
        }

        private void writeToUri(FileRecord record, Uri uri, byte[] bytes) throws IOException {
            // The first chunk truncates an existing file, as the plain-file path does.
            ParcelFileDescriptor pfd = MyApplication.getInstance().getContentResolver().openFileDescriptor(uri, record.offset == 0 ? "rwt" : "rw");
            try {
                // The channel is positioned at the recorded offset as in writeToFile, and both the
                // channel and the descriptor are closed after every chunk.
                FileChannel outputStream = new FileOutputStream(pfd.getFileDescriptor()).getChannel();
                try {
                    outputStream.position(record.offset);
                    outputStream.write(ByteBuffer.wrap(bytes));
                    record.offset += bytes.length;
                } finally {
                    outputStream.close();
                }
            } finally {
                pfd.close();
            }
        }
    }
}
