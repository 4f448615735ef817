/*
 * Exercises the explorer for a USB volume reached through the storage access framework under
 * Robolectric. setUp creates a temporary folder named after the volume, holding two folders and
 * one file. It makes StorageManager's hidden volume list report that folder as a mounted USB
 * volume, and registers FolderProvider under the external storage documents authority so that tree
 * URIs for the volume resolve to the folder. Tests open FileExploreActivity from home's USB card
 * or with the card's intent, answer the Allow dialog and the folder picker, and read the listing
 * from the UsbExploreFragment adapter. TestStorage.waitUntil is used because listings and
 * extraction results appear some time after the click.
 */
package filemanger.manager.iostudio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.storage.DiskInfo;
import android.os.storage.IStorageManager;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import filemanger.manager.iostudio.manager.bean.SdInfo;
import filemanger.manager.iostudio.manager.utils.SpUtils;
import unnamed.ArchiveTaskTest;
import unnamed.BaseCleanerAdapter;
import unnamed.ExtractTask;
import unnamed.JavaFileEntry;
import unnamed.UsbExploreFragment;
import unnamed.FileEntry2;
import unnamed.TestStorage;

/**
 * A USB volume whose size reads as zero is opened from its home storage card through the storage
 * access framework: a mounted USB volume (hidden StorageManager.getVolumes) on a temporary folder,
 * and a documents provider for the external storage authority serving that folder.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbStorageTest {

    /**
     * The volume id is the folder name, the fsUuid of the mounted volume and the prefix of every
     * document id, so a tree URI on VOLUME + ":" maps to the folder root.
     */
    private static final String VOLUME = "1A2B-3C4D";
    /**
     * FolderProvider is registered under this authority, so every tree URI built with it is
     * answered from the temporary folder.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Root of the volume; SpUtils keys the saved tree grant by this folder's absolute path.
     */
    private File usb;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The folder is named after the volume so that fileOf accepts ids whose prefix equals its
        // name.
        usb = tmp.newFolder("mnt", VOLUME);
        // The root ends up holding exactly Music, Photos and a.txt, the three names the listings
        // expect.
        new File(usb, "Photos").mkdir();
        TestStorage.write(new File(usb, "Music/song.mp3"), "la");
        TestStorage.write(new File(usb, "a.txt"), "a");
        mountUsbVolume(usb);
        // The field is static so the provider instance Robolectric creates reads the same root; it
        // is set before the provider is created.
        FolderProvider.root = usb;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = "com.android.externalstorage";
        info.name = FolderProvider.class.getName();
        info.exported = true;
        // Creating the provider with this ProviderInfo registers it under AUTHORITY, so the
        // content resolver routes the tree URIs to it.
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        // known to the package manager as a documents provider, as DocumentsContract checks
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addOrUpdateProvider(info);
        // The PROVIDER_INTERFACE intent filter is what marks the provider as a documents provider.
        pm.addIntentFilterForProvider(new ComponentName(info.packageName, info.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    @Test
    public void usbCardAsksForTheVolumeRootThenListsItAndOpensAFolder() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The card is found by its storage_name label, and clicking it makes home start the
        // explorer.
        View card = cardNamed(home.get().findViewById(R.id.recycler_view), home.get().getString(R.string.usb_device));
        card.performClick();
        Intent launch = shadowOf(home.get()).getNextStartedActivity();
        // Home is only paused and stopped, not destroyed, because its volume monitor must still
        // receive the unmount broadcast at the end.
        home.pause().stop();

        FileExploreActivity activity = Robolectric.buildActivity(FileExploreActivity.class, launch).setup().get();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView tips = dialog.findViewById(R.id.sd_tips);
        // With no saved grant, the explorer asks first; the tips text names the volume so the user
        // picks the right root.
        assertTrue(tips.getText().toString(), tips.getText().toString().contains(VOLUME));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Allow launches the system folder picker and waits for its result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());

        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + ":");
        // Replies with the tree URI of the volume root, as the picker returns after the user
        // chooses it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        // Accepting the root stores its tree URI under the folder path and persists the URI
        // permission.
        assertEquals(tree.toString(), SpUtils.getString2(usb.getAbsolutePath(), null));
        assertEquals(tree, RuntimeEnvironment.getApplication().getContentResolver().getPersistedUriPermissions().get(0).getUri());
        // The listing is read through FolderProvider's children query; three entries means the
        // whole root was read.
        TestStorage.waitUntil(() -> listed(activity).size() == 3);
        assertEquals(Arrays.asList("Music", "Photos", "a.txt"), listed(activity));

        RecyclerView list = recycler(activity);
        // The list is measured and laid out by hand so that view holders exist; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // Position 0 is Music, and opening it should list only song.mp3.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        TestStorage.waitUntil(() -> listed(activity).equals(Arrays.asList("song.mp3")));

        // unplugging the volume: home's monitor announces it and the explorer closes
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(usb)));
        // The finish is checked only after the looper has delivered the broadcast.
        idle();
        assertTrue(activity.isFinishing());
        home.destroy();
    }

    @Test
    public void aSubfolderAnotherVolumeOrCancelClosesTheActivity() throws Exception {
        // another volume; then, on Vivo where the name check is skipped, a subfolder and primary
        String[] picks = {"9999-0000:", VOLUME + ":Music", "primary:"};
        for (String pick : picks) {
            // The manufacturer override is set from the second pick on and stays in place, so the
            // name check is skipped for the subfolder and primary picks.
            if (!pick.equals(picks[0])) org.robolectric.shadows.ShadowBuild.setManufacturer("vivo");
            FileExploreActivity activity = launch();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                    new Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, pick)));
            idle();
            // Each wrong pick finishes the activity and saves no grant under the folder path.
            assertTrue(pick, activity.isFinishing());
            assertNull(SpUtils.getString2(usb.getAbsolutePath(), null));
        }
        // Cancel on the dialog finishes the activity without ever launching the picker.
        FileExploreActivity activity = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // no app handles the folder picker: Allow closes the activity as well
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSavedGrantListsTheVolumeWithoutAsking() throws Exception {
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + ":");
        // A persisted permission and the saved tree URI together make up the grant the explorer
        // looks for.
        RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        SpUtils.putString2(usb.getAbsolutePath(), tree.toString());
        FileExploreActivity activity = launch();
        TestStorage.waitUntil(() -> listed(activity).size() == 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Either there is no dialog or it is not showing; the saved grant skips the prompt.
        assertTrue(dialog == null || !dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aTagOfThePathBarGoesBackToItsFolder() throws Exception {
        // Adds a four-level chain under Photos, so every folder in the walk has a single child.
        TestStorage.write(new File(usb, "Photos/2024/May/Week1/p.txt"), "p");
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + ":");
        RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        SpUtils.putString2(usb.getAbsolutePath(), tree.toString());
        FileExploreActivity activity = launch();
        TestStorage.waitUntil(() -> listed(activity).size() == 3);
        // Each step clicks the first name and waits until the listing holds only the second.
        String[][] steps = {{"Photos", "2024"}, {"2024", "May"}, {"May", "Week1"}, {"Week1", "p.txt"}};
        for (String[] step : steps) {
            RecyclerView list = recycler(activity);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            // The entry's position is looked up by name in the adapter data, so the walk does not
            // depend on the order of the root listing.
            list.findViewHolderForAdapterPosition(listed(activity).indexOf(step[0])).itemView.performClick();
            idle();
            TestStorage.waitUntil(() -> listed(activity).equals(Arrays.asList(step[1])));
        }

        // tags: the volume, then Photos, 2024, May, Week1; tapping 2024 goes back two levels
        Fragment top = null;
        // Takes the last UsbExploreFragment returned, as recycler() does.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof UsbExploreFragment) top = f;
        ViewGroup pathBar = top.getView().findViewById(R.id.path_container);
        // Five tags: the volume plus the four folders entered.
        assertEquals(5, pathBar.getChildCount());
        // Index 2 is 2024; after tapping it, both the file stack and the back stack drop to two
        // entries.
        pathBar.getChildAt(2).performClick();
        idle();
        TestStorage.waitUntil(() -> listed(activity).equals(Arrays.asList("May")));
        assertEquals(2, activity.getFileStack().size());
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void extractingOntoTheVolumeReplacesALongerFile() throws Exception {
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + ":");
        RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        SpUtils.putString2(usb.getAbsolutePath(), tree.toString());
        // The same volume in the public volume list, as a removable one.
        shadowOf((StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder(VOLUME, usb, "USB", android.os.Process.myUserHandle(), "mounted").setIsRemovable(true).build());
        File rar = tmp.newFile("pack.rar");
        // A stored RAR holding a.txt with the content "new".
        ArchiveTaskTest.writeStoredRar(rar, new String[]{"a.txt"}, new String[]{"new"});
        // The existing a.txt is longer than the archived one, so the assertion below only passes
        // if extraction truncates the file instead of leaving the old tail behind.
        TestStorage.write(new File(usb, "a.txt"), "an older and longer text");
        // Counts either callback, so the wait ends on success or failure; the content assertion
        // then tells which happened.
        AtomicInteger done = new AtomicInteger();
        // A bare Activity only hosts the dialog that ExtractTask is given.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ExtractTask(new AlertDialog.Builder(activity).setView(R.layout.unzip_dialog).show(), new JavaFileEntry(rar),
                usb.getAbsolutePath(), new ExtractTask.ExtractCallback() {
            public void onSuccess(String targetDir) { done.incrementAndGet(); }
            public void onFailure() { done.incrementAndGet(); }
            public void onCancel() { }
            public void onAbort() { }
        }).start();
        TestStorage.waitUntil(() -> done.get() > 0);
        assertEquals("new", TestStorage.read(new File(usb, "a.txt")));
    }

    /** The intent the home storage card builds for this volume. */
    private FileExploreActivity launch() {
        SdInfo card = new SdInfo(usb.getAbsolutePath(), false, true, 0, 0, "USB device");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExploreActivity.class).putExtra("data", card);
        FileExploreActivity activity = Robolectric.buildActivity(FileExploreActivity.class, intent).setup().get();
        // Idles so that the Allow dialog or the listing has started before the caller inspects it.
        idle();
        return activity;
    }

    /** Makes the hidden StorageManager.getVolumes report a mounted USB volume at the folder. */
    private static void mountUsbVolume(File folder) throws Exception {
        // A public volume on a disk flagged as USB; below, its state is set to mounted, and path
        // and internalPath both point at the folder.
        VolumeInfo volume = new VolumeInfo("public:8,1", VolumeInfo.TYPE_PUBLIC, new DiskInfo("disk:8,0", DiskInfo.FLAG_USB), null);
        // fsUuid equals the folder name, which is the volume id used in document ids and in the
        // dialog tips.
        volume.fsUuid = folder.getName();
        volume.path = folder.getAbsolutePath();
        volume.internalPath = folder.getAbsolutePath();
        volume.state = VolumeInfo.STATE_MOUNTED;
        // Proxy for the hidden service: getVolumes returns the one volume, and every other call
        // returns false, 0, 0L or null according to its return type. Returning null for a
        // primitive return type would throw when it is unboxed.
        IStorageManager service = (IStorageManager) Proxy.newProxyInstance(IStorageManager.class.getClassLoader(),
                new Class<?>[]{IStorageManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getVolumes")) return new VolumeInfo[]{volume};
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    return null;
                });
        StorageManager sm = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
        // Replaces StorageManager's private service field by reflection, so its hidden calls reach
        // the proxy; this only works while the field is named mStorageManager.
        Field field = StorageManager.class.getDeclaredField("mStorageManager");
        field.setAccessible(true);
        field.set(sm, service);
    }

    /**
     * Searches only storage_name labels. From the matching label it climbs until it reaches a view
     * tagged with an SdInfo, which is the card that carries the volume's info. Returns null if no
     * card label matches.
     */
    private static View cardNamed(View root, String name) {
        if (root instanceof TextView && root.getId() == R.id.storage_name && name.contentEquals(((TextView) root).getText())) {
            View v = root;
            while (!(v.getTag() instanceof SdInfo)) v = (View) v.getParent();
            return v;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = cardNamed(((ViewGroup) root).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Null until the fragment and its view exist, so callers that poll during startup see an empty
     * listing rather than an error.
     */
    private static RecyclerView recycler(FileExploreActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        Fragment top = null;
        for (Fragment f : fragments) if (f instanceof UsbExploreFragment) top = f;
        return top == null || top.getView() == null ? null : top.getView().findViewById(R.id.recyclerview);
    }

    @SuppressWarnings("unchecked")
    private static List<String> listed(FileExploreActivity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = recycler(activity);
        if (list == null) return names;
        // Names come from the adapter's data rather than from bound views, so entries count even
        // when they are not laid out.
        List<FileEntry2> data = ((BaseCleanerAdapter<FileEntry2>) list.getAdapter()).getData();
        if (data != null) {
            for (FileEntry2 e : data) names.add(e.getName());
        }
        return names;
    }

    /**
     * Runs every task queued on the main looper.
     */
    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Serves a folder as the volume "<folder name>" (document id "<volume>:<relative path>") for
     * the single-document and child-document queries DocumentFile and the listing make.
     */
    public static class FolderProvider extends ContentProvider {
        static File root;

        private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Maps an id such as VOLUME:Music/song.mp3 to root/Music/song.mp3; an empty path means the
         * root itself. Returns null when there is no colon or the prefix is not the root's name,
         * and query turns that into an empty cursor.
         */
        private static File fileOf(String documentId) {
            int colon = documentId.indexOf(':');
            if (colon < 0 || !documentId.substring(0, colon).equals(root.getName())) return null;
            String rel = documentId.substring(colon + 1);
            return rel.isEmpty() ? root : new File(root, rel);
        }

        /**
         * Inverse of fileOf. Relativizing URIs gives a slash-separated path; a directory's URI
         * ends in a slash, which is trimmed. So root/Music becomes VOLUME:Music, and the root
         * itself becomes VOLUME:.
         */
        private static String idOf(File file) {
            String rel = root.toURI().relativize(file.toURI()).getPath();
            if (rel.endsWith("/")) rel = rel.substring(0, rel.length() - 1);
            return root.getName() + ":" + rel;
        }

        private static void addRow(MatrixCursor cursor, File file) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, idOf(file));
            row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
            // Directories get the directory MIME type; every file gets the same generic type.
            row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
            row.add(Document.COLUMN_SIZE, file.length());
            row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Columns follow the caller's projection when one is given; addRow sets values by
            // column name, so values for columns outside the projection are dropped.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
            File file = fileOf(DocumentsContract.getDocumentId(uri));
            if (file == null || !file.exists()) return cursor;
            // Child-listing URIs end in the children segment; any other document URI returns the
            // single row for that document.
            if ("children".equals(uri.getLastPathSegment())) {
                File[] children = file.listFiles();
                // listFiles returns null for a regular file, which gives an empty listing.
                if (children != null) {
                    for (File child : children) addRow(cursor, child);
                }
            } else {
                addRow(cursor, file);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string passes through ParcelFileDescriptor.parseMode, so the caller's
            // choice of read, write or truncate reaches the file.
            return ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * getType, insert, delete and update return only null or zero; the tests use only queries
         * and opened files.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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
