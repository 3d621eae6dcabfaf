/*
 * Builds an index of the shared Downloads collection once, at construction. The index maps each
 * normalized relative folder path to the set of lower-cased display names in that folder. Keys and
 * names are lower-cased with the root locale, so callers must normalize the same way for lookups
 * to match. Rows missing either column are skipped. A null cursor becomes an IOException with a
 * localized message.
 */
package app.transfer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.adehehe.fling.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class DownloadsIndex {

    /**
     * Insertion-ordered, so folders appear in the order their first file was returned. Each value
     * is a LinkedHashSet, so duplicate names in one folder collapse to one entry.
     */
    public final LinkedHashMap filesByFolder;

    public DownloadsIndex(Context context) throws IOException, IllegalAccessException, InvocationTargetException {
        Intrinsics.checkNotNullParameter(context, "context");

        filesByFolder = new LinkedHashMap();
        ContentResolver contentResolver = context.getContentResolver();
        Uri externalDownloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        String[] projection = {"relative_path", "_display_name"};
        // There is no selection or sort order, so every row the resolver returns for Downloads is
        // read.
        Cursor query = contentResolver.query(externalDownloads, projection, null, null, null);

        if (query == null) {
            String string = context.getString(R.string.error_list_received_files);
            throw new IOException(string);
        }

        Cursor cursor = query;

        try {
            // A missing column throws here, inside the try, so the cursor still goes through the
            // close on the failure path.
            int pathColumn = cursor.getColumnIndexOrThrow("relative_path");
            int nameColumn = cursor.getColumnIndexOrThrow("_display_name");

            // Groups lower-cased file names by their normalized folder
            while (cursor.moveToNext()) {
                // displayName holds the relative_path value, and sortOrder below holds the
                // _display_name value.
                String displayName = cursor.getString(pathColumn);
                if (displayName == null) continue;

                String sortOrder = cursor.getString(nameColumn);
                if (sortOrder == null) continue;

                LinkedHashMap linkedHashMap = filesByFolder;
                String normalizePath = normalizePath(displayName);
                // The folder's set is created the first time that folder is seen.
                Object orPut = linkedHashMap.get(normalizePath);
                if (orPut == null) {
                    orPut = new LinkedHashSet();
                    linkedHashMap.put(normalizePath, orPut);
                }

                Locale rootLocale = Locale.ROOT;
                Intrinsics.checkNotNullExpressionValue(rootLocale, "ROOT");
                // Example: "Report.PDF" in "Download/Work/" is stored as "report.pdf" under
                // "download/work".
                String lowerCaseName = sortOrder.toLowerCase(rootLocale);
                Intrinsics.checkNotNullExpressionValue(lowerCaseName, "toLowerCase(...)");

                ((Set) orPut).add(lowerCaseName);
            }

        } catch (Throwable wrote) {
            // The original error is rethrown after the cursor and the error are passed to
            // LanHelper.closeWithSuppressed.
            try {
                throw wrote;
            } finally {
                LanHelper.closeWithSuppressed(cursor, wrote);
            }
        }

        // Reached only on success; the failure path closes the cursor in the finally above.
        cursor.close();
    }

    /**
     * Backslashes become slashes, trailing slashes are dropped and the result is lower-cased, so
     * the whole relative path is the key. Example: "Download\Fling/" becomes "download/fling".
     */
    public static String normalizePath(String path) {
        String replacedChar = StringsKt.replace(path, '\\', '/', false);
        String afterLast = StringsKt.trimEnd(replacedChar, new char[]{'/'});

        Locale rootLocale = Locale.ROOT;
        String localeName = "ROOT";
        String expression = "toLowerCase(...)";
        // The lower-casing uses the root locale; the two other strings only label the null checks
        // in toLowerCaseIn.
        return TextUtils2.toLowerCaseIn(rootLocale, localeName, afterLast, rootLocale, expression);
    }
}
