/*
 * Stand-in for the phone's external-storage documents provider (authority com.android.externalstorage.documents),
 * for runs and tests under Robolectric, which has no system providers. It speaks the documents protocol (document,
 * tree and children URIs; "android:createDocument" calls, as DocumentsContract makes them) over a folder that
 * plays the shared storage: the document id "primary:<path>" is <storage root>/<path>, as
 * LanHelper.pathToDocumentUri writes them. It answers what the pickers' results, collectTreeFiles, DocumentUtils,
 * TransferService.copyRootsToUri/copyFolderToUri and exportToDocument use: query of a document and of a folder's
 * children (also through tree URIs), open for reading and writing, create (a taken name gets " (n)" added, as the
 * real one does). A plain ContentProvider, not a DocumentsProvider: Robolectric's ContentResolver queries
 * with the selection form that DocumentsProvider refuses. Tests and the start attach it with info() and register it
 * under AUTHORITY.
 */
package providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ExternalStorageDocuments extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String PRIMARY = "primary:";

    private final File root;

    public ExternalStorageDocuments(File storageRoot) {
        root = storageRoot;
    }

    /** What the system declares for this provider. */
    public static ProviderInfo info() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        return info;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File fileOf(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(PRIMARY)) throw new FileNotFoundException("No document " + documentId);
        String path = documentId.substring(PRIMARY.length());
        File file = path.isEmpty() ? root : new File(root, path);
        if (!file.exists()) throw new FileNotFoundException("No document " + documentId);
        return file;
    }

    private String idOf(File file) {
        String path = root.toURI().relativize(file.toURI()).getPath();
        return PRIMARY + (path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
    }

    private void addRow(MatrixCursor cursor, File file) {
        String name = file.equals(root) ? "primary" : file.getName();
        String mimeType = file.isDirectory() ? Document.MIME_TYPE_DIR : mimeTypeOf(name);
        int flags = Document.FLAG_SUPPORTS_WRITE | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0);
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, idOf(file));
        row.add(Document.COLUMN_DISPLAY_NAME, name);
        row.add(Document.COLUMN_MIME_TYPE, mimeType);
        row.add(Document.COLUMN_SIZE, file.isDirectory() ? null : file.length());
        row.add(Document.COLUMN_FLAGS, flags);
    }

    private static String mimeTypeOf(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type == null ? "application/octet-stream" : type;
    }

    /** document/{id}, tree/{tree}/document/{id} or tree/{tree}, each with an optional /children. */
    private static String documentIdOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 4 && "document".equals(segments.get(2)) ? segments.get(3) : segments.get(1);
    }

    private static Uri uriLike(Uri uri, String documentId) {
        return DocumentsContract.isTreeUri(uri) ? DocumentsContract.buildDocumentUriUsingTree(uri, documentId)
                : DocumentsContract.buildDocumentUri(AUTHORITY, documentId);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        try {
            File file = fileOf(documentIdOf(uri));
            if (!"children".equals(uri.getLastPathSegment())) {
                addRow(cursor, file);
                return cursor;
            }
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) addRow(cursor, child);
            }
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        try {
            File file = fileOf(documentIdOf(uri));
            return file.isDirectory() ? Document.MIME_TYPE_DIR : mimeTypeOf(file.getName());
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(documentIdOf(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        String displayName = extras.getString(Document.COLUMN_DISPLAY_NAME);
        String newId;
        try {
            File file = fileOf(documentIdOf(uri));
            if ("android:createDocument".equals(method)) {
                newId = createDocument(file, extras.getString(Document.COLUMN_MIME_TYPE), displayName);
            } else {
                return super.call(method, arg, extras);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI, uriLike(uri, newId));
        return out;
    }

    private String createDocument(File parent, String mimeType, String displayName) throws IOException {
        boolean folder = Document.MIME_TYPE_DIR.equals(mimeType);
        String name = displayName.replace('/', '_');
        int dot = folder ? -1 : name.lastIndexOf('.');
        File file = new File(parent, name);
        for (int n = 1; file.exists(); n++) {
            file = new File(parent, dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")");
        }
        if (folder ? !file.mkdir() : !file.createNewFile()) throw new IOException("Could not create " + file);
        return idOf(file);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }
}
