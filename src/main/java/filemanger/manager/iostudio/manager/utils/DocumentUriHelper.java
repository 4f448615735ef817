/*
 * Maps file paths on storage roots to Storage Access Framework document uris, then deletes,
 * renames and creates documents through DocumentsContract. A path's root is resolved to a tree uri
 * that was saved in SpUtils under the disk-root key. Any removable-volume prefix is stripped, and
 * the remaining segments are walked one at a time with findChild. findChild answers from the
 * shared childIdCache when a cached child still exists. Otherwise it queries the provider by
 * display name and replaces that parent's cache entry. deleteFile, renameFile and
 * getOrCreateDocumentUri drop or extend cache entries so later lookups see their changes.
 */
package filemanger.manager.iostudio.manager.utils;

import android.content.ContentResolver;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.view.StoragePermissionHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.Analytics;

public class DocumentUriHelper {

    // child document ids already looked up, per parent tree uri
    private static final ArrayList<Pair<Uri, ArrayList<String>>> childIdCache = new ArrayList<>();

    /**
     * Returns null, not an empty list, when the app holds no persisted grants, so callers such as
     * hasPersistedUri must check for null.
     */
    public static List<String> getPersistedUriStrings() {
        List<UriPermission> list = MyApplication.getInstance().getContentResolver().getPersistedUriPermissions();
        if (!list.isEmpty()) {
            ArrayList<String> result = new ArrayList<>();
            for (UriPermission uriPermission : list) {
                result.add(uriPermission.getUri().toString());
            }
            return result;
        } else {
            return null;
        }
    }



    /**
     * getUriForPath reads entries back using the disk root path as the key, so grants meant for
     * path lookups must be saved under that key.
     */
    public static void saveUri(String key, Uri uri) {
        SpUtils.putString2(key, uri.toString());
    }

    public static String loadUriString(String key) {
        if (key == null) {
            return null;
        }
        return SpUtils.getString2(key, null);
    }

    /**
     * A null key and a missing entry both give null rather than an exception.
     */
    public static Uri loadUri(String key) {
        if (key == null) {
            return null;
        }
        String str = SpUtils.getString2(key, null);
        return str == null ? null : Uri.parse(str);
    }

    /**
     * Gives the tree uri saved for the storage root that contains the path, or null when no grant
     * was saved for that root.
     */
    public static Uri getUriForPath(String str) {
        return loadUri(StoragePermissionHelper.findDiskRoot(str));
    }

    /**
     * Compares exact uri strings, so a document uri lying beneath a granted tree does not count as
     * persisted.
     */
    public static boolean hasPersistedUri(String str) {
        List<String> list = getPersistedUriStrings();
        return list != null && str != null && list.contains(str);
    }

