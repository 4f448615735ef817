/*
 * Exercises CompressTask and ExtractTask on real files under a temporary internal storage that
 * setUp creates fresh for each test. A plain AppCompatActivity hosts the progress dialogs and
 * supplies the strings the toasts are compared against. Zip and 7z inputs are built with Commons
 * Compress, and RAR inputs come from writeStoredRar, which lays out stored entries byte by byte.
 * Extraction runs either through UnzipController, whose callback reports the chosen output folder,
 * or through ExtractTask directly when a test counts success and failure callbacks. Each test
 * waits for a callback, then checks the files on disk and the latest toast.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.view.UnzipController;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Compress and extract on real files under a temporary internal storage. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Root of the temporary internal storage; every archive and output folder in these tests is
     * created under it.
     */
    private File storage;
    /**
     * Host activity, set up before each test; it owns the dialogs and resolves the string
     * resources compared against toasts.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        storage = TestStorage.internal(tmp);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void compressWritesRelativeEntriesAndBytes() throws Exception {
        File dir = new File(storage, "docs");
        File a = TestStorage.write(new File(dir, "a.txt"), "alpha");
        File b = TestStorage.write(new File(dir, "b.txt"), "bravo");
        File sub = new File(dir, "sub");
        TestStorage.write(new File(sub, "c.txt"), "charlie");
        // The folder sub is passed as a single item next to the two files, so its contents have to
        // be added recursively.
        List<FileEntry2> items = new ArrayList<>();
        items.add(new JavaFileEntry(a));
        items.add(new JavaFileEntry(b));
        items.add(new JavaFileEntry(sub));
        AtomicInteger success = new AtomicInteger();
        AlertDialog dialog = progressDialog();
        // Entries are named relative to dir, the base path given here. docs.zip is written into
        // dir itself but is not one of the items.
        new CompressTask(dialog, items, dir.getAbsolutePath(), "docs.zip", new CompressTask.CompressListener() {
            public void onSuccess() { success.incrementAndGet(); }
            public void onError(int code) { }
            public void onDeleted() { }
        }).start();
        // Only onSuccess is counted; the other callbacks are left empty.
        TestStorage.waitUntil(() -> success.get() == 1);

        // A TreeMap sorts the entry names, so its string form stays the same whatever order the
        // archive uses. Directory entries map to an empty string.
        TreeMap<String, String> entries = new TreeMap<>();
        try (ZipFile zip = new ZipFile(new File(dir, "docs.zip"))) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                entries.put(entry.getName(), entry.isDirectory() ? "" : read(zip.getInputStream(entry)));
            }
        }
        assertEquals("{a.txt=alpha, b.txt=bravo, sub/=, sub/c.txt=charlie}", entries.toString());
        assertEquals(activity.getString(R.string.comp_suc), ShadowToast.getTextOfLatestToast());
        // The task is expected to dismiss the dialog it was given once it finishes.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void extractZipKeepsNonAsciiNames() throws Exception {
        File archive = new File(storage, "photos.zip");
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(archive)) {
            // UTF-8 names without the language-encoding flag, as many Unix tools write them.
            out.setEncoding("UTF-8");
            out.setUseLanguageEncodingFlag(false);
            putZip(out, "données/été.txt", "summer");
            putZip(out, "plain.txt", "plain");
        }
        File dest = new File(storage, "out");
        // The controller's callback reports the output folder, which must equal the destination
        // set beforehand.
        assertEquals(dest.getAbsolutePath(), extractWithController(archive, dest));
        assertEquals("summer", TestStorage.read(new File(dest, "données/été.txt")));
        assertEquals("plain", TestStorage.read(new File(dest, "plain.txt")));
        assertEquals(activity.getString(R.string.extract_suc), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void extractAgainKeepsNestedFoldersInPlace() throws Exception {
        File archive = new File(storage, "folders.zip");
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(archive)) {
            out.putArchiveEntry(new ZipArchiveEntry("docs/"));
            out.closeArchiveEntry();
            putZip(out, "docs/mydocs/a.txt", "alpha");
            out.putArchiveEntry(new ZipArchiveEntry("more/sub/"));
            out.closeArchiveEntry();
            putZip(out, "more/sub/b.txt", "bravo");
        }
        File dest = new File(storage, "out");
        // The second extraction into the same folder must not overwrite. The expected paths show
        // the explicit docs/ entry renamed to docs(1) and the explicit more/sub/ entry renamed to
        // sub(1), while more, which has no entry of its own, is reused.
        extractWithController(archive, dest);
        extractWithController(archive, dest);
        assertEquals("alpha", TestStorage.read(new File(dest, "docs(1)/mydocs/a.txt")));
        assertEquals("bravo", TestStorage.read(new File(dest, "more/sub(1)/b.txt")));
    }

    @Test
    public void extract7zAndRar() throws Exception {
        File sevenZ = new File(storage, "pack.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(sevenZ)) {
            // The temporary file only supplies the entry's metadata; the stored bytes are the ones
            // written on the following lines.
            SevenZArchiveEntry entry = out.createArchiveEntry(TestStorage.write(tmp.newFile("x"), "seven"), "dir/seven.txt");
            out.putArchiveEntry(entry);
            out.write("seven".getBytes(StandardCharsets.UTF_8));
            out.closeArchiveEntry();
        }
        File dest7 = new File(storage, "out7");
        extractWithController(sevenZ, dest7);
        assertEquals("seven", TestStorage.read(new File(dest7, "dir/seven.txt")));

        File rar = new File(storage, "pack.rar");
        writeStoredRar(rar, new String[]{"r.txt", "dir/s.txt"}, new String[]{"rar one", "rar two"});
        File destRar = new File(storage, "outRar");
        // The old file is longer than the new text, so reading back exactly "rar one" shows that
        // the entry replaces the file rather than leaving trailing bytes.
        TestStorage.write(new File(destRar, "r.txt"), "an older and longer text");
        extractWithController(rar, destRar);
        assertEquals("rar one", TestStorage.read(new File(destRar, "r.txt")));
        assertEquals("rar two", TestStorage.read(new File(destRar, "dir/s.txt")));
    }

    @Test
    public void rarWriteErrorReportsFailure() throws Exception {
        File rar = new File(storage, "pack.rar");
        writeStoredRar(rar, new String[]{"dir/s.txt"}, new String[]{"rar two"});
        File dest = new File(storage, "outRar");
        // A plain file where the archive has its folder: the entry cannot be written.
        TestStorage.write(new File(dest, "dir"), "a file, not a folder");
        AtomicInteger success = new AtomicInteger();
        AtomicInteger failure = new AtomicInteger();
        new ExtractTask(progressDialog(), new JavaFileEntry(rar), dest.getAbsolutePath(), new ExtractTask.ExtractCallback() {
            public void onSuccess(String targetDir) { success.incrementAndGet(); }
            public void onFailure() { failure.incrementAndGet(); }
            public void onCancel() { }
            public void onAbort() { }
        }).start();
        // Waits for whichever callback comes first, then requires that it was the failure.
        TestStorage.waitUntil(() -> failure.get() + success.get() > 0);
        assertEquals(1, failure.get());
        assertEquals(activity.getString(R.string.extract_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void corruptArchiveReportsFailureOnce() throws Exception {
        // The same non-archive text is tried under each extension, and all three extract into one
        // bad folder.
        for (String name : new String[]{"bad.zip", "bad.rar", "bad.7z"}) {
            File archive = TestStorage.write(new File(storage, name), "this is not an archive at all");
            AtomicInteger success = new AtomicInteger();
            AtomicInteger failure = new AtomicInteger();
            ExtractTask task = new ExtractTask(progressDialog(), new JavaFileEntry(archive),
                    new File(storage, "bad").getAbsolutePath(), new ExtractTask.ExtractCallback() {
                public void onSuccess(String targetDir) { success.incrementAndGet(); }
                public void onFailure() { failure.incrementAndGet(); }
                public void onCancel() { }
                public void onAbort() { }
            });
            task.start();
            TestStorage.waitUntil(() -> failure.get() + success.get() > 0);
            // The pause and the looper idle give a second, late callback time to arrive, so the
            // counts show that failure is reported exactly once and success never.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(name, 1, failure.get());
            assertEquals(name, 0, success.get());
            assertEquals(activity.getString(R.string.extract_fail), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Drives extraction the way the UI does and returns the folder passed to the callback.
     * setOutputPath receives the archive and the static setZipPath receives the destination, so
     * the destination is set on the class rather than on this controller. Returns only after the
     * callback has run.
     */
    private String extractWithController(File archive, File dest) throws Exception {
        AtomicReference<String> chosen = new AtomicReference<>();
        UnzipController controller = new UnzipController(activity, chosen::set);
        controller.setOutputPath(archive.getAbsolutePath());
        UnzipController.setZipPath(dest.getAbsolutePath());
        controller.startExtract();
        TestStorage.waitUntil(() -> chosen.get() != null);
        return chosen.get();
    }

    /**
     * A shown, non-cancelable dialog with the unzip layout, handed to the tasks as their progress
     * display.
     */
    private AlertDialog progressDialog() {
        return new AlertDialog.Builder(activity).setView(R.layout.unzip_dialog).setCancelable(false).show();
    }


    /**
     * Each entry is put, written and closed before the next one starts, as ZipArchiveOutputStream
     * requires. The text is stored as UTF-8 bytes.
     */
    private static void putZip(ZipArchiveOutputStream out, String name, String text) throws IOException {
        ZipArchiveEntry entry = new ZipArchiveEntry(name);
        entry.setUnixMode(0100644);
        out.putArchiveEntry(entry);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.closeArchiveEntry();
    }



    /**
     * Reads the stream to its end in 4096-byte chunks and decodes the whole result as UTF-8. The
     * stream is left open and is closed together with its ZipFile.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A RAR 4 archive with stored (uncompressed) files, written by hand. */
    public static void writeStoredRar(File rar, String[] names, String[] texts) throws IOException {
        // The whole archive is assembled in memory and written to the file in one go at the end.
        // Names and texts are paired by index, so texts needs at least as many elements as names.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
        // The block after the signature carries six zero bytes, which makes its size field 7 + 6 =
        // 13.
        rarBlock(out, 0x73, 0x0000, new byte[6]);
        // Each file gets a header block followed directly by its raw bytes. With the store method,
        // the packed and unpacked sizes both equal data.length.
        for (int i = 0; i < names.length; i++) {
            byte[] data = texts[i].getBytes(StandardCharsets.UTF_8);
            byte[] name = names[i].getBytes(StandardCharsets.UTF_8);
            CRC32 crc = new CRC32();
            crc.update(data);
            ByteArrayOutputStream h = new ByteArrayOutputStream();
            le(h, data.length, 4);          // packed size
            le(h, data.length, 4);          // unpacked size
            h.write(3);                     // host OS: Unix
            le(h, crc.getValue(), 4);       // file CRC
            le(h, 0x5A210000L, 4);          // DOS time
            h.write(20);                    // version needed
            h.write(0x30);                  // method: store
            le(h, name.length, 2);
            le(h, 0100644, 4);              // attributes
            h.write(name);
            // The header body is 25 fixed bytes plus the name, so the size field reads 32 plus the
            // name length; for "r.txt" that is 37.
            rarBlock(out, 0x74, 0x8000, h.toByteArray());
            out.write(data);
        }
        // The closing block has no body, so its size field is 7.
        rarBlock(out, 0x7B, 0x4000, new byte[0]);
        try (FileOutputStream f = new FileOutputStream(rar)) {
            f.write(out.toByteArray());
        }
    }

    /**
     * Writes one block: a two-byte checksum, then the type, two-byte flags, a two-byte size and
     * the body. The size counts the 7 leading bytes plus the body. The checksum is the low 16 bits
     * of a CRC32 computed over everything that follows it.
     */
    private static void rarBlock(ByteArrayOutputStream out, int type, int flags, byte[] rest) throws IOException {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write(type);
        le(h, flags, 2);
        le(h, 7 + rest.length, 2);
        h.write(rest);
        CRC32 crc = new CRC32();
        crc.update(h.toByteArray());
        le(out, crc.getValue() & 0xFFFF, 2);
        out.write(h.toByteArray());
    }

    /**
     * Writes the lowest bytes of value, least significant first. For example, value 0x1234 with
     * bytes 2 gives 0x34 then 0x12; any higher bytes are dropped.
     */
    private static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((int) (value >>> (8 * i)) & 0xFF);
    }
}
