/*
 * Unpacks a zip, jar, 7z or rar archive into a target directory on a worker thread, while a dialog
 * shows progress and offers a cancel button. run() picks an extractor by file extension. For zip
 * and jar it tries zip4j first, then a commons-compress pass that votes a charset per entry name,
 * then the SevenZip binding. Extractors post negative Message codes to uiHandler on the main
 * looper, which redraws the views and, on a final code, dismisses the dialog and calls the
 * callback. Every path written is kept in createdFiles, which is media-scanned on success and
 * deleted on cancel or abort. Use start() rather than run(), since the extractors read the worker
 * field and its interrupt flag is the cancel signal.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blankj.utilcode.util.FileUtils;
import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.bean.MyDiskInfo;
import filemanger.manager.iostudio.manager.utils.DiskUtils;
import filemanger.manager.iostudio.manager.utils.DocumentUriHelper;
import filemanger.manager.iostudio.manager.utils.FileOps;
import filemanger.manager.iostudio.manager.utils.MediaScanUtils;
import filemanger.manager.iostudio.manager.utils.PropertyDialogs;
import filemanger.manager.iostudio.manager.utils.StorageFiles;
import filemanger.manager.iostudio.manager.utils.StreamUtils;
import filemanger.manager.iostudio.manager.view.StoragePermissionHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import android.icu.text.CharsetDetector;
import android.icu.text.CharsetMatch;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.LocalFileHeader;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Serves both as the click listener of the dialog's cancel view and as the Runnable run by the
 * worker thread.
 */
public class ExtractTask implements View.OnClickListener, Runnable {

    /**
     * Its methods are called on the main thread from uiHandler. onSuccess receives targetDir after
     * any segment trimming done by an extractor, and onAbort follows MSG_CLEANUP.
     */
    public interface ExtractCallback {
        void onSuccess(String targetDir);
        void onFailure();
        void onCancel();
        void onAbort();
    }

    /**
     * The codes are distinct negative values matched against msg.what. MSG_PROGRESS carries an
     * absolute byte count in obj, and MSG_PROGRESS_DELTA carries an increment in arg1.
     */
    public static int MSG_PROGRESS_DELTA = -1;
    public static int MSG_TOTAL_SIZE = -2;
    public static int MSG_SUCCESS = -3;
    public static int MSG_FAILED = -4;
    public static int MSG_CANCELLED = -5;
    public static int MSG_PROGRESS = -6;
    public static int MSG_CLEANUP = -7;
    public static int MSG_NO_SPACE = -8;
    private Dialog dialog;
    private FileEntry2 archiveItem;
    private String targetDir;
    private TextView titleView;
    private TextView nameView;
    private TextView sizeView;
    private TextView percentView;
    private ProgressBar progressBar;
    private View errorHintView;
    private ExtractCallback callback;
    /**
     * Time of the last redraw in milliseconds. It starts at 0, so the first progress message
     * always redraws.
     */
    private long lastUpdateTime;
    /**
     * Set only by start(). Thread.isInterrupted() does not clear the flag, so every later check
     * after a cancel still sees it.
     */
    private Thread worker;
    /**
     * Holds absolute paths or content: URIs: directories this run made, plus the first segment
     * under targetDir of each extracted item. Adding and clearing lock on this.
     */
    private Set<String> createdFiles;
    /**
     * totalBytes and doneBytes are read and written only inside handleMessage, so they stay on the
     * main thread.
     */
    private long totalBytes;
    private long doneBytes;
    /**
     * Runs on the main thread. Progress is clamped to totalBytes and redrawn at most every 500 ms.
     * totalBytes is 0 until MSG_TOTAL_SIZE arrives. ProgressBar max is 100 and progress is the
     * percentage.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PROGRESS) {
                // The value is parsed from obj's string form, so any boxed number works. It
                // replaces doneBytes instead of adding to it.
                doneBytes = Long.parseLong(msg.obj.toString());
                if (doneBytes > totalBytes) {
                    doneBytes = totalBytes;
                }
                // doneBytes has already been updated when a redraw is skipped, so no progress is
                // lost. Only the display lags until a message arrives 500 ms or more after the
                // last redraw. Example: totalBytes 2000 and doneBytes 500 show 25%.
                if (System.currentTimeMillis() - lastUpdateTime < 500) {
                    return;
                }
                lastUpdateTime = System.currentTimeMillis();
                percentView.setText(String.format("%d", (int)(doneBytes*100f/totalBytes))+"%");
                progressBar.setProgress((int)(doneBytes*100f/totalBytes));
                sizeView.setText(String.format("%s/%s",
                        StorageFiles.formatSize(doneBytes), StorageFiles.formatSize(totalBytes)));
            }else if (msg.what == MSG_PROGRESS_DELTA) {
                // arg1 is the byte count of one read in copyStream, at most 4096.
                doneBytes += msg.arg1;
                if (doneBytes > totalBytes) {
                    doneBytes = totalBytes;
                }
                if (System.currentTimeMillis() - lastUpdateTime < 500) {
                    return;
                }
                lastUpdateTime = System.currentTimeMillis();
                percentView.setText(String.format("%d", (int)(doneBytes*100f/totalBytes))+"%");
                progressBar.setProgress((int)(doneBytes*100f/totalBytes));
                sizeView.setText(String.format("%s/%s",
                        StorageFiles.formatSize(doneBytes), StorageFiles.formatSize(totalBytes)));
            } else if (msg.what == MSG_TOTAL_SIZE) {
                // Each MSG_TOTAL_SIZE replaces the total; it is not added to the earlier one.
                totalBytes = Long.parseLong(msg.obj.toString());
                progressBar.setMax(100);
            } else if (msg.what == MSG_SUCCESS) {
                ToastHelper.show(R.string.extract_suc);
                // A copy of the set is scanned, so later clears on the worker do not change the
                // list passed here.
                MediaScanUtils.scanFiles(new ArrayList<String>(createdFiles));
                dismissDialog();
                if (callback != null) {
                    callback.onSuccess(targetDir);
                }
                Analytics.logEvent("ExtractSuccess", "Success");
            } else if (msg.what == MSG_FAILED) {
                ToastHelper.show(R.string.extract_fail);
                dismissDialog();
                if (callback != null) {
                    callback.onFailure();
                }
                Analytics.logEvent("ExtractSuccess", "Fail");
                // Logs the extension of the archive path as the failed format.
                Analytics.logEvent("ExtractFailFormat", FileUtils.getFileExtension(archiveItem.getAbsolutePath()));
            } else if (msg.what == MSG_CANCELLED) {
                ToastHelper.show(R.string.extract_cancel);
                dismissDialog();
                if (callback != null) {
                    callback.onCancel();
                }
            } else if (msg.what == MSG_CLEANUP) {
                dismissDialog();
                if (callback != null) {
                    callback.onAbort();
                }
            } else if (msg.what == MSG_NO_SPACE) {
                titleView.setText(R.string.task_failed);
                errorHintView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The dialog must hold every looked-up view. A missing cancel view throws on
     * setOnClickListener, and a missing name or title view throws on setText.
     */
    public ExtractTask(Dialog dialog, FileEntry2 archiveItem, String targetDir, ExtractCallback callback) {
        this.dialog = dialog;
        this.archiveItem = archiveItem;
        this.targetDir = targetDir;
        this.callback = callback;
        this.createdFiles = new HashSet<>();
        this.titleView = dialog.findViewById(androidx.media.R.id.title);
        this.nameView = dialog.findViewById(R.id.name);
        this.sizeView = dialog.findViewById(R.id.size_info);
        this.percentView = dialog.findViewById(R.id.percent);
        this.progressBar = dialog.findViewById(R.id.progress);
        this.errorHintView = dialog.findViewById(R.id.error_hint);
        View cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);

