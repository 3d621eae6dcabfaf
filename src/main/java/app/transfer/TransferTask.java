/*
 * A Runnable whose mode picks one of six steps, arranged in pairs where the first step does the
 * work and hands its outcome to the second through runOnUiThread. Mode 0 copies a content URI into
 * a new file and posts mode 2, which records the resulting SourceItem. Mode 1 fetches a device
 * identity and posts mode 3, which adds or updates a favorite. Mode 4 exports files into a
 * document tree and posts mode 5, which reports the result. Each outcome is either a value or a
 * Failure wrapping the caught Throwable, so the second step runs even after an error.
 */
package app.transfer;

import android.app.AlertDialog;
import android.net.Uri;
import android.provider.DocumentsContract;

import cn.drasazo.android.MainActivity;

import com.adehehe.fling.R;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import result.Failure;
import result.Result;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public final class TransferTask implements Runnable {
    /**
     * Selects the branch in run; any value other than 0 to 4 takes the export-report branch.
     */
    public final int mode;
    public final Object value;
    public final Object extra;
    public final MainActivity activity;

    public TransferTask(MainActivity mainActivity, Object obj, Object obj2, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.value = obj;
        this.extra = obj2;
    }

    /**
     * Builds a mode 3 task, where value holds the dialog to dismiss and extra holds the outcome of
     * the identity lookup.
     */
    public TransferTask(AlertDialog alertDialog, Object obj, MainActivity mainActivity) {
        this.mode = 3;
        this.value = alertDialog;
        this.extra = obj;
        this.activity = mainActivity;
    }

    /**
     * Mode 5: value is Unit or Failure, and extra is the exported file list whose size is
     * reported.
     */
    public TransferTask(Object obj, MainActivity mainActivity, ArrayList arrayList) {
        this.mode = 5;
        this.value = obj;
        this.activity = mainActivity;
        this.extra = arrayList;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object fail;
        String empty = "";
        MainActivity activity = this.activity;
        Object value = this.value;
        Object obj = this.extra;
        switch (mode) {
            case 0:
                Uri uri = (Uri) value;
                try {
                    String queryDisplayName = activity.queryDisplayName(uri);
                    // Without a display name, the fallback is "clipboard-" plus the current time
                    // in milliseconds plus ".jpg".
                    if (queryDisplayName == null) {
                        queryDisplayName = "clipboard-" + System.currentTimeMillis() + ".jpg";
                    }
                    String sanitizeFileName = activity.sanitizeFileName(queryDisplayName);
                    File outgoingDirectory = activity.getOutgoingDirectory();
                    // Each import gets its own random clipboard-<UUID> subdirectory, so two
                    // imports with the same sanitized name land in different folders; uniqueFileIn
                    // then places the file inside it.
                    StringBuilder sb = new StringBuilder("clipboard-");
                    sb.append(UUID.randomUUID());
                    File clipboardDirectory = new File(outgoingDirectory, sb.toString());
                    clipboardDirectory.mkdirs();
                    File uniqueFileIn = activity.uniqueFileIn(clipboardDirectory, sanitizeFileName);
                    InputStream openInputStream = activity.getContentResolver().openInputStream(uri);
                    // A null stream becomes an IllegalStateException carrying the error_read_file
                    // message, which the outer catch wraps as a Failure.
                    if (openInputStream != null) {
                        // If copying fails, the output and then the input stream are passed to
                        // closeWithSuppressed with the error before it is rethrown. On success,
                        // the plain close calls close them in the same order.
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(uniqueFileIn);
                            try {
                                LanHelper.copyStream(openInputStream, fileOutputStream);
                            } catch (Throwable th3) {
                                try {
                                    throw th3;
                                } catch (Throwable th4) {
                                    LanHelper.closeWithSuppressed(fileOutputStream, th3);
                                    throw th4;
                                }
                            }
                            fileOutputStream.close();
                        } catch (Throwable th5) {
                            try {
                                throw th5;
                            } catch (Throwable th6) {
                                LanHelper.closeWithSuppressed(openInputStream, th5);
                                throw th6;
                            }
                        }
                        openInputStream.close();
                        String absolutePath = uniqueFileIn.getAbsolutePath();
                        Intrinsics.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
                        // Mask 184 leaves the URI, byte count, entries and text null and sets
                        // isClipboardImage true. The item points at the copied file rather than
                        // the source URI.
                        fail = new SourceItem(absolutePath, "image", sanitizeFileName, null, null, null, null, 184);
                    } else {
                        String string = activity.getString(R.string.error_read_file, sanitizeFileName);
                        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                        throw new IllegalStateException(string.toString());
                    }
                } catch (Throwable th7) {
                    fail = new Failure(th7);
                }
                // extra is the caller's optional callback, and it is forwarded as mode 2's extra.
                activity.runOnUiThread(new TransferTask(activity, fail, (Function0) obj, 2));
                return;
            case 1:
                String payload = (String) value;
                try {
                    activity.getClass();
                    fail = MainActivity.fetchIdentity(payload);
                } catch (Throwable th8) {
                    fail = new Failure(th8);
                }
                // extra carries the dialog that mode 3 dismisses once the lookup ends.
                AlertDialog alertDialog = (AlertDialog) obj;
                activity.runOnUiThread(new TransferTask(alertDialog, fail, activity));
                return;
            case 2:
                Function0 callback = (Function0) obj;
                try {
                    // The pending count drops by one but never below zero, so 3 becomes 2 and 0
                    // stays 0. This happens for failures too.
                    int i = activity.itemCount - 1;
                    if (i < 0) {
                        i = 0;
                    }
                    activity.itemCount = i;
                    // On success the SourceItem is appended and the attachment views are redrawn.
                    if (!(value instanceof Failure)) {
                        SourceItem sourceItem = (SourceItem) value;
                        activity.attachments.add(sourceItem);
                        activity.refreshAttachmentViews();
                    }
                    Throwable exceptionOf = Result.exceptionOf(value);
                    // A null message becomes an empty string in the error_file_import toast.
                    if (exceptionOf != null) {
                        String message = exceptionOf.getMessage();
                        if (message != null) {
                            empty = message;
                        }
                        String string2 = activity.getString(R.string.error_file_import, empty);
                        Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                        activity.showToast(string2);
                        return;
                    }
                    return;
                } finally {
                    // This runs on every exit from the branch, including the returns above and any
                    // thrown exception.
                    if (callback != null) {
                        callback.invoke();
                    }
                }
            case 3:
                AlertDialog alertDialog2 = (AlertDialog) value;
                // The dialog is dismissed first, whether the lookup succeeded or failed.
                alertDialog2.dismiss();
                if (!(obj instanceof Failure)) {
                    FavoriteIdentity favoriteIdentity = (FavoriteIdentity) obj;
                    // A linear search for the first favorite with the same endpointId; fail is
                    // reused to hold the match, or null when there is none.
                    Iterator it = activity.favoriteDevices.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            fail = null;
                            break;
                        } else {
                            fail = it.next();
                            if (Intrinsics.areEqual(((FavoriteDevice) fail).endpointId, favoriteIdentity.endpointId)) {
                                break;
                            }
                        }
                    }
                    FavoriteDevice favoriteDevice = (FavoriteDevice) fail;
                    if (favoriteDevice != null) {
                        // A known device keeps its alias but takes the fresh code, online state
                        // and ticket, and identityChanged is cleared before saving.
                        String code = favoriteIdentity.code;
                        Intrinsics.checkNotNullParameter(code, "<set-?>");
                        favoriteDevice.code = code;
                        favoriteDevice.identityChanged = false;
                        favoriteDevice.online = favoriteIdentity.online;
                        favoriteDevice.ticket = favoriteIdentity.ticket;
                        activity.saveFavoriteDevices();
                        activity.refreshFavoriteDevices();
                        String string3 = activity.getString(R.string.device_already_favorite);
                        Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
                        activity.showToast(string3);
                    } else {
                        // A new device is offered under its reported name, or under the default
                        // remote name when that name is blank. Confirming the dialog adds it
                        // through FavoriteAction kind 1.
                        String str = favoriteIdentity.name;
                        if (StringsKt.isBlank(str)) {
                            str = activity.getString(R.string.remote_device_default_name);
                            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
                        }
                        activity.showFavoriteDialog(str, new FavoriteAction(activity, favoriteIdentity));
                    }
                }
                if (Result.exceptionOf(obj) != null) {
                    TextUtils2.showStringResource(R.string.favorite_verification_failed, activity, "getString(...)");
                    return;
                }
                return;
            case 4:
                Uri uri2 = (Uri) value;
                ArrayList arrayList = (ArrayList) obj;
                try {
                    // Turns the picked tree URI into the URI of the tree's root document, which
                    // each file is exported under.
                    Uri buildDocumentUriUsingTree = DocumentsContract.buildDocumentUriUsingTree(uri2, DocumentsContract.getTreeDocumentId(uri2));
                    // Files are exported in list order. The first exception stops the loop,
                    // leaving later files unexported, and becomes the Failure.
                    Iterator it2 = arrayList.iterator();
                    while (it2.hasNext()) {
                        File file = (File) it2.next();
                        Intrinsics.checkNotNull(file);
                        Intrinsics.checkNotNull(buildDocumentUriUsingTree);
                        activity.exportToDocument(file, buildDocumentUriUsingTree);
                    }
                    fail = Unit.INSTANCE;
                } catch (Throwable th9) {
                    fail = new Failure(th9);
                }
                // The same list is passed to mode 5 so its size can be reported.
                activity.runOnUiThread(new TransferTask(fail, activity, arrayList));
                return;
            default:
                // On success two toasts are shown: files_exported with the full list size (for
                // example 3 for three files), then text_098.
                if (!(value instanceof Failure)) {
                    Unit done = (Unit) value;
                    String string4 = activity.getString(R.string.files_exported, Integer.valueOf(((ArrayList) obj).size()));
                    Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
                    activity.showToast(string4);
                    String string5 = activity.getString(R.string.text_098);
                    Intrinsics.checkNotNullExpressionValue(string5, "getString(...)");
                    activity.showToast(string5);
                }
                Throwable exceptionOf3 = Result.exceptionOf(value);
                // A null message becomes an empty string in the error_export toast.
                if (exceptionOf3 != null) {
                    String message2 = exceptionOf3.getMessage();
                    if (message2 != null) {
                        empty = message2;
                    }
                    String string6 = activity.getString(R.string.error_export, empty);
                    Intrinsics.checkNotNullExpressionValue(string6, "getString(...)");
                    activity.showToast(string6);
                    return;
                }
                return;
        }
    }
}
