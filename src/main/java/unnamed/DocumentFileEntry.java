/*
 * Adapts a storage access framework content URI to FileEntry2, backed by a DocumentFile resolved
 * from that URI. Most queries go to the DocumentFile. listFiles, however, asks the content
 * resolver for all children in one query and hands each child its name, id, time, size and parent
 * URI, which the getters then prefer over new lookups. Paths are URI strings, not file system
 * paths.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.utils.StreamUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocumentFileEntry implements FileEntry2 {

    /**
     * Set by resolveDocumentFile; stays null when resolution throws on a new entry.
     */
    private DocumentFile documentFile;
    private Uri uri;
    private String name;
    private long lastModified;
    /**
     * Filled in by listFiles for children; otherwise it is derived from the DocumentFile's URI on
     * the first listFiles call.
     */
    private String documentId;
    private Uri parentUri;
    private long size;
    private ContentResolver contentResolver;

    public void setParentUri(Uri parentUri) {
        this.parentUri = parentUri;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public DocumentFileEntry(Uri uri) {
        this.uri = uri;
        contentResolver = MyApplication.getInstance().getContentResolver();
        resolveDocumentFile(uri);
    }

    public void setUri(Uri uri) {
        this.uri = uri;
        resolveDocumentFile(uri);
    }

    public DocumentFileEntry(String uri) {
        this(Uri.parse(uri));
    }

    /**
     * A document URI becomes a single-document view, and any other URI is treated as a tree URI.
     * If either call throws, the error is printed and documentFile keeps its earlier value: null
     * for a new entry, or the old document after setUri.
     */
    private void resolveDocumentFile(Uri uri) {
        try {
            if (DocumentsContract.isDocumentUri(MyApplication.getInstance(), uri)) {
                documentFile = DocumentFile.fromSingleUri(MyApplication.getInstance(), uri);
            } else {
                documentFile = DocumentFile.fromTreeUri(MyApplication.getInstance(), uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean delete() {
        return documentFile.delete();
    }

    @Override
    public boolean mkdirs(String dirPath) {
        return false;
    }

    /**
     * A missing or unresolved DocumentFile is not final. A fresh single-document view of uri is
     * checked before false is returned.
     */
    @Override
    public boolean exists() {
        if (documentFile == null || !documentFile.exists()) {
            if (uri != null) {
                DocumentFile temp = DocumentFile.fromSingleUri(MyApplication.getInstance(), uri);
                return temp != null && temp.exists();
            }
            return false;
        }
        return true;
    }

    /**
     * The URI string serves as the path, so getPath and getAbsolutePath give the same value.
     */
    @Override
    public String getAbsolutePath() {
        return uri.toString();
    }

    @Override
    public String getPath() {
        return getAbsolutePath();
    }

    /**
     * Prefers the name set by listFiles. Otherwise it asks the DocumentFile, or gives an empty
     * string when none was resolved.
     */
    @Override
    public String getName() {
        return name == null ? (documentFile == null ? "" : documentFile.getName()) : name;
    }

    @Override
    public String getParentPath() {
        DocumentFile parent = documentFile.getParentFile();
        // Single documents often have no parent here, so parentUri, which listFiles sets to the
        // child-query URI, is used instead. Without one, the tree root built from this URI is used.
        if (parent == null && parentUri == null) {
            return DocumentFile.fromTreeUri(MyApplication.getInstance(), uri).getUri().toString();
        }
        return parent == null ? parentUri.toString() : parent.getUri() + "";
    }

    /**
     * Without a DocumentFile parent, an entry for the tree root built from uri is returned, as in
     * the last case of getParentPath. Unlike getParentPath, this method never consults parentUri.
     */
    @Override
    public FileEntry2 getParentFile() {
        DocumentFile parent = documentFile.getParentFile();
        if (parent == null) {
            return new DocumentFileEntry(DocumentFile.fromTreeUri(MyApplication.getInstance(), uri).getUri());
        }
        return new DocumentFileEntry(parent.getUri());
    }

    /**
     * Builds a fresh single-document view on each call instead of using the cached DocumentFile.
     */
    @Override
    public boolean isDirectory2() {
        return DocumentFile.fromSingleUri(MyApplication.getInstance(), uri).isDirectory();
    }

    @Override
    public boolean isFile() {
        return !isDirectory2();
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A stored zero means unset and falls back to the DocumentFile, or to zero when none was
     * resolved. getLength treats size the same way, so a provider value of zero also triggers the
     * lookup.
     */
    @Override
    public long getLastModified() {
        return lastModified == 0 ? (documentFile == null ? 0 : documentFile.lastModified()) : lastModified;
    }

    @Override
    public long getLength() {
        return size == 0 ? documentFile.length() : size;
    }

    /**
     * Lists the children with one child-documents query over the tree and reads the columns by
     * position in the projection order: id, name, last modified, size. Each child URI is built
     * from this entry's uri and the child's id. A failed query returns null, and a
     * SecurityException also posts PermissionDeniedEvent. A null cursor gives an empty array.
     */
    @Override
    public FileEntry2[] listFiles() {
        if (documentId == null) {
            documentId = DocumentsContract.getDocumentId(documentFile.getUri());
        }
        Uri childUri;
        childUri = DocumentsContract.buildChildDocumentsUriUsingTree(documentFile.getUri(), documentId);

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(childUri, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_LAST_MODIFIED, DocumentsContract.Document.COLUMN_SIZE
            }, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SecurityException) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new PermissionDeniedEvent());
            }
            return null;
        }

        List<DocumentFileEntry> list = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            String cDocumentId = cursor.getString(0);
            String cName = cursor.getString(1);
            long cLastModified = cursor.getLong(2);
            long cSize = cursor.getLong(3);
            Uri cUri = DocumentsContract.buildDocumentUriUsingTree(this.uri, cDocumentId);

            DocumentFileEntry child = new DocumentFileEntry(cUri);
            child.setParentUri(childUri);
            child.setName(cName);
            child.setDocumentId(cDocumentId);
            child.setLastModified(cLastModified);
            child.setSize(cSize);
            list.add(child);
        }
        StreamUtils.closeQuietly(cursor);

        return list.toArray(new FileEntry2[list.size()]);
    }

    /**
     * Only dest's name is used, so the document is renamed in place. If renameDocument throws,
     * success is still reported when an entry exists at the URI from buildRenamedUri. Otherwise
     * the exception is printed and false is returned.
     */
    @Override
    public boolean renameTo(FileEntry2 dest) {
        boolean result;
        try {
            Uri uri = DocumentsContract.renameDocument(contentResolver, this.uri, dest.getName());
            result = uri != null;
        } catch (Exception e) {
            if (buildRenamedUri(this.uri.toString(), dest.getName()).exists()) {
                result = true;
            } else {
                e.printStackTrace();
                result = false;
            }
        }

        return result;
    }

    // Decodes the uri, cuts it after its last '/' or ':' (whichever comes later)
    // and appends the new name there.
    private DocumentFileEntry buildRenamedUri(String oriParentUriPath, String dstName) {
        oriParentUriPath = Uri.decode(oriParentUriPath);
        int lastIndexColon = oriParentUriPath.lastIndexOf(":");
        int lastIndexSlash = oriParentUriPath.lastIndexOf("/");
        String renamedParentUri;
        String prefix;
        if (lastIndexSlash > lastIndexColon) {
            renamedParentUri = oriParentUriPath.substring(0, lastIndexSlash);
            if (!renamedParentUri.endsWith("/")) {
                prefix = "/";
            } else {
                prefix = "";
            }
        } else {
            renamedParentUri = oriParentUriPath.substring(0, lastIndexColon);
            if (!renamedParentUri.endsWith(":")) {
                prefix = ":";
            } else {
                prefix = "";
            }
        }
        return new DocumentFileEntry(renamedParentUri + prefix + dstName.trim());
    }

    /**
     * No java.io.File stands behind a content URI, so null is returned.
     */
    @Override
    public File getFile() {
        return null;
    }

    @Override
    public boolean canRead() {
        return documentFile.canRead();
    }

    @Override
    public boolean canWrite() {
        return documentFile.canWrite();
    }
}
