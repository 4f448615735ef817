/*
 * Drives the paste flow end to end under Robolectric. A FileExploreActivity opened with a
 * destination "path", "code" 1 and a one-item "list" shows a paste button, and clicking it must
 * start CopyService, which the test then runs by hand. The copy is seen as finished when a
 * FileOperation event arrives on EventBus, so the test registers before each run and unregisters
 * after it. The copied file is then read back from the destination.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestStorage.read;
import static unnamed.TestStorage.write;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.managertask.phoenix.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.service.CopyService;

/**
 * The destination screen as the path picker opens it (path, code, list): paste starts CopyService,
 * which copies the selection into the shown folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PasteControlFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<FileOperation> operations = new ArrayList<>();

    @Subscribe
    public void onOperation(FileOperation operation) {
        operations.add(operation);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // EventBus.getDefault() is process-wide, so without this the instance would keep receiving
        // events posted by later tests.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void pasteCopiesIntoTheShownFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File storage = TestStorage.internal(tmp);
        File a = new File(storage, "src/A");
        write(new File(a, "one.txt"), "one");
        File dest = new File(storage, "dest");
        dest.mkdirs();

        // The source is the folder A, not the file, so the copy is expected to land as
        // dest/A/one.txt.
        Intent open = new Intent(app, FileExploreActivity.class)
                .putExtra("path", dest.getAbsolutePath())
                .putExtra("code", 1)
                .putStringArrayListExtra("list", new ArrayList<>(Collections.singletonList(a.getAbsolutePath())));
        FileExploreActivity activity = Robolectric.buildActivity(FileExploreActivity.class, open).setup().get();
        // Runs queued main-looper work so the paste pane is in place before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.paste_pane).performClick();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(CopyService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a started service, so the captured intent is handed to a
        // service built here, with flags 0 and start id 1.
        Robolectric.buildService(CopyService.class, started).create().startCommand(0, 1);
        // Waits for the first FileOperation event; only then are the disk and the event type
        // checked.
        TestStorage.waitUntil(() -> !operations.isEmpty());

        assertEquals("one", read(new File(dest, "A/one.txt")));
        assertEquals(FileOperation.OperationType.COPY, operations.get(0).operation);
    }
}