        this.nameView.setText(archiveItem.getName());
        this.titleView.setText(R.string.extract);
    }

    /**
     * Public and locked on this, like clearCreatedFiles, so code outside this class that is given
     * this task can also record paths.
     */
    public void addCreatedFile(String path) {
        synchronized (this) {
            createdFiles.add(path);
        }
    }

    private void clearCreatedFiles() {
        synchronized (this) {
            createdFiles.clear();
        }
    }

    /**
     * This is a plain string-prefix test. For example, the prefix /t/docs also matches /t/docs2/a.
     * The set is copied before iterating.
     */
    private boolean hasCreatedFileUnder(String prefix) {
        List<String> files = new ArrayList<>(createdFiles);
        for (String p : files) {
            if (p.startsWith(prefix))
                return true;
        }
        return false;
    }

    /**
     * Each path is tried once and only its result is logged; a failed delete does not stop the
     * loop. content: entries are deleted only when they are document URIs. A file path falls back
     * to DocumentUriHelper when FileUtils.delete fails.
     */
    private void deleteCreatedFiles() {
        List<String> files = new ArrayList<>(createdFiles);
        for (String p : files) {
            if (p.startsWith("content:")) {
                Uri uri = Uri.parse(p);
                if (DocumentsContract.isDocumentUri(MyApplication.getInstance(), uri)) {
                    boolean deleted = DocumentUriHelper.deleteDocumentUri(uri);
                    Log.i("ExtractTask", "deleteCreatedFiles: " + deleted + "   path: " + Uri.decode(p));
                }
            } else {
                File f = new File(p);
                boolean deleted = FileUtils.delete(p);
                if (!deleted) {
                    deleted = DocumentUriHelper.deleteFile(f);
                }
                Log.i("ExtractTask", "deleteCreatedFiles: " + deleted + "   path: " + p);
            }
        }
    }

    /**
     * Each call starts a new thread and overwrites worker, so only the latest thread can be
     * cancelled.
     */
    public void start() {
        worker = new Thread(this);
        worker.start();
    }

    /**
     * The dialog closes at once. The worker notices the flag later, and finishExtraction deletes
     * the outputs and posts MSG_CANCELLED, whose handler calls dismissDialog again and then
     * onCancel.
     */
    @Override
    public void onClick(View v) {
        if (worker != null) {
            worker.interrupt();
        }
        dismissDialog();
    }

    /**
     * The dialog is left alone when no activity is found for its context or that activity is
     * finishing or destroyed.
     */
    private void dismissDialog() {
        if (dialog != null) {
            Activity activity = PropertyDialogs.getActivity(dialog.getContext());
            if (activity != null
                    && !activity.isFinishing()
                    && !activity.isDestroyed()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Maps an entry name to an output file. It first applies earlier directory renames from
     * renameMap. It returns null when the result escapes targetDir. It gives a numbered name to
     * anything that already exists, except a directory that already holds a path recorded in this
     * run. Example: an existing /t/docs becomes /t/docs(1), and docs/ maps to docs(1)/, so a later
     * docs/a.txt lands in docs(1)/a.txt.
     */
    private File resolveTargetFile(String targetDir, String entryName, boolean isDir, Map<String, String> renameMap) {
        for (Iterator<Map.Entry<String, String>> it = renameMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> e = it.next();
            // Applies directory renames made for earlier entries. Only the leading occurrence of
            // the key is replaced.
            if (entryName.startsWith(e.getKey())) {
                entryName = e.getValue() + entryName.substring(e.getKey().length());
            }
        }
        File out = new File(targetDir, entryName);
        // A null return makes every caller skip the entry, so names such as ../x never produce a
        // file.
        if (!isWithinDir(new File(targetDir, ""), out)) {
            return null;
        }
        if (out.exists()) {
            // An existing directory that already holds files from this run is reused, so later
            // entries merge into it instead of making a new numbered copy.
            if (isDir && hasCreatedFileUnder(out.getAbsolutePath())) {

            } else {
                // Leading dots are removed before the extension is taken, so for .config the
                // extension is looked up in config.
                String ext = StorageFiles.getExtension(stripLeadingDots(out.getName()));
                int i = 0;
                // The counter starts at 1 and rises until a free name is found, and any earlier
                // (n) suffix is stripped first. Example: a.txt exists, so a(1).txt is tried; if
                // that exists too, a(1) is stripped to a, giving a(2).txt.
                do {
                    i += 1;
                    String name;
                    if (TextUtils.isEmpty(ext)) {
                        name = stripTrailingParenthesis(FileUtils.getFileName(out.getAbsolutePath()))
                                + "(" + i + ")";
                    } else {
                        name = stripTrailingParenthesis(FileUtils.getFileNameNoExtension(out.getAbsolutePath()))
                                + "(" + i + ")" + "." + ext;
                    }
                    out = new File(FileUtils.getDirName(out.getAbsolutePath()) + name);
                } while (out.exists());

                if (isDir) {
                    // The key is the entry name after earlier renames. The value keeps the parent
                    // path of the entry and ends with the new last segment.
                    String trimmed = entryName.endsWith("/") ? entryName.substring(0, entryName.length() - 1) : entryName;
                    // Example: the entry a/b/ whose output was renamed to b(1) stores the key a/b/
                    // with the value a/b(1)/.
                    renameMap.put(entryName, trimmed.substring(0, trimmed.lastIndexOf('/') + 1) + out.getName() + "/");
                }
            }
        }
        return out;
    }

    /**
     * Canonical paths resolve .. and symbolic links before the test. The separator-suffixed prefix
     * keeps /t2/x from counting as inside /t. Any IOException counts as outside.
     */
    private static boolean isWithinDir(File baseDir, File file) {
        try {
            String base = baseDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * At least one character is kept, so ... becomes . and .a becomes a. null is returned
     * unchanged.
     */
    private String stripLeadingDots(String str) {
        if (str == null)
            return null;
        if (!str.startsWith("."))
            return str;
        while (str.startsWith(".")
                && str.length() >= 2) {
            str = str.substring(1);
        }
        return str;
    }

    /**
     * Cuts at the last ( only when a ) comes after it. a(1) becomes a, and a(1)b also becomes a
     * because text after the ) is dropped. a)( is returned unchanged.
     */
    private String stripTrailingParenthesis(String str) {
        if (!str.contains("(") || !str.contains(")"))
            return str;

        int pos = str.lastIndexOf("(");
        if (pos < str.lastIndexOf(")") && pos >= 0) {
            return str.substring(0, pos);
        } else {
            return str;
        }
    }

    /**
     * Any extension other than zip, jar, 7z or rar returns without posting a message.
     */
    @Override
    public void run() {
        String extension = StorageFiles.getExtension(archiveItem.getAbsolutePath());
        if ("zip".equalsIgnoreCase(extension)
                || "jar".equalsIgnoreCase(extension)) {
            try {
                // An IOException from zip4j moves to the commons-compress retry, and any exception
                // from that moves to the SevenZip binding, which reports the final outcome.
                extractZip();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    extractZipWithDetectedCharset();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    extractWithSevenZip();
                }
            }
        } else if ("7z".equalsIgnoreCase(extension)) {
            extract7z();
        } else if ("rar".equalsIgnoreCase(extension)) {
            extractWithSevenZip();
        }
    }

    /**
     * Decodes entry names in the charset from detectCharset. Local files are read through zip4j's
     * random-access ZipFile, with sizes summed up front. content: URIs are read in order through
     * zip4j's ZipInputStream. Both paths finish through finishExtraction unless a write error
     * returns early.
     */
    private void extractZip() throws IOException {
        Charset charset = detectCharset();
        if (worker.isInterrupted()) {
            finishExtraction();
            return;
        }
        Map<String, String> renameMap = new HashMap<>();
        // target is the root of the removable volume that holds targetDir, or null. Writes under
        // it go through document URIs in openTargetStream.
        String target = findStorageRoot(targetDir);
        String interStorage = DiskUtils.getInternalStoragePath();
        // When targetDir does not start with the internal storage path, spaces around each segment
        // are trimmed. Example: /storage/x /y/ splits to "", storage, "x ", y and joins to
        // /storage/x/y. The leading empty segment keeps the root slash, and split drops the
        // trailing one.
        boolean isInterStorage = interStorage != null && !targetDir.startsWith(interStorage);
        if (isInterStorage) {
            String[] parts = targetDir.split("/");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = parts[i].trim();
            }
            targetDir = TextUtils.join("/", parts);
        }
        if (!archiveItem.getAbsolutePath().startsWith("content:")) {
            File archiveFile = archiveItem.getFile();
            if (archiveFile == null) {
                // sendError(null) always posts MSG_FAILED.
                sendError(null);
                return;
            }
            net.lingala.zip4j.ZipFile r = new net.lingala.zip4j.ZipFile(archiveFile);
            r.setCharset(charset);
            List<FileHeader> headers = r.getFileHeaders();
            // The sizes are summed and sent before any write, so the handler has a denominator
            // before the first progress delta.
            long total = 0;
            for (FileHeader e : headers) {
                total += e.getUncompressedSize();
            }
            sendTotalSize(total);
            for (FileHeader entry : headers) {
                // Breaking out lets finishExtraction turn the interrupt into a cancel with
                // cleanup.
                if (worker.isInterrupted()) {
                    break;
                }
                String entryKey = entry.getFileName();
                // names without the UTF-8 flag were read as CP437; re-decode them as UTF-8
                if (!entry.isFileNameUTF8Encoded()
                        && charset.equals(StandardCharsets.UTF_8)) {
                    entryKey = new String(entry.getFileName().getBytes("Cp437"), StandardCharsets.UTF_8);
                }
                File outFile = resolveTargetFile(targetDir, entryKey, entry.isDirectory(), renameMap);
                if (outFile == null) {
                    continue;
                }
                if (entry.isDirectory()) {
                    // Only directories this call actually made are recorded, so cleanup never
                    // removes a directory that was already there.
                    if (outFile.mkdirs()) {
                        addCreatedFile(outFile.getAbsolutePath());
                    }
                } else {
                    try {
                        File parent = outFile.getParentFile();
                        // Parents are made here for files whose directory entries are missing or
                        // come later in the archive.
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs();
                        }
                        // A null stream is turned into an IOException so it takes the same error
                        // routing as a failed write.
                        OutputStream os = openTargetStream(outFile, target);
                        if (os == null) {
                            throw new IOException();
                        }
                        try (OutputStream o = os; InputStream is = r.getInputStream(entry)) {
                            copyStream(o, is);
                        }
                    } catch (IOException|SecurityException e) {
                        e.printStackTrace();
                        if (target != null &&
                                outFile.getAbsolutePath().startsWith(target)
                                && !DocumentUriHelper.hasPersistedUri(DocumentUriHelper.loadUriString(StoragePermissionHelper.findDiskRoot(outFile.getAbsolutePath())))) {
                            abortAndCleanup();
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && e instanceof SecurityException) {
                            abortAndCleanup();
                        } else {
                            sendError(e);
                        }
                        return;
                    }
                }
                String absolutePath = outFile.getAbsolutePath();
                // Compares the path length with targetDir's length plus a separator. The substring
                // assumes outFile lies under targetDir plus a separator.
                if (absolutePath.length() >= targetDir.length() + 1) {
                    // Example: with targetDir /t and outFile /t/a/b/c.txt, the relative path is
                    // a/b/c.txt and /t/a is recorded, so cleanup removes the whole top-level item.
                    // The set stores each path once.
                    String newRelativePath = absolutePath.substring(targetDir.length() + 1);
                    if (newRelativePath.contains("/")) {
                        newRelativePath = newRelativePath.substring(0, newRelativePath.indexOf("/"));
                    }
                    addCreatedFile((targetDir.endsWith("/") ? targetDir : targetDir + "/") + newRelativePath);
                } else {
                    addCreatedFile(outFile.getAbsolutePath());
                }
            }
        } else {
            InputStream stream = MyApplication.getInstance().getContentResolver().openInputStream(Uri.parse(archiveItem.getAbsolutePath()));
            if (stream == null) {
                finishExtraction();
                return;
            }
            // The stream moves forward through entries; reading from it returns only the current
            // entry's data until getNextEntry is called again.
            ZipInputStream ino = new ZipInputStream(stream, charset);
            LocalFileHeader ze = null;
            try (ZipInputStream archiveInputStream = ino) {
                // The loop stops on an interrupt or when getNextEntry returns null at the end of
                // the archive.
                while (!worker.isInterrupted()) {
                    ze = archiveInputStream.getNextEntry();
                    if (ze == null)
                        break;
                    String entryKey = ze.getFileName();
                    if (!ze.isFileNameUTF8Encoded()
                            && charset.equals(StandardCharsets.UTF_8)) {
                        entryKey = new String(ze.getFileName().getBytes("Cp437"), StandardCharsets.UTF_8);
                    }
                    File outFile = resolveTargetFile(targetDir, entryKey, ze.isDirectory(), renameMap);
                    if (outFile == null) {
                        continue;
                    }
                    if (ze.isDirectory()) {
                        if (outFile.mkdirs()) {
                            addCreatedFile(outFile.getAbsolutePath());
                        }
                    } else {
                        try {
                            File parent = outFile.getParentFile();
                            if (!parent.exists()) {
                                parent.mkdirs();
                            }

                            OutputStream os = openTargetStream(outFile, target);
                            if (os == null) {
                                throw new IOException();
                            }
                            try (OutputStream o = os) {
                                // The archive stream itself is the source, and copyStream reads it
                                // until the current entry ends. It is left open so the next entry
                                // can be read.
                                copyStream(o, archiveInputStream);
                            }
                        } catch (IOException|SecurityException e) {
                            e.printStackTrace();
                            if (target != null &&
                                    outFile.getAbsolutePath().startsWith(target)
                                    && !DocumentUriHelper.hasPersistedUri(DocumentUriHelper.loadUriString(StoragePermissionHelper.findDiskRoot(outFile.getAbsolutePath())))) {
                                abortAndCleanup();
                            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && e instanceof SecurityException) {
                                abortAndCleanup();
                            } else {
                                sendError(e);
                            }
                            return;
                        }
                    }
                    String absolutePath = outFile.getAbsolutePath();
                    if (absolutePath.length() >= targetDir.length() + 1) {
                        String newRelativePath = absolutePath.substring(targetDir.length() + 1);
                        if (newRelativePath.contains("/")) {
                            newRelativePath = newRelativePath.substring(0, newRelativePath.indexOf("/"));
                        }
                        addCreatedFile((targetDir.endsWith("/") ? targetDir + newRelativePath : targetDir + "/" + newRelativePath));
                    } else {
                        addCreatedFile(outFile.getAbsolutePath());
                    }
                }
            }
        }
        finishExtraction();
    }

    /**
     * Returns UTF-8 as soon as any entry was made on a Unix platform. Otherwise it joins the raw
     * name bytes of every entry and lets the ICU CharsetDetector pick, taking the
     * highest-confidence match. Any exception or NoSuchMethodError, or a null content stream, also
     * gives UTF-8.
     */
    private Charset detectCharset() {
        try {
            if (archiveItem instanceof JavaFileEntry) {
                ZipFile file = new ZipFile(archiveItem.getFile());
                Enumeration<ZipArchiveEntry> entries = file.getEntries();
                // This is the total length of the raw names, so the array filled in the second
                // pass is exactly full.
                int total = 0;
                while(entries.hasMoreElements()) {
                    ZipArchiveEntry entry = entries.nextElement();
                    if (entry.getPlatform() == ZipArchiveEntry.PLATFORM_UNIX) {
                        ZipFile.closeQuietly(file);
                        return StandardCharsets.UTF_8;
                    }
                    total += entry.getRawName().length;
                }
                entries = file.getEntries();
                byte[] rawNames = new byte[total];
                int pos = 0;
                while(entries.hasMoreElements()) {
                    ZipArchiveEntry entry = entries.nextElement();
                    System.arraycopy(entry.getRawName(), 0, rawNames, pos, entry.getRawName().length);
                    pos += entry.getRawName().length;
                }
                ZipFile.closeQuietly(file);

                // Any failure here, from the detector or from Charset.forName, is caught below and
                // ends in UTF-8.
                CharsetMatch detectedCharset = new CharsetDetector().setText(rawNames).detectAll()[0];
                return Charset.forName(detectedCharset.getName());
            } else {
                InputStream stream = MyApplication.getInstance().getContentResolver().openInputStream(Uri.parse(archiveItem.getAbsolutePath()));
                if (stream != null) {
                    // ISO-8859-1 maps every byte to a character, so reading names cannot fail.
                    // Only the raw name bytes are used.
                    ZipArchiveInputStream ino = new ZipArchiveInputStream(new BufferedInputStream(stream), "ISO-8859-1");
                    ZipArchiveEntry ze = null;
                    int total = 0;

                    while (!worker.isInterrupted()
                            && (ze = ino.getNextZipEntry()) != null) {
                        if (ze.getPlatform() == ZipArchiveEntry.PLATFORM_UNIX) {
                            StreamUtils.closeQuietly(ino);
                            return StandardCharsets.UTF_8;
                        }
                        total += ze.getRawName().length;
                    }
                    StreamUtils.closeQuietly(ino);

                    byte[] rawNames = new byte[total];
                    int pos = 0;
                    // Reopens the source, since the previous pass consumed and closed the stream.
                    stream = MyApplication.getInstance().getContentResolver().openInputStream(Uri.parse(archiveItem.getAbsolutePath()));
                    ino = new ZipArchiveInputStream(new BufferedInputStream(stream), "ISO-8859-1");
                    ze = null;
                    while (!worker.isInterrupted()
                            && (ze = ino.getNextZipEntry()) != null) {
                        System.arraycopy(ze.getRawName(), 0, rawNames, pos, ze.getRawName().length);
                        pos += ze.getRawName().length;
                    }
                    StreamUtils.closeQuietly(ino);
                    CharsetMatch detectedCharset = new CharsetDetector().setText(rawNames).detectAll()[0];
                    return Charset.forName(detectedCharset.getName());
                }
            }
        }  catch (Exception|NoSuchMethodError e) {
            e.printStackTrace();
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * Works only on API 23 and above, and only for a JavaFileEntry opened through
     * RandomAccessFile; otherwise it posts MSG_FAILED. ArchiveExtractCallback receives uiHandler,
     * targetDir and this task, and it can post the result itself.
     */
    private void extractWithSevenZip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            sendError(null);
            return;
        }
        net.sf.sevenzipjbinding.impl.RandomAccessFileInStream randomFile;
        if (archiveItem instanceof JavaFileEntry) {
            try {
                randomFile = new RandomAccessFileInStream(new RandomAccessFile(archiveItem.getFile(), "r"));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                sendError(e);
                return;
            }
        } else {
            sendError(null);
            return;
        }

        String target = findStorageRoot(targetDir);
        // On a removable volume the path segments are trimmed. Without a persisted document URI
        // for that disk, the task aborts before the archive is opened.
        boolean isSdCard = target != null && targetDir.startsWith(target);
        if (isSdCard)
        {
            String[] parts = targetDir.split("/");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = parts[i].trim();
            }
            targetDir = TextUtils.join("/", parts);
        }

        if (isSdCard &&
                !DocumentUriHelper.hasPersistedUri(DocumentUriHelper.loadUriString(StoragePermissionHelper.findDiskRoot(targetDir)))) {
            StreamUtils.closeQuietly(randomFile);
            abortAndCleanup();
            return;
        }
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                try {
                    DocumentUriHelper.resolveDocumentUri(archiveItem.getFile());
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e instanceof SecurityException) {
                        abortAndCleanup();
                        return;
                    }
                }
            }

            IInArchive inArchive = null;
            ArchiveExtractCallback archiveExtractCallback = null;
            try {
                // A null format asks the binding to detect the archive type from the stream.
                inArchive = SevenZip.openInArchive(null, randomFile,
                        new ArchiveOpenLogger());
                archiveExtractCallback = new ArchiveExtractCallback(uiHandler,
                        inArchive, targetDir, this);
                // Null indices select every item, and false asks for real extraction instead of
                // test mode.
                inArchive.extract(null, false, archiveExtractCallback);

                // The callback sends the result itself once all bytes are written or on cancel,
                // so it is sent here only when the callback has not.
                if (!archiveExtractCallback.isResultSent()) {
                    finishExtraction();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!worker.isInterrupted()) {
                    sendError(e);
                } else if (archiveExtractCallback != null && archiveExtractCallback.isResultSent()) {
                    deleteCreatedFiles();
                    clearCreatedFiles();
                } else {
                    finishExtraction();
                }
            } finally {
                // The archive is closed here, and the outer finally closes the file stream after
                // it.
                StreamUtils.closeQuietly(inArchive);
            }
        } finally {
            StreamUtils.closeQuietly(randomFile);
        }
    }

    /**
     * Reads the stream twice. The first pass gives each raw entry name its own charset vote and
     * sums the entry sizes. The second pass decodes names in the charset with the most votes and
     * writes the entries. Example: two names voting one charset and one voting another make the
     * first charset win.
     */
    private void extractZipWithDetectedCharset() throws IOException {
        InputStream stream;
        if (archiveItem instanceof JavaFileEntry) {
            stream = new FileInputStream(archiveItem.getFile());
        } else {
            stream = MyApplication.getInstance().getContentResolver().openInputStream(Uri.parse(archiveItem.getAbsolutePath()));
        }
        ZipArchiveInputStream ino = new ZipArchiveInputStream(new BufferedInputStream(stream), "ISO-8859-1");
        Map<String, Integer> charsetUnworryPrediction = new HashMap<>();
        ZipArchiveEntry ze = null;
        long total = 0;

        try {
            while (!worker.isInterrupted()
                    && (ze = ino.getNextZipEntry()) != null) {
                // A streamed entry can report a size of -1 when the size is unknown, so total can
                // end up at zero or below.
                total += ze.getSize();
                byte[] bytes = ze.getRawName();
                CharsetMatch detectedCharset = new CharsetDetector().setText(bytes).detectAll()[0];
                Integer i = charsetUnworryPrediction.get(detectedCharset.getName());
                if (i == null) {
                    i = 0;
                }
                i += 1;
                charsetUnworryPrediction.put(detectedCharset.getName(), i);
            }
        } finally {
            StreamUtils.closeQuietly(ino);
        }

        if (worker.isInterrupted()) {
            finishExtraction();
            return;
        }
        // The reader above already failed, so no entries here means no zip data: SevenZip is tried
        // next and reports the failure.
        if (charsetUnworryPrediction.isEmpty()) {
            throw new IOException("no zip entries");
        }
        // Example: three entries of unknown size sum to -3, so the archive's own length is used as
        // the total.
        if (total <= 0) {
            total = archiveItem.getLength();
        }
        final long length = total;
        sendTotalSize(length);

        // Only a strictly larger count replaces the leader, so a tie goes to whichever charset the
        // HashMap iterates first.
        Pair<String, Integer> maxCharset = null;
        for (Map.Entry<String, Integer> e : charsetUnworryPrediction.entrySet()) {
            if (maxCharset == null ||
                    e.getValue() > maxCharset.second) {
                maxCharset = Pair.create(e.getKey(), e.getValue());
            }
        }

        if (archiveItem instanceof JavaFileEntry) {
            stream = new FileInputStream(archiveItem.getFile());
        } else {
            stream = MyApplication.getInstance().getContentResolver().openInputStream(Uri.parse(archiveItem.getAbsolutePath()));
        }
        if (maxCharset != null) {
            ino = new ZipArchiveInputStream(new BufferedInputStream(stream), maxCharset.first);
        } else {
            ino = new ZipArchiveInputStream(new BufferedInputStream(stream));
        }

        Map<String, String> renameMap = new HashMap<>();
        String target = findStorageRoot(targetDir);
        String interStorage = DiskUtils.getInternalStoragePath();
        boolean isInterStorage = interStorage != null && !targetDir.startsWith(interStorage);
        if (isInterStorage)
        {
            String[] parts = targetDir.split("/");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = parts[i].trim();
            }
            targetDir = TextUtils.join("/", parts);
        }
        while (!worker.isInterrupted()
                && (ze = ino.getNextZipEntry()) != null) {
            String zipKey = ze.getName();
            File out = resolveTargetFile(targetDir, zipKey, ze.isDirectory(), renameMap);
            if (out == null) {
                continue;
            }

            if (ze.isDirectory()) {
                if (out.mkdirs()) {
                    addCreatedFile(out.getAbsolutePath());
                }
            } else {
                try {
                    File parent = out.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    OutputStream os = openTargetStream(out, target);
                    if (os == null) {
                        throw new IOException();
                    }
                    try (OutputStream o = os) {
                        copyStream(o, ino);
                    }
                } catch (IOException|SecurityException e) {
                    e.printStackTrace();
                    // The archive stream is closed before the error is routed, because the method
                    // returns right after.
                    StreamUtils.closeQuietly(ino);
                    if (target != null &&
                            out.getAbsolutePath().startsWith(target)
                            && !DocumentUriHelper.hasPersistedUri(DocumentUriHelper.loadUriString(StoragePermissionHelper.findDiskRoot(out.getAbsolutePath())))) {
                        abortAndCleanup();
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && e instanceof SecurityException) {
                        abortAndCleanup();
                    } else {
                        sendError(e);
                    }
                    return;
                }
            }
            String absolutePath = out.getAbsolutePath();
            if (absolutePath.length() >= targetDir.length() + 1) {
                String newRelativePath = absolutePath.substring(targetDir.length() + 1);
                if (newRelativePath.contains("/")) {
                    newRelativePath = newRelativePath.substring(0, newRelativePath.indexOf("/"));
                }
                addCreatedFile((targetDir.endsWith("/") ? targetDir + newRelativePath : targetDir + "/" + newRelativePath));
            } else {
                addCreatedFile(out.getAbsolutePath());
            }
        }
        StreamUtils.closeQuietly(ino);
        finishExtraction();
    }

    /**
     * Returns the first removable volume whose path is a string prefix of hintPath. It returns
     * null when there is none or the volume list is null.
     */
    private String findStorageRoot(String hintPath) {
        List<MyDiskInfo> volumeDisks = DiskUtils.getVolumeDisks();
        if (volumeDisks != null) {
            for (MyDiskInfo diskInfo : volumeDisks) {
                if (!diskInfo.isRemovable())
                    continue;
                String pathMayMount = diskInfo.getPath();
                if (hintPath.startsWith(pathMayMount)) {
                    return pathMayMount;
                }
            }
        }
        return null;
    }

    /**
     * Works from the worker thread. The outputs are deleted before MSG_CLEANUP is posted, so
     * onAbort runs after cleanup.
     */
    private void abortAndCleanup() {
        deleteCreatedFiles();
        clearCreatedFiles();
        Message msg = Message.obtain();
        msg.what = MSG_CLEANUP;
        uiHandler.sendMessage(msg);
    }

    /**
     * An existing file is overwritten through FileOutputStream. A new file under the removable
     * volume root is created directly below API 23 when the disk root is writable; otherwise it is
     * opened through a document URI, and any exception gives null. Any other new file uses
     * createNewFile, and a false result gives null.
     */
    private OutputStream openTargetStream(File out, String target) throws IOException  {
        OutputStream os = null;
        if (out.exists()) {
            os = new BufferedOutputStream(new FileOutputStream(out));
        } else {
            if (target != null &&
                    out.getAbsolutePath().startsWith(target)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                        && FileOps.isDirectoryWritable(StoragePermissionHelper.findDiskRoot(out.getAbsolutePath()))) {
                    if (out.createNewFile()) {
                        return new FileOutputStream(out);
                    }
                }
                try {
                    Uri uri = DocumentUriHelper.getOrCreateDocumentUri(out, true);
                    if (uri != null) {
                        os = MyApplication.getInstance().getContentResolver().openOutputStream(uri);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Analytics.logEvent("UnknownException", "ZipOperator: " + e.getMessage());
                    os = null;
                }
                return os;
            } else if (out.createNewFile()) {
                return new BufferedOutputStream(new FileOutputStream(out));
            } else {
                return null;
            }
        }
        return os;
    }

    /**
     * The total travels boxed in obj, and the handler reads it back through toString.
     */
    private void sendTotalSize(long total) {
        Message msg = Message.obtain();
        msg.obj = new Long(total);
        msg.what = MSG_TOTAL_SIZE;
        uiHandler.sendMessage(msg);
    }

    /**
     * Only an exception message containing No space left on device gives MSG_NO_SPACE; a null
     * exception or message gives MSG_FAILED.
     */
    private void sendError(Exception e) {
        Message msg = Message.obtain();
        if (e!=null && e.getMessage()!=null
                && e.getMessage().contains("No space left on device")) {
            msg.what = MSG_NO_SPACE;
        } else {
            msg.what = MSG_FAILED;
        }
        uiHandler.sendMessage(msg);
    }

    /**
     * Uses commons-compress SevenZFile, which needs a local file, and walks the entries twice:
     * once to sum their sizes, once to write them. Each file entry is read through
     * getInputStream(entry). A failed open is reported in the catch.
     */
    private void extract7z() {
        if (!(archiveItem instanceof JavaFileEntry)) {
            sendError(null);
            return;
        }

        SevenZFile sevenZFile = null;
        try {
            sevenZFile = new SevenZFile(archiveItem.getFile());
        } catch (Exception | NoSuchMethodError e) {
            e.printStackTrace();
            if (e instanceof Exception) {
                sendError((Exception)e);
            } else {
                sendError(null);
            }
        }

        // A failed open has already reported the error.
        if (sevenZFile == null) {
            return;
        }
        if (worker.isInterrupted()) {
            StreamUtils.closeQuietly(sevenZFile);
            finishExtraction();
            return;
        }

        long total = 0;
        for (Iterator<SevenZArchiveEntry> it = sevenZFile.getEntries().iterator(); it.hasNext();)
        {
            if (worker.isInterrupted()) {
                break;
            }
            SevenZArchiveEntry se = it.next();

            total += se.getSize();
        }
        final long length = total;

        if (worker.isInterrupted()) {
            StreamUtils.closeQuietly(sevenZFile);
            finishExtraction();
            return;
        }
        sendTotalSize(length);

        SevenZArchiveEntry ze = null;
        Map<String, String> renameMap = new HashMap<>();
        // Holds the entry-relative parent directories, such as a/b/, made while writing files.
        // Example: writing a/b/c.txt first adds a/b/. A later directory entry a/b then matches as
        // a prefix and is skipped. Without the skip, resolveTargetFile would find a/b existing
        // with no recorded path under it and name it b(1).
        Set<String> dirList = new HashSet<>();
        String target = findStorageRoot(targetDir);

        for (Iterator<SevenZArchiveEntry> it = sevenZFile.getEntries().iterator(); it.hasNext(); )
        {
            if (worker.isInterrupted()) {
                break;
            }
            ze = it.next();
            String zipKey = ze.getName();
            boolean newFlag = false;
            if (ze.isDirectory()) {
                String dirKey = zipKey + "/";
                for (Iterator<String> iterator = dirList.iterator(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    if (key.startsWith(dirKey)) {
                        newFlag = true;
                        break;
                    }
                }
                // directory already created as the parent of an extracted file
                if (newFlag) {
                    continue;
                }
            }
            // This runs for each entry, but after the first trim the path no longer changes.
            boolean isSdCard = target != null && targetDir.startsWith(target);
            if (isSdCard)
            {
                String[] parts = targetDir.split("/");
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = parts[i].trim();
                }
                targetDir = TextUtils.join("/", parts);
            }

            File file = resolveTargetFile(targetDir, zipKey, ze.isDirectory(), renameMap);
            if (file == null) {
                continue;
            }

            if (ze.isDirectory()) {
                if (file.mkdirs()) {
                    addCreatedFile(file.getAbsolutePath());
                }
            } else {
                try {
                    File parent = file.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                        // Recorded only when the parent was missing, since only then did this run
                        // create it.
                        dirList.add(FileUtils.getDirName(zipKey));
                    }
                    OutputStream os = openTargetStream(file, target);
                    if (os == null) {
                        throw new IOException();
                    }
                    try (OutputStream o = os; InputStream is = sevenZFile.getInputStream(ze)) {
                        copyStream(o, is);
                    }
                } catch (IOException|SecurityException e) {
                    e.printStackTrace();
                    // SevenZFile is closed before the error is routed, because the method returns
                    // right after.
                    StreamUtils.closeQuietly(sevenZFile);
                    if (target != null &&
                            file.getAbsolutePath().startsWith(target)
                            && !DocumentUriHelper.hasPersistedUri(DocumentUriHelper.loadUriString(StoragePermissionHelper.findDiskRoot(file.getAbsolutePath())))) {
                        abortAndCleanup();
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && e instanceof SecurityException) {
                        abortAndCleanup();
                    } else {
                        sendError(e);
                    }
                    return;
                }
            }
            String absolutePath = file.getAbsolutePath();
            if (absolutePath.length() >= targetDir.length() + 1) {
                String newRelativePath = absolutePath.substring(targetDir.length() + 1);
                if (newRelativePath.contains("/")) {
                    newRelativePath = newRelativePath.substring(0, newRelativePath.indexOf("/"));
                }
                addCreatedFile((targetDir.endsWith("/") ? targetDir + newRelativePath : targetDir + "/" + newRelativePath));
            } else {
                addCreatedFile(file.getAbsolutePath());
            }
        }
        try {
            sevenZFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finishExtraction();
    }

    /**
     * Reached at the end of every extractor and on early interrupts. An interrupt deletes all
     * recorded outputs and posts MSG_CANCELLED; otherwise it posts MSG_SUCCESS.
     */
    private void finishExtraction() {
        if (worker.isInterrupted()) {
            deleteCreatedFiles();
            clearCreatedFiles();
        }
        Message msg = Message.obtain();
        msg.what = !worker.isInterrupted() ? MSG_SUCCESS: MSG_CANCELLED;
        uiHandler.sendMessage(msg);
    }

    /**
     * Copies in 4 KB chunks and posts one MSG_PROGRESS_DELTA per chunk written. The interrupt
     * check comes after a read, so the chunk just read is not written. On an interrupt it returns
     * normally, leaving the caller's loop to notice the flag. Neither stream is closed here.
     */
    private void copyStream(OutputStream out, InputStream in) throws IOException {
        final int BUFFER_SIZE = 1024 * 4;
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (worker.isInterrupted()) {
                break;
            }
            out.write(buffer, 0, n);

            Message msg = Message.obtain();
            msg.arg1 = n;
            msg.what = MSG_PROGRESS_DELTA;
            uiHandler.sendMessage(msg);
        }
    }
}
