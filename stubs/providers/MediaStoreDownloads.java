/*
 * Stand-in for the phone's MediaStore provider (authority "media"), Downloads collection only, for runs and tests
 * under Robolectric, which has no system providers. It keeps real files under <storage root>/<relative_path>, the
 * same folder that ExternalStorageDocuments serves as "primary:", and answers only what LanHelper.copyToMediaStore,
 * createNomediaFolder, ensureDisplayName and DownloadsIndex ask of content://media/external/downloads:
 * insert (_display_name, relative_path, mime_type; is_pending is taken and ignored), query (projection of _id,
 * _display_name, relative_path; selection "col=? AND col=?"), update (_display_name, mime_type; is_pending ignored),
 * delete, getType and openFile. Like the real one, an insert whose name is taken in that folder gets " (n)"
 * added to its name. Tests and the start attach it with info() and register it under MediaStore.AUTHORITY.
 */
package providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreDownloads extends ContentProvider {
    private static final class Row {
        String name;
        String relativePath;
        String mimeType;
    }

    private final Map<Long, Row> rows = new LinkedHashMap<>();
    private long nextId = 1;
    private final File root;

    /** Files already under storageRoot/Download are listed as they are. */
    public MediaStoreDownloads(File storageRoot) {
        root = storageRoot;
        scan(new File(storageRoot, "Download"), "Download/");
    }

    /** What the system declares for this provider. */
    public static ProviderInfo info() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        info.exported = true;
        return info;
    }

    private void scan(File folder, String relativePath) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file, relativePath + file.getName() + "/");
            } else {
                Row row = new Row();
                row.name = file.getName();
                row.relativePath = relativePath;
                // Scanned files are always typed application/octet-stream in this stub, whereas
                // the real MediaStore infers the MIME type from the file extension.
                row.mimeType = "application/octet-stream";
                rows.put(nextId++, row);
            }
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File fileOf(Row row) {
        return new File(new File(root, row.relativePath), row.name);
    }

    private synchronized boolean taken(String relativePath, String name, Row except) {
        for (Row row : rows.values()) {
            if (row != except && row.relativePath.equals(relativePath) && row.name.equalsIgnoreCase(name)) return true;
        }
        return new File(new File(root, relativePath), name).exists();
    }

    private Row rowOf(Uri uri) throws FileNotFoundException {
        Row row = uri.getPathSegments().size() > 2 ? rows.get(ContentUris.parseId(uri)) : null;
        if (row == null) throw new FileNotFoundException("No item " + uri);
        return row;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Row row = new Row();
        String name = values.getAsString("_display_name");
        String relativePath = values.getAsString("relative_path");
        if (relativePath == null) relativePath = "Download/";
        if (!relativePath.endsWith("/")) relativePath += "/";
        row.relativePath = relativePath;
        // Without mime_type this stub stores application/octet-stream, whereas the real MediaStore
        // derives the type from the display name's extension.
        row.mimeType = values.containsKey("mime_type") ? values.getAsString("mime_type") : "application/octet-stream";
        String unique = name;
        int dot = name.lastIndexOf('.');
        for (int n = 1; taken(relativePath, unique, null); n++) {
            unique = dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")";
        }
        row.name = unique;
        File file = fileOf(row);
        try {
            file.getParentFile().mkdirs();
            if (!file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        long id = nextId++;
        rows.put(id, row);
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String[]> terms = new ArrayList<>();
        if (selection != null && !selection.trim().isEmpty()) {
            String[] parts = selection.split("(?i)\\s+AND\\s+");
            for (int i = 0; i < parts.length; i++) {
                String[] term = parts[i].split("=");
                if (term.length != 2 || !term[1].trim().equals("?")) {
                    // Only equality terms joined by AND with ? placeholders are understood here,
                    // whereas the real provider accepts any SQL selection.
                    throw new IllegalArgumentException("Unsupported selection: " + selection);
                }
                terms.add(new String[] {term[0].trim(), selectionArgs[i]});
            }
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        Long only = uri.getPathSegments().size() > 2 ? ContentUris.parseId(uri) : null;
        // sortOrder is ignored in this stub, and rows come back in insertion order, unlike the
        // real provider, which applies it.
        for (Map.Entry<Long, Row> entry : rows.entrySet()) {
            if (only != null && !only.equals(entry.getKey())) continue;
            Object[] values = new Object[projection.length];
            boolean match = true;
            for (String[] term : terms) {
                match &= term[1].equals(String.valueOf(valueOf(entry.getKey(), entry.getValue(), term[0])));
            }
            if (!match) continue;
            for (int i = 0; i < projection.length; i++) values[i] = valueOf(entry.getKey(), entry.getValue(), projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    private Object valueOf(long id, Row row, String column) {
        switch (column) {
            case "_id": return id;
            case "_display_name": return row.name;
            case "relative_path": return row.relativePath;
            // Only _id, _display_name and relative_path are served in this stub, and any other
            // column throws, while the real MediaStore also answers columns such as mime_type and
            // _size.
            default: throw new IllegalArgumentException("Unknown column " + column);
        }
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Row row;
        try {
            row = rowOf(uri);
        } catch (FileNotFoundException e) {
            return 0;
        }
        if (values.containsKey("_display_name")) {
            String name = values.getAsString("_display_name");
            if (!name.equals(row.name) && !taken(row.relativePath, name, row)) {
                File from = fileOf(row);
                File to = new File(from.getParentFile(), name);
                if (from.renameTo(to)) row.name = name;
            }
        }
        if (values.containsKey("mime_type")) row.mimeType = values.getAsString("mime_type");
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            Row row = rowOf(uri);
            fileOf(row).delete();
            rows.remove(ContentUris.parseId(uri));
            return 1;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        try {
            return rowOf(uri).mimeType;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Row row;
        synchronized (this) {
            row = rowOf(uri);
        }
        return ParcelFileDescriptor.open(fileOf(row), ParcelFileDescriptor.parseMode(mode));
    }
}
