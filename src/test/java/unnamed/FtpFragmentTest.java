/*
 * Drives the manage-from-PC page end to end against an FtpService that FtpServiceTest sets up on
 * the loopback address, then checks the cloud page's add dialog. The folder is chosen through the
 * page's path link, a disk picker, and the explorer in choose-path mode. The open button then
 * starts the server, and its listing, download and upload are exercised with java.net.URL over the
 * ftp scheme, followed by share and a second open tap. One FtpService is created per test, handed
 * to bindService, and stopped in tearDown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.managertask.phoenix.R;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.service.FtpService;
import filemanger.manager.iostudio.manager.service.FtpServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Manage from PC from the page the home tile opens, and the cloud page. */
@RunWith(RobolectricTestRunner.class)
public class FtpFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FtpService service;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow bindService returns this service's binder for FtpService, so the page talks
        // to the same instance the assertions read.
        service = FtpServiceTest.createOnLoopbackWifi();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FtpService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // Runs after every test, failing ones included, so no server keeps running into the next
        // test.
        service.stopServer();
    }

    @Test
    public void pageStartsServerOnChosenFolderAndStopsIt() throws Exception {
        File root = TestStorage.internal(tmp);
        // A known file in the root, which is listed and downloaded below.
        Files.write(new File(root, "hello.txt").toPath(), "hello pc".getBytes(StandardCharsets.UTF_8));
        SortedActivity page = Robolectric.buildActivity(SortedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SortedActivity.class).putExtra("type", 10)).setup().get();
        idle();

        // The path link opens the disk picker; the disk opens the explorer in choose-path mode
        // (code 3), whose OK hands the folder to the page.
        page.findViewById(R.id.path).performClick();
        // The picker is built from the intent the path link started, so it receives the extras the
        // page sent.
        SortedActivity picker = Robolectric.buildActivity(SortedActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        idle();
        androidx.recyclerview.widget.RecyclerView disks = picker.getSupportFragmentManager()
                .findFragmentById(filemanger.manager.iostudio.manager.R.id.fragment_container).getView().findViewById(R.id.recyclerview);
        // A fixed layout gives the first disk row a view holder that can be clicked.
        disks.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        disks.layout(0, 0, 480, 1600);
        disks.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent choose = shadowOf(picker).getNextStartedActivity();
        assertEquals(3, choose.getIntExtra("code", 0));
        FileExploreActivity explorer = Robolectric.buildActivity(FileExploreActivity.class, choose).setup().get();
        idle();
        explorer.findViewById(R.id.ok_pane).performClick();
        idle();
        // The OK on the explorer sets the service's root to the chosen folder before the server is
        // started.
        assertEquals(root.getAbsolutePath(), service.getRootPath());

        page.findViewById(R.id.open).performClick();
        idle();
        assertTrue(service.isRunning());
        TextView url = page.findViewById(R.id.ftp_url);
        // The displayed URL uses the loopback address from the service setup and the fixed port.
        assertEquals("ftp://127.0.0.1:" + FtpService.PORT, url.getText().toString());
        assertEquals(page.getString(R.string.turn_off), ((TextView) page.findViewById(R.id.open)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.url_pane).getVisibility());

        // The trailing slash makes the URL name the root folder, and its listing must contain
        // hello.txt.
        String base = url.getText() + "/";
        assertTrue(read(new URL(base)).contains("hello.txt"));
        // ;type=i asks the JDK ftp handler for a binary (image) transfer, so the bytes arrive
        // unchanged.
        assertEquals("hello pc", read(new URL(base + "hello.txt;type=i")));
        // setDoOutput makes the connection send the written bytes, which the server stores as
        // up.txt in the root.
        URLConnection upload = new URL(base + "up.txt;type=i").openConnection();
        upload.setDoOutput(true);
        try (OutputStream out = upload.getOutputStream()) {
            out.write("from pc".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("from pc", new String(Files.readAllBytes(new File(root, "up.txt").toPath()), StandardCharsets.UTF_8));

        page.findViewById(R.id.share).performClick();
        Intent shared = shadowOf(page).getNextStartedActivity();
        // The shared intent is only checked for the server address somewhere in its URI form.
        assertTrue(String.valueOf(shared), shared.toUri(0).contains("127.0.0.1"));

        // A second tap on the same button stops the server and restores the off state.
        page.findViewById(R.id.open).performClick();
        idle();
        assertTrue(!service.isRunning());
        assertEquals(page.getString(R.string.turn_on), ((TextView) page.findViewById(R.id.open)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.url_pane).getVisibility());
    }

    @Test
    public void cloudPageOpensItsAddDialog() {
        SortedActivity page = Robolectric.buildActivity(SortedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SortedActivity.class).putExtra("type", 4)).setup().get();
        idle();
        page.findViewById(R.id.add_drive).performClick();
        idle();
        CloudAddDialogFragment dialog = (CloudAddDialogFragment) page.getSupportFragmentManager().findFragmentByTag("add_cloud");
        assertTrue(dialog != null && dialog.getDialog().isShowing());
        // The two provider buttons are clicked without any assertion; the test passes as long as
        // the clicks do not throw.
        dialog.getView().findViewById(R.id.g_drive).performClick();
        dialog.getView().findViewById(R.id.one_drive).performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the whole stream in 4096-byte chunks until read returns -1, then decodes it as UTF-8.
     * The try-with-resources closes the stream.
     */
    private static String read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
