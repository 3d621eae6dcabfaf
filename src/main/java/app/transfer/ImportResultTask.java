/*
 * Runnable used for importing a folder and for reporting import errors, with kind selecting the
 * step. Kind 0 walks a picked document tree, builds a folder SourceItem or a Failure, and hands
 * that outcome back to the UI thread through runOnUiThread as a kind 1 task. Kind 1 adds a
 * successful item to the activity's attachments and confirms with a toast, or shows the folder
 * error toast for a Failure. Any other kind takes a Throwable and shows the file import error.
 */
package app.transfer;

import android.net.Uri;
import android.provider.DocumentsContract;

import cn.drasazo.android.MainActivity;

import com.adehehe.fling.R;

import base.Failure;
import base.Result;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public final class ImportResultTask implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final Object result;

    /**
     * Shortcut for kind 1, which delivers the folder outcome.
     */
    public ImportResultTask(Object obj, MainActivity activity) {
        this.kind = 1;
        this.result = obj;
        this.activity = activity;
    }

    public ImportResultTask(int kind, MainActivity activity, Object result2) {
        this.kind = kind;
        this.activity = activity;
        this.result = result2;
    }

    @Override
    public final void run() {
        String displayName2;
        Object obj = this.result;
        MainActivity activity = this.activity;

        switch (kind) {
            case 0:
                // Imports a picked document tree as a folder attachment
                Uri uri = (Uri) obj;
                Object value;
                try {
                    // The tree's root document id; together with the tree URI it gives the root
                    // document's URI for the name lookup.
                    String documentId = DocumentsContract.getTreeDocumentId(uri);
                    Uri rootUri = DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
                    Intrinsics.checkNotNull(rootUri);

                    String queryDisplayName = activity.queryDisplayName(rootUri);
                    // Falls back to "FlingFolder" when the provider returns no name.
                    displayName2 = queryDisplayName == null ? "FlingFolder" : queryDisplayName;

                    String sanitizeFileName = activity.sanitizeFileName(displayName2);
                    Intrinsics.checkNotNull(documentId);

                    // contentFiles starts with a directory entry for the folder itself with size
                    // 0, and is passed to collectTreeFiles with the tree URI, root id and
                    // sanitized folder name.
                    ArrayList contentFiles = new ArrayList(
                            Arrays.asList(
                                    new ContentEntry[]{new ContentEntry(sanitizeFileName, null, true, 0L)}
                            )
                    );

                    MainActivity.collectTreeFiles(uri, activity, contentFiles, documentId, sanitizeFileName);

                    String uriString = uri.toString();
                    Intrinsics.checkNotNullExpressionValue(uriString, "toString(...)");

                    ArrayList selectedEntry = new ArrayList();
                    // Directory entries are excluded, so only files count toward the size.
                    for (Object itemEntry : contentFiles) {
                        Object entry = itemEntry;
                        if (!((ContentEntry) entry).isDirectory) {
                            selectedEntry.add(entry);
                        }
                    }

                    // Example: files of 100 and 250 bytes give a total of 350; directory entries
                    // add nothing.
                    long totalSize = 0L;
                    Iterator selectedSize = selectedEntry.iterator();
                    while (selectedSize.hasNext()) {
                        totalSize += ((ContentEntry) selectedSize.next()).byteCount;
                    }
                    value = new SourceItem(uriString, "folder", sanitizeFileName, uri, Long.valueOf(totalSize), contentFiles, null, 192);
                } catch (Throwable th) {
                    // Any error during the walk, including a failed null check, becomes a Failure
                    // instead of propagating.
                    value = new Failure(th);
                }

                // The outcome is posted back whether it is a success or a Failure.
                activity.runOnUiThread(new ImportResultTask(value, activity));
                return;
            case 1:
                // On success the item is added, the attachment views are redrawn and the folder
                // name is shown in a toast.
                if (!(obj instanceof Failure)) {
                    SourceItem sourceItem = (SourceItem) obj;
                    activity.attachments.add(sourceItem);
                    activity.refreshAttachmentViews();

                    String folderMessage = activity.getString(R.string.folder_added, sourceItem.name);
                    Intrinsics.checkNotNullExpressionValue(folderMessage, "getString(...)");
                    activity.showToast(folderMessage);
                }

                // The error branch checks the same value through Result.exceptionOf; a null
                // message is shown as empty text.
                Throwable error = Result.exceptionOf(obj);
                if (error != null) {
                    displayName2 = error.getMessage();
                    if (displayName2 == null) {
                        displayName2 = "";
                    }

                    String folderError = activity.getString(R.string.error_folder_import, displayName2);
                    Intrinsics.checkNotNullExpressionValue(folderError, "getString(...)");

                    activity.showToast(folderError);
                }
                return;
            default:
                // The default kind expects a Throwable as its payload; a null message becomes an
                // empty string in the toast.
                Throwable t = (Throwable) obj;
                String errorMessage = t.getMessage();
                if (errorMessage == null) {
                    errorMessage = "";
                }

                String fileError = activity.getString(R.string.error_file_import, errorMessage);
                Intrinsics.checkNotNullExpressionValue(fileError, "getString(...)");
                activity.showToast(fileError);
        }
    }
}
