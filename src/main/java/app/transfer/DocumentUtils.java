/*
 * Helpers for naming files in a document tree: guessing a MIME type from a file name, and choosing
 * a child name that does not collide, ignoring case, with names already in a folder.
 * uniqueChildName reads the folder's existing names and cleans the requested name. It then asks
 * numberedName for "name(1)", "name(2)" and so on until one is free.
 */
package app.transfer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public abstract class DocumentUtils {
    // Multi-part archive extensions that stay together when a number is inserted into a name.
    public static final List compoundExtensions;

    static {
        List extensions;
        extensions = CollectionsKt.listOf(new String[]{".tar.bz2", ".tar.lzma", ".tar.zst", ".tar.gz", ".tar.xz",
                ".tar.lz", ".tar.br"});
        compoundExtensions = extensions;
    }

    /**
     * Looks up the text after the last dot, lowercased, so "Photo.JPG" looks up "jpg". A name
     * without a dot looks up an empty extension, and any lookup with no match yields
     * application/octet-stream.
     */
    public static String mimeTypeOf(String str) {
        Intrinsics.checkNotNullParameter(str, "name");
        String extension = StringsKt.substringAfterLast(str, '.', "");
        Locale locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        String lowerCase = extension.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");

        String mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerCase);
        return mimeTypeFromExtension == null ? "application/octet-stream" : mimeTypeFromExtension;
    }

    /**
     * Lists the children of the tree document and returns a name not among them. The requested
     * name is cut to its last segment after '/' or '\', trimmed, and replaced by "item" when
     * blank, "." or "..". Example: "docs/a.txt" in a folder holding "A.TXT" and "a(1).txt" tries
     * a.txt, then a(1).txt, and returns a(2).txt.
     */
    public static String uniqueChildName(ContentResolver contentResolver, Uri uri, String str) throws IOException, IllegalAccessException, InvocationTargetException {
        Cursor cursorQuery;
        String numbered;
        int i2 = 1;
        Uri uriBuildChildDocumentsUriUsingTree = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        // Lowercased display names of the folder's current children; it stays empty when the query
        // returns no cursor.
        LinkedHashSet<String> existingNames = new LinkedHashSet<>();

        cursorQuery = contentResolver.query(uriBuildChildDocumentsUriUsingTree, new String[]{"_display_name"}, null, null, null);
        if (cursorQuery != null) {
            try {
                int columnIndex = cursorQuery.getColumnIndex("_display_name");
                if (columnIndex >= 0) {
                    while (cursorQuery.moveToNext()) {
                        String string = cursorQuery.getString(columnIndex);
                        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                        Locale locale2 = Locale.ROOT;
                        Intrinsics.checkNotNullExpressionValue(locale2, "ROOT");
                        String lowerCase = string.toLowerCase(locale2);
                        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                        existingNames.add(lowerCase);
                    }
                }
            } catch (Throwable th) {
                // On any failure the cursor is closed with the error attached as suppressed
                // context, and the original error propagates to the caller.
                try {
                    throw th;
                } finally {
                    LanHelper.closeWithSuppressed(cursorQuery, th);
                }
            }
            cursorQuery.close();
        }
        String afterSlash = StringsKt.substringAfterLast(str, '/', str);
        String candidate = StringsKt.trim(StringsKt.substringAfterLast(afterSlash, '\\', afterSlash)).toString();
        if (StringsKt.isBlank(candidate) || candidate.equals(".") || candidate.equals("..")) {
            candidate = null;
        }
        if (candidate == null) {
            candidate = "item";
        }
        Locale locale3 = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale3, "ROOT");
        String lowerCase2 = candidate.toLowerCase(locale3);
        Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
        // Names are compared in lowercase, but the caller gets the candidate back in its original
        // case.
        if (!existingNames.contains(lowerCase2)) {
            return candidate;
        }
        String lowerCase3;
        do {
            numbered = numberedName(candidate, i2);
            Locale locale4 = Locale.ROOT;
            Intrinsics.checkNotNullExpressionValue(locale4, "ROOT");
            lowerCase3 = numbered.toLowerCase(locale4);
            Intrinsics.checkNotNullExpressionValue(lowerCase3, "toLowerCase(...)");
            i2++;
        } while (existingNames.contains(lowerCase3));
        return numbered;
    }

    /**
     * Inserts "(n)" before the extension, so "report.pdf" with 2 gives "report(2).pdf". An n of 0
     * or less returns the name unchanged.
     */
    public static String numberedName(String str, int i2) {
        Object match;
        Number splitAt;
        Intrinsics.checkNotNullParameter(str, "name");
        if (i2 <= 0) {
            return str;
        }
        String str2 = null;
        Iterator it = compoundExtensions.iterator();
        while (true) {
            if (!it.hasNext()) {
                match = null;
                break;
            }
            Object next = it.next();
            String str3 = (String) next;
            // Compound extensions match regardless of case and only when something precedes them,
            // so "backup.TAR.GZ" with 1 becomes "backup(1).TAR.GZ". A bare ".tar.gz" falls to the
            // last-dot rule and gives ".tar(1).gz".
            if (str.length() > str3.length() && StringsKt.endsWith(str, str3, true)) {
                match = next;
                break;
            }
        }
        String compound = (String) match;
        if (compound != null) {
            splitAt = Integer.valueOf(str.length() - compound.length());
        } else {
            splitAt = null;
        }
        if (splitAt == null) {
            int dotIndex = StringsKt.lastIndexOf(str, '.', StringsKt.getLastIndex(str), false);
            // A dot at index 0 or at the very end does not count as an extension, so ".profile"
            // becomes ".profile(1)" and "notes." becomes "notes.(1)".
            splitAt = (dotIndex > 0 && dotIndex < StringsKt.getLastIndex(str)) ? Integer.valueOf(dotIndex) : null;
        }
        String strSubstring = null;
        if (splitAt != null) {
            strSubstring = str.substring(0, splitAt.intValue());
            Intrinsics.checkNotNullExpressionValue(strSubstring, "substring(...)");
        } else {
            strSubstring = str;
        }
        if (splitAt != null) {
            str2 = str.substring(splitAt.intValue());
            Intrinsics.checkNotNullExpressionValue(str2, "substring(...)");
        }
        return strSubstring + '(' + i2 + ')' + (str2 == null ? "" : str2);
    }
}
