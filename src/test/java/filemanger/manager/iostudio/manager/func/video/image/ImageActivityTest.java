/*
 * Tests ImageActivity under Robolectric, opened two ways. open() fills TempFileStore with
 * FileEntry items and starts the viewer with an index extra, as the app's lists do. The
 * view-intent tests instead pass a file Uri or a content Uri from outside. The test registers
 * itself on the default EventBus, so onFileOperation collects every posted FileOperation and
 * deletes() filters them. waitFor alternates real sleeps with looper idling for work that finishes
 * off the main thread. SentImages is a minimal provider that answers with size and
 * modification-time columns only.
 */
package filemanger.manager.iostudio.manager.func.video.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import filemanger.manager.iostudio.manager.R;
import filemanger.manager.iostudio.manager.bean.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.FileOperation;
import unnamed.JavaFileEntry;
import unnamed.TempFileStore;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Synchronized because EventBus delivers on the posting thread, which may be a background
     * thread while the test thread reads the list.
     */
    private final List<FileOperation> posted = java.util.Collections.synchronizedList(new ArrayList<>());
    private ActivityController<ImageActivity> controller;

    @Subscribe
    public void onFileOperation(FileOperation operation) {
        posted.add(operation);
    }

    private List<FileOperation> deletes() {
        List<FileOperation> deletes = new ArrayList<>();
        // Iterates over a copy, because a synchronized list does not guard a for-each against a
        // delivery arriving mid-loop.
        for (FileOperation operation : new ArrayList<>(posted))
            if (operation.operation == FileOperation.OperationType.DELETE) deletes.add(operation);
        return deletes;
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The default EventBus is static. Unregistering in tearDown keeps this test object from
        // receiving events in later tests.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Tests that never build the viewer leave controller null. An activity that is already
        // destroyed is skipped so its lifecycle isn't driven twice.
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
    }

    /** As the lists open the viewer: TempFileStore filled, then the index extra of ImageActivity.start. */
    private ImageActivity open(File... images) {
        // Cleared first so items from an earlier test can't shift the index.
        TempFileStore.clearItems();
        ArrayList<FileEntry> entries = new ArrayList<>();
        for (File image : images) entries.add(new FileEntry(new JavaFileEntry(image)));
        TempFileStore.addItems(entries);
        // Index 1 is the second file passed, e.g. two.jpg for (one.jpg, two.jpg).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class).putExtra("index", 1);
        controller = Robolectric.buildActivity(ImageActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s. It then returns without failing, leaving the
        // following asserts to report the timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void showsTheImageAtTheGivenIndex() throws Exception {
        ImageActivity activity = open(tmp.newFile("one.jpg"), tmp.newFile("two.jpg"));

        assertEquals("two.jpg", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void idleControlsHideTheirButtonsFromTaps() throws Exception {
        ImageActivity activity = open(tmp.newFile("one.jpg"), tmp.newFile("two.jpg"));
        // Four seconds of looper time with no taps must be enough for the controls to hide.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));

        assertEquals(View.GONE, activity.findViewById(R.id.bottom_pane).getVisibility());
    }

    @Test
    public void deleteRemovesTheFileAndPostsTheEvent() throws Exception {
        File one = tmp.newFile("one.jpg");
        File two = tmp.newFile("two.jpg");
        ImageActivity activity = open(one, two);

        activity.findViewById(R.id.delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox forever = dialog.findViewById(R.id.checkbox);
        // The permanent-delete box is ticked only if the dialog shows it, so the test runs either
        // way.
        if (forever != null && forever.getVisibility() == View.VISIBLE) forever.setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the DELETE event before checking the disk.
        waitFor(() -> !deletes().isEmpty());

        assertFalse(two.exists());
        assertTrue(one.exists());
        assertEquals(1, deletes().size());
        // The single event targets only the image on screen, two.jpg; one.jpg stays untouched.
        assertEquals(two.getAbsolutePath(), deletes().get(0).targets.get(0).getAbsolutePath());
    }

    @Test
    public void shareHandsOutAProviderUriThatResolvesToTheFile() throws Exception {
        File two = tmp.newFile("two.jpg");
        ImageActivity activity = open(tmp.newFile("one.jpg"), two);

        activity.findViewById(R.id.share).performClick();

        // Share starts a chooser wrapping an ACTION_SEND intent. Its stream must be a content Uri
        // whose authority is the package name plus ".provider".
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(activity.getPackageName() + ".provider", uri.getAuthority());
        // Querying through the resolver checks that the provider maps the Uri back to the file's
        // absolute path in the DATA column and its name in _display_name.
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertNotNull(cursor);
            assertTrue(cursor.moveToFirst());
            assertEquals(two.getAbsolutePath(), cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
            assertEquals("two.jpg", cursor.getString(cursor.getColumnIndex("_display_name")));
        }
    }

    @Test
    public void opensAnImageSentByAnotherApp() throws Exception {
        File photo = tmp.newFile("sent.png");
        // A file Uri from outside must still show the file name and leave the activity open.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo), "image/png")
                .setClass(RuntimeEnvironment.getApplication(), ImageActivity.class);
        controller = Robolectric.buildActivity(ImageActivity.class, view).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("sent.png", ((TextView) controller.get().findViewById(R.id.toolbar_title)).getText().toString());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void propertiesOfASentImageShowItsSizeAndDate() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = "sender";
        // Registers SentImages under authority "sender" so the content Uri below resolves to it.
        Robolectric.buildContentProvider(SentImages.class).create(info);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://sender/images/7"), "image/png")
                .setClass(RuntimeEnvironment.getApplication(), ImageActivity.class);
        controller = Robolectric.buildActivity(ImageActivity.class, view).setup();
        shadowOf(Looper.getMainLooper()).idle();

        controller.get().findViewById(R.id.property).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView size = dialog.findViewById(R.id.value_size);
        TextView date = dialog.findViewById(R.id.value_date);
        // The size is filled in after the dialog opens, so the test waits for it.
        waitFor(() -> size.getText().length() > 0);
        // The 2048L size from SentImages must appear as "(2,048 bytes)" in the size text.
        assertTrue(size.getText().toString(), size.getText().toString().contains("(2,048 bytes)"));
        // MediaStore's date_modified is in seconds: 1700000000 is in November 2023
        assertTrue(date.getText().toString(), date.getText().toString().contains("2023"));
    }

    /** Another app's provider: a row with "_size" and "date_modified" (seconds), no file path and no stream. */
    public static class SentImages extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Columns follow whatever projection the caller asks for. Any column other than _size
            // and date_modified stays null, so no file path or stream is offered.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (projection[i].equals("_size")) row[i] = 2048L;
                if (projection[i].equals("date_modified")) row[i] = 1700000000L;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Read-only: insert returns null, and delete and update report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