    /**
     * Flag 2 is Intent.FLAG_GRANT_WRITE_URI_PERMISSION. Any failure to release is only logged.
     */
    public static void releaseUriPermission(Uri uri) {
        try {
            MyApplication.getInstance().getContentResolver().releasePersistableUriPermission(uri, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Probes access by running a document-id query. Success means only that the query did not
     * throw, whatever rows it returned, and the cursor is closed at once.
     */
    public static boolean canQueryUri(String str) {
        if (str != null) {
            Uri parse = Uri.parse(str);
            try {
                MyApplication application = MyApplication.getInstance();
                // Document uris are used as given. Tree uris are first turned into the document
                // uri of the tree root.
                Uri data = DocumentsContract.isDocumentUri(application, parse) ?
                        DocumentFile.fromSingleUri(application, parse).getUri() :
                        DocumentFile.fromTreeUri(application, parse).getUri();
                StreamUtils.closeQuietly(application.getContentResolver().query(data, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null));
                return true;
            } catch (Exception unused) {
                return false;
            }
        }
        return false;
    }

    /**
     * Only document uris are accepted. Null or a tree uri returns false without contacting the
     * provider.
     */
    public static boolean deleteDocumentUri(Uri uri) {
        MyApplication application = MyApplication.getInstance();
        if (uri != null && DocumentsContract.isDocumentUri(application, uri)) {
            try {
                return DocumentsContract.deleteDocument(application.getContentResolver(), uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns false for null and true for a file that no longer exists. Otherwise it returns the
     * provider's delete result. Every exception is logged to analytics with its message and
     * reported as false.
     */
    public static boolean deleteFile(File file) {
        boolean deleted = true;
        if (file == null) {
            return false;
        }

        if (!file.exists()) {
            return true;
        }

        try {
            Uri uri = resolveDocumentUri(file);
            // deleted is false when the file could not be resolved, so the cache is then left
            // untouched.
            deleted = uri != null && DocumentsContract.deleteDocument(MyApplication.getInstance().getContentResolver(), uri);
            if (deleted) {
                // drop the cache entry of the closest cached parent
                synchronized (childIdCache) {
                    // Picks the cached parent whose uri string is the longest prefix of the
                    // deleted uri. With cached parents P and P%2Fsub, deleting a document under
                    // P%2Fsub drops only the P%2Fsub entry and keeps P's ids.
                    Pair match = null;
                    for (Pair pair : childIdCache) {
                        if (uri.toString().startsWith(((Uri) pair.first).toString())) {
                            if (match == null || ((Uri) pair.first).toString().length() > ((Uri) match.first).toString().length()) {
                                match = pair;
                            }
                        }
                    }
                    if (match != null) {
                        childIdCache.remove(match);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logEvent("DeleteFailed", e.getMessage());
            deleted = false;
        }
        return deleted;
    }

    /**
     * Trims the new name, resolves the document without creating anything, and renames it through
     * the provider. If resolution throws, the method returns false at once.
     */
    public static boolean renameFile(File file, String newName) {
        Uri uri;

        String strTrim = newName.trim();

        boolean renamed = false;
        try {
            uri = resolveDocumentUri(file);
        }  catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }

        try {
            renamed = uri != null && DocumentsContract.renameDocument(MyApplication.getInstance().getContentResolver(), uri, strTrim) != null;
            // The nearest cached parent is dropped whenever the uri resolved, even if the rename
            // returned null, so the next findChild queries the provider again.
            if (uri != null) {
                // drop the cache entry of the closest cached parent
                synchronized (childIdCache) {
                    Pair match = null;
                    for (Pair pair : childIdCache) {
                        if (uri.toString().startsWith(((Uri) pair.first).toString())) {
                            if (match == null || ((Uri) pair.first).toString().length() > ((Uri) match.first).toString().length()) {
                                match = pair;
                            }
                        }
                    }
                    if (match != null) {
                        childIdCache.remove(match);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Two provider exceptions, recognised only by their message text, are counted as a
            // successful rename. Any other exception leaves renamed false.
            if (e instanceof SQLiteConstraintException && e.getMessage() != null && e.getMessage().contains("UNIQUE constraint failed: files._data")) {
                renamed = true;
            } else if (e instanceof NullPointerException && e.getMessage() != null && e.getMessage().contains("samsung.android.providers.media.scan.SecScan.logToDb")) {
                renamed = true;
            }
        }

        return renamed;
    }

    /**
     * Unlike renameFile, this takes the document uri directly, does not trim the name and leaves
     * childIdCache untouched.
     */
    public static boolean renameDocument(Uri uri, String str) {
        boolean z = false;
        try {
            if (DocumentsContract.renameDocument(MyApplication.getInstance().getContentResolver(), uri, str) != null) {
                z = true;
            }
            return z;
        } catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }
    }

    /**
     * Walks the slash-separated path str under uri, reusing children that findChild finds and
     * creating the missing ones. z asks for the final segment to be a directory. Returns null if a
     * createDocument call returns null, and does not record created ids in childIdCache.
     */
    public static Uri createDocumentPath(Uri uri, String str, boolean z) throws FileNotFoundException {
        MyApplication application = MyApplication.getInstance();
        Uri data = DocumentsContract.isDocumentUri(application, uri) ? DocumentFile.fromSingleUri(application, uri).getUri() : DocumentFile.fromTreeUri(application, uri).getUri();
        // Dropping a leading slash stops split from producing an empty first segment, as "/a/b"
        // would give "", "a", "b".
        if (str.startsWith("/")) {
            str = str.substring(1);
        }
        if (str.contains("/")) {
            String[] split = str.split("/");
            int i = 0;
            for (String str2 : split) {
                Uri findChild = findChild(data, str2);
                // i counts the segments visited so far, so i >= split.length holds only on the
                // last one. For "a/b.txt" with z false, a is created as a directory and b.txt gets
                // the mime type StorageFiles gives for str.
                i++;
                if (findChild == null) {
                    // only the last segment may be created as a file
                    data = DocumentsContract.createDocument(application.getContentResolver(), data, i >= split.length && !z ? StorageFiles.getMimeType(str) : "vnd.android.document/directory", str2);
                    if (data == null) {
                        return null;
                    }
                } else {
                    data = findChild;
                }
            }
            return data;
        }
        Uri findChild2 = findChild(data, str);
        // A single segment is returned if it exists, or else created as a directory or a file
        // according to z.
        return findChild2 == null ? DocumentsContract.createDocument(application.getContentResolver(), data, z ? "vnd.android.document/directory" : StorageFiles.getMimeType(str), str) : findChild2;
    }

    /**
     * Resolves file to a document uri under its saved tree grant, creating any missing parent
     * directories. The last segment is created as a file when z is true and as a directory when z
     * is false. Returns null when no grant is stored or a step yields a null uri.
     */
    public static Uri getOrCreateDocumentUri(File file, boolean z) throws FileNotFoundException {
        String str;
        String[] split;
        // Only the last name is trimmed of surrounding whitespace; parent directory names are used
        // as they are.
        if (!file.getName().equals(file.getName().trim())) {
            file = new File(file.getParentFile(), file.getName().trim());
        }
        Uri uriForPath = getUriForPath(file.getAbsolutePath());
        if (uriForPath == null) {
            return null;
        }
        // fromTreeUri turns the stored grant into the tree root document uri that the walk starts
        // from.
        DocumentFile fromTreeUri = DocumentFile.fromTreeUri(MyApplication.getInstance(), uriForPath);
        if (fromTreeUri == null) {
            return null;
        }
        Uri uri = fromTreeUri.getUri();
        // The first removable root that prefixes the path is stripped, so for a removable root R,
        // R/Music/a.mp3 walks Music and then a.mp3. Paths on no removable root keep their whole
        // absolute path.
        List<String> existingRemovablePaths = DiskUtils.getExistingRemovablePaths();
        String str2 = null;
        if (existingRemovablePaths != null) {
            Iterator<String> it = existingRemovablePaths.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                String next = it.next();
                if (file.getAbsolutePath().startsWith(next)) {
                    str2 = next;
                    break;
                }
            }
        }
        if (str2 != null) {
            str = file.getAbsolutePath().substring(str2.length());
        } else {
            str = file.getAbsolutePath();
        }
        if (str.startsWith("/")) {
            str = str.substring(1);
        }
        if (str.contains("/")) {
            split = str.split("/");
        } else {
            split = new String[]{str};
        }
        Uri uri2 = null;
        for (int i = 0; i < split.length; i++) {
            String str3 = split[i];
            if (uri == null) {
                return null;
            }
            Uri findChild = findChild(uri, str3);
            // For a non-final segment, an existing directory is reused or a new one is created,
            // and the walk descends into it. If creation returns null, uri becomes null and the
            // next pass returns null.
            if (i < split.length - 1) {
                if (findChild == null) {
                    uri2 = DocumentsContract.createDocument(MyApplication.getInstance().getContentResolver(), uri, "vnd.android.document/directory", str3);
                    if (uri2 != null) {
                        // Recording the created id under its parent lets the next findChild on
                        // that parent hit the cache without a provider query.
                        addChildId(uri, DocumentsContract.getDocumentId(uri2));
                    }
                } else {
                    uri2 = findChild;
                }
                uri = uri2;
            } else if (z) {
                if (findChild != null) {
                    uri2 = findChild;
                } else {
                    String mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath()));
                    if (mimeTypeFromExtension == null) {
                        mimeTypeFromExtension = "*/*";
                    }
                    uri2 = DocumentsContract.createDocument(MyApplication.getInstance().getContentResolver(), uri, mimeTypeFromExtension, str3);
                    if (uri2 != null) {
                        addChildId(uri, DocumentsContract.getDocumentId(uri2));
                    }
                }
            } else if (findChild != null) {
                // When z is false, the last segment is returned as found or else created as a
                // directory, and the method returns straight away.
                return findChild;
            } else {
                Uri createDocument = DocumentsContract.createDocument(MyApplication.getInstance().getContentResolver(), uri, "vnd.android.document/directory", str3);
                if (createDocument != null) {
                    addChildId(uri, DocumentsContract.getDocumentId(createDocument));
                }
                return createDocument;
            }
        }
        // Reached only when z is true, holding the found or created last document.
        return uri2;
    }

    /**
     * Looks up the document for a path without creating anything. Returns null when the grant, the
     * tree or the final segment is missing. Exceptions, including a SecurityException from
     * findChild, are logged and give null.
     */
    public static Uri findDocumentUri(String str) {
        Uri uri = null;
        try {
            Uri uriForPath = getUriForPath(str);
            if (uriForPath == null) {
                return null;
            }
            DocumentFile fromTreeUri = DocumentFile.fromTreeUri(MyApplication.getInstance(), uriForPath);
            if (fromTreeUri == null) {
                return null;
            }
            Uri uri2 = fromTreeUri.getUri();
            List<String> existingRemovablePaths = DiskUtils.getExistingRemovablePaths();
            String str2 = null;
            if (existingRemovablePaths != null) {
                Iterator<String> it = existingRemovablePaths.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    String next = it.next();
                    if (str.startsWith(next)) {
                        str2 = next;
                        break;
                    }
                }
            }
            if (str2 != null) {
                str = str.substring(str2.length());
            }
            if (str.startsWith("/")) {
                str = str.substring(1);
            }
            // A path with no slash is treated as a single segment.
            String[] split = str.contains("/") ? str.split("/") : new String[]{str};
            for (int i = 0; i < split.length; i++) {
                String str3 = split[i];
                if (uri2 == null) {
                    return null;
                }
                Uri findChild = findChild(uri2, str3);
                if (i < split.length - 1) {
                    if (findChild != null) {
                        uri2 = findChild;
                    }
                } else if (findChild != null) {
                    uri = findChild;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Returns the size column of the document found for the path. Gives 0 when no document is
     * found, the query returns no row, or any exception occurs.
     */
    public static long getFileSize(String str) {
        Uri findDocumentUri = findDocumentUri(str);
        long j = 0;
        try {
            if (findDocumentUri != null) {
                Uri buildDocumentUriUsingTree = DocumentsContract.buildDocumentUriUsingTree(findDocumentUri, DocumentsContract.getDocumentId(findDocumentUri));
                Cursor query = MyApplication.getInstance().getContentResolver().query(buildDocumentUriUsingTree, new String[]{DocumentsContract.Document.COLUMN_SIZE}, null, null, null);
                // This block closes the cursor on every path. If closing fails after a read error,
                // the close error is added as suppressed to the read error, which is then caught
                // and logged below.
                Throwable th = null;
                try {
                    while (query != null) {
                        try {
                            if (!query.moveToNext()) {
                                break;
                            } else if (query.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE) != -1) {
                                j = query.getLong(0);
                            }
                        } catch (Throwable th2) {
                            th = th2;
                            throw th2;
                        }
                    }
                    if (query != null) {
                        query.close();
                    }
                } catch (Throwable th3) {
                    if (query != null) {
                        if (th != null) {
                            try {
                                query.close();
                            } catch (Throwable th4) {
                                th.addSuppressed(th4);
                            }
                        } else {
                            query.close();
                        }
                    }
                    throw th3;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return j;
    }

    /**
     * Follows each slash-separated segment from uri with findChild and returns null at the first
     * missing one. A null str gives null, and nothing is ever created.
     */
    public static Uri findChildPath(Uri uri, String str) {
        if (str == null) {
            return null;
        }
        if (str.startsWith("/")) {
            str = str.substring(1);
        }
        if (str.contains("/")) {
            String[] split = str.split("/");
            int i = 0;
            while (i < split.length) {
                uri = findChild(uri, split[i]);
                if (uri != null) {
                    i++;
                } else {
                    return null;
                }
            }
            return uri;
        }
        return findChild(uri, str);
    }

    /**
     * Read-only counterpart of getOrCreateDocumentUri: it strips the removable root the same way
     * but needs every segment to exist, returning null at the first miss. deleteFile and
     * renameFile rely on it.
     */
    public static Uri resolveDocumentUri(File file) {
        String str;
        String[] split;
        Uri uriForPath = getUriForPath(file.getAbsolutePath());
        if (uriForPath == null) {
            return null;
        }
        Uri uri = DocumentFile.fromTreeUri(MyApplication.getInstance(), uriForPath).getUri();
        List<String> existingRemovablePaths = DiskUtils.getExistingRemovablePaths();
        String str2 = null;
        if (existingRemovablePaths != null) {
            Iterator<String> it = existingRemovablePaths.iterator();
            while (true) {
                if (it.hasNext()) {
                    String next = it.next();
                    if (file.getAbsolutePath().startsWith(next)) {
                        str2 = next;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        if (str2 != null) {
            str = file.getAbsolutePath().substring(str2.length());
        } else {
            str = file.getAbsolutePath();
        }
        if (str.startsWith("/")) {
            str = str.substring(1);
        }
        if (str.contains("/")) {
            split = str.split("/");
        } else {
            split = new String[]{str};
        }
        Uri uri2 = null;
        for (int i = 0; i < split.length; i++) {
            uri2 = findChild(uri, split[i]);
            if (uri2 == null) {
                return null;
            }
            // uri advances only past non-final segments, so after the loop uri2 is the last
            // segment's document and uri is its parent.
            if (i < split.length - 1) {
                uri = uri2;
            }
        }
        return uri2;
    }

    /**
     * Adds the id to the parent's existing entry, or creates an entry when the parent has none.
     * Duplicate ids are not filtered out.
     */
    private static void addChildId(Uri uri, String str) {
        synchronized (childIdCache) {
            Iterator<Pair<Uri, ArrayList<String>>> it = childIdCache.iterator();
            while (it.hasNext()) {
                Pair<Uri, ArrayList<String>> next = it.next();
                if (next.first.equals(uri)) {
                    next.second.add(str);
                    return;
                }
            }
            ArrayList<String> arrayList = new ArrayList<String>();
            arrayList.add(str);
            childIdCache.add(Pair.<Uri, ArrayList<String>>create(uri, arrayList));
        }
    }

    /**
     * Returns the document uri of the child named str under a tree document uri, comparing names
     * without regard to case. A cached match is returned only while the document still exists.
     * Otherwise the provider is queried by display name, and the parent's cache entry is replaced
     * with the returned ids.
     */
    public static Uri findChild(Uri uri, String str) {
        Uri uriMatchChildByName;
        Uri childUri = uri;
        Log.i("DocumentUriHelper", "findFile: " + Uri.decode(childUri.toString()));
        Iterator<Pair<Uri, ArrayList<String>>> it = new ArrayList<Pair<Uri, ArrayList<String>>>(childIdCache).iterator();
        while (it.hasNext()) {
            Pair<Uri, ArrayList<String>> next = it.next();
            if (next.first.equals(childUri) && (uriMatchChildByName = matchChildByName(childUri, next.second, str)) != null) {
                // Only the first cached entry for this parent that yields a name match is tried
                // before falling back to the query.
                if (DocumentFile.fromSingleUri(MyApplication.getInstance(), uriMatchChildByName).exists()) {
                    return uriMatchChildByName;
                }
                // cached id is stale, query the provider again
                break;
            }
        }
        ContentResolver contentResolver = MyApplication.getInstance().getContentResolver();
        // matchChildByName still checks the name of each returned id, so the result does not
        // depend on the provider honouring the display-name selection.
        Uri buildChildDocumentsUriUsingTree = DocumentsContract.buildChildDocumentsUriUsingTree(childUri, DocumentsContract.getDocumentId(childUri));
        ArrayList<String> arrayList = new ArrayList<>();
        try {
            Cursor query = contentResolver.query(buildChildDocumentsUriUsingTree, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, "_display_name=?", new String[]{str}, null);
            Throwable th = null;
            try {
                if (query != null) {
                    while (query.moveToNext()) {
                        try {
                            arrayList.add(query.getString(0));
                        } catch (Throwable th2) {
                            th = th2;
                            throw th2;
                        }
                    }
                }
                if (query != null) {
                    query.close();
                }
            } catch (Throwable th3) {
                if (query != null) {
                    if (th != null) {
                        try {
                            query.close();
                        } catch (Throwable th4) {
                            th.addSuppressed(th4);
                        }
                    } else {
                        query.close();
                    }
                }
                throw th3;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Permission failures reach callers as a new SecurityException without a message.
            // Other errors fall through with an empty list, which removes the parent's cache
            // entry.
            if (e instanceof SecurityException) {
                throw new SecurityException();
            }
        }
        synchronized (childIdCache) {
            Iterator<Pair<Uri, ArrayList<String>>> it2 = childIdCache.iterator();
            Pair<Uri, ArrayList<String>> pair = null;
            while (it2.hasNext()) {
                Pair<Uri, ArrayList<String>> next2 = it2.next();
                if (next2.first.equals(childUri)) {
                    pair = next2;
                }
            }
            if (pair != null) {
                childIdCache.remove(pair);
            }
            // An empty result drops the parent's entry instead of caching an empty list.
            if (!arrayList.isEmpty()) {
                childIdCache.add(Pair.create(childUri, arrayList));
            }
        }
        return matchChildByName(childUri, arrayList, str);
    }

    // matches the last path segment of each document id against the name
    private static Uri matchChildByName(Uri uri, ArrayList<String> arrayList, String str) {
        // Ids are read as root:relative/path. The part after the first colon is cut to its last
        // slash segment and compared ignoring case, so id "root:Music/Song.mp3" matches
        // "song.mp3". Ids without a colon, or with nothing after it, are skipped. Returns null
        // when no id matches.
        String[] split;
        Iterator it = new ArrayList(arrayList).iterator();
        while (true) {
            Uri buildDocumentUriUsingTree = null;
            if (!it.hasNext()) {
                return null;
            }
            String str2 = (String) it.next();
            if (str2.contains(":") && (split = str2.split(":")) != null && split.length > 1) {
                String str3 = split[1];
                if (str3.contains("/")) {
                    str3 = str3.substring(str3.lastIndexOf("/") + 1);
                }
                if (str3.equalsIgnoreCase(str)) {
                    buildDocumentUriUsingTree = DocumentsContract.buildDocumentUriUsingTree(uri, str2);
                }
                if (buildDocumentUriUsingTree != null) {
                    return buildDocumentUriUsingTree;
                }
            }
        }
    }

}
