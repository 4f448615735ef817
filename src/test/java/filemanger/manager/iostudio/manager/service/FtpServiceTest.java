/*
 * Starts FtpService on a faked Wi-Fi connection and talks to it as a PC would, through the JDK's
 * ftp: URL handler against 127.0.0.1. The test checks the running state, the reported address, and
 * a local broadcast on each start and stop. It also checks listing, binary download and upload
 * under the chosen root, switching the root while the server runs, and that stopping closes the
 * port. tearDown stops the server again, so a failing test does not leave the fixed PORT bound for
 * the next one.
 */
package filemanger.manager.iostudio.manager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** Manage from PC: the FTP server serves the chosen root over a real connection on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FtpServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Built fresh in setUp for each test.
     */
    private FtpService service;

    @Before
    public void setUp() {
        service = createOnLoopbackWifi();
    }

    /** This machine plays the device's Wi-Fi: connected, with the loopback address. */
    public static FtpService createOnLoopbackWifi() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        return Robolectric.buildService(FtpService.class).create().get();
    }

    @After
    public void tearDown() {
        service.stopServer();
    }

    @Test
    public void servesListsDownloadsAndUploadsUnderTheRoot() throws Exception {
        File root = tmp.newFolder("root");
        Files.write(new File(root, "hello.txt").toPath(), "hello pc".getBytes(StandardCharsets.UTF_8));
        AtomicInteger broadcasts = new AtomicInteger();
        // Counts every local broadcast sent with this action; the start and the stop are each
        // expected to send one.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.incrementAndGet();
            }
        }, new IntentFilter("FJOWJFOE"));

        service.setRootPath(root.getAbsolutePath());
        service.startServer();
        assertTrue(service.isRunning());
        assertEquals("127.0.0.1:" + FtpService.PORT, service.getAddress());
        // LocalBroadcastManager delivers through the main looper, so the looper must be idled
        // before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.get());

        String base = "ftp://" + service.getAddress() + "/";
        // The root URL returns a directory listing, which must name the file.
        assertTrue(read(new URL(base)).contains("hello.txt"));
        // ;type=i asks the URL handler for a binary (image) transfer, so the bytes arrive
        // unchanged.
        assertEquals("hello pc", read(new URL(base + "hello.txt;type=i")));
        // Writing to this connection's output stream stores a new file under the root. Closing the
        // stream ends the transfer before the file is read back from disk.
        URLConnection upload = new URL(base + "from_pc.txt;type=i").openConnection();
        upload.setDoOutput(true);
        try (OutputStream out = upload.getOutputStream()) {
            out.write("uploaded".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("uploaded", new String(Files.readAllBytes(new File(root, "from_pc.txt").toPath()), StandardCharsets.UTF_8));

        // Another root: new connections see it.
        File other = tmp.newFolder("other");
        Files.write(new File(other, "second.txt").toPath(), "2".getBytes(StandardCharsets.UTF_8));
        // The root is switched while the server keeps running.
        service.setRootPath(other.getAbsolutePath());
        String listing = read(new URL(base));
        assertTrue(listing.contains("second.txt"));
        assertFalse(listing.contains("hello.txt"));

        service.stopServer();
        assertFalse(service.isRunning());
        shadowOf(Looper.getMainLooper()).idle();
        // The stop sends the second broadcast.
        assertEquals(2, broadcasts.get());
        // With the server stopped, a new connection must fail with an IOException.
        try {
            read(new URL(base));
            fail("server still answers");
        } catch (IOException expected) {
        }
    }

    /**
     * Reads the whole response in 4096-byte chunks and decodes it as UTF-8. try-with-resources
     * closes the stream, which ends the FTP transfer.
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
