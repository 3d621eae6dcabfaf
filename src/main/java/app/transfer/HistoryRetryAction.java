/*
 * Runs one history-row action each time it is invoked, using the mode fixed at construction
 * together with the captured activity and entry. Most modes hand off directly to a MainActivity
 * method. The folder mode finds a document URI, first from the entry's own items and then from the
 * receive tree, and tries a directory viewer and then a folder picker. The retry mode rebuilds the
 * source list, puts saved previews in place of text files that are gone, and checks that every
 * source can still be reached. It then chooses pairing-code, room-code or ticket delivery from the
 * entry's fields.
 */
package app.transfer;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import cn.drasazo.android.MainActivity;

import com.adehehe.fling.R;

import kotlin.collections.CollectionsKt;
import kotlin.Unit;
import core.Failure;
import core.Result;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs one action on a history entry, chosen by mode: 0 toggles expansion, 1 and any unknown mode
 * cancel the task, 2 declines and 3 accepts the request, 4 opens the received folder, 5 retries
 * the transfer. Every branch returns Unit, and failures show a string message to the user.
 */
public final class HistoryRetryAction implements Function0 {
    /**
     * Fixed for each instance, and any value above 5 falls to the default branch.
     */
    public final int mode;
    public final HistoryRecord item;
    public final MainActivity activity;

    /**
     * Shortcut for mode 0, the expand toggle.
     */
    public HistoryRetryAction(HistoryRecord item, MainActivity activity) {
        mode = 0;
        this.item = item;
        this.activity = activity;
    }

    public HistoryRetryAction(MainActivity activity, HistoryRecord entry, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = entry;
    }

    @Override
    public final Object invoke() {
        Unit done = Unit.INSTANCE;
        HistoryRecord item = this.item;
        MainActivity activity = this.activity;
        Object result;
        switch (mode) {
            case 0:
                {
                    // Flips expanded and redraws the task list, so invoking twice restores the
                    // original state.
                    item.expanded ^= true;
                    activity.refreshTasks();
                    result = done;
                    break;
                }
            case 1:
                {
                    activity.cancelTask(item);
                    result = done;
                    break;
                }
            case 2:
                {
                    activity.respondToRequest(item.id, false);
                    result = done;
                    break;
                }
            case 3:
                {
                    activity.respondToRequest(item.id, true);
                    result = done;
                    break;
                }
            case 4:
                {
                    Object detail2;
                    {
                        // First top-level entry that knows its parent folder
                        Iterator iterator2 = item.itemDetails.iterator();
                        while (true) {
                            if (!iterator2.hasNext()) {
                                detail2 = null;
                                break;
                            } else {
                                Object element2 = iterator2.next();
                                TransferItemDetail detail = (TransferItemDetail) element2;
                                // Backslashes become slashes and leading or trailing slashes are
                                // trimmed, so "\docs\a.txt" becomes "docs/a.txt" and is skipped as
                                // nested, while "/a.txt" becomes "a.txt" and qualifies when its
                                // parentUri is not blank.
                                String normalized = StringsKt.trim(StringsKt.replace(detail.relativePath, '\\', '/', false), new char[]{'/'});
                                Intrinsics.checkNotNullParameter(normalized, "<this>");
                                if (!(StringsKt.indexOf(normalized, '/', 0, false) >= 0) && !StringsKt.isBlank(detail.parentUri)) {
                                    detail2 = element2;
                                    break;
                                }
                            }
                        }
                    }
                    TransferItemDetail folderDetail = (TransferItemDetail) detail2;
                    String folderUri = folderDetail == null ? null : folderDetail.parentUri;

                    // The entry's recorded tree comes first. The activity's currently selected
                    // tree is used only when that is blank, and if there is none either, ""
                    // selects the default Downloads location below.
                    String treeUri = item.receiveTreeUri;
                    if (StringsKt.isBlank(treeUri)) {
                        Uri selectedTreeUri = activity.getReceiveTreeUri();
                        treeUri = selectedTreeUri == null ? null : selectedTreeUri.toString();
                        if (treeUri == null) {
                            treeUri = "";
                        }
                    }
                    String treeFolderUri;
                    // Turns the tree URI into a document URI for the tree's root. Any exception
                    // leaves treeFolderUri null, which ends in the missing-file message unless an
                    // item folder was found.
                    if (!StringsKt.isBlank(treeUri)) {
                        Object attempt2;
                        try {
                            Uri treeUriValue2 = Uri.parse(treeUri);
                            String documentId2 = DocumentsContract.getTreeDocumentId(treeUriValue2);
                            attempt2 = DocumentsContract.buildDocumentUriUsingTree(treeUriValue2, documentId2).toString();
                        } catch (Throwable error) {
                            attempt2 = new Failure(error);
                        }
                        treeFolderUri = attempt2 instanceof Failure ? null : (String)attempt2;
                    } else {
                        // With no tree chosen, this points at DrasaZo/Received inside the public
                        // Downloads directory on the primary external-storage volume, with forward
                        // slashes and no trailing slash.
                        Uri downloadsRoot = DocumentsContract.buildDocumentUri(
                                "com.android.externalstorage.documents",
                                "primary:" + StringsKt.trimEnd(StringsKt.replace(Environment.DIRECTORY_DOWNLOADS + "/DrasaZo/Received", '\\', '/', false), new char[]{'/'})
                        );
                        Intrinsics.checkNotNullExpressionValue(downloadsRoot, "buildDocumentUri(...)");
                        treeFolderUri = downloadsRoot.toString();
                    }
                    // The tree-based folder is used only when no top-level item recorded a parent
                    // folder.
                    if (folderUri == null) {
                        folderUri = treeFolderUri == null ? "" : treeFolderUri;
                    }
                    if (!StringsKt.isBlank(folderUri)) {
                        Object attempt;
                        try {
                            attempt = Uri.parse(folderUri);
                        } catch (Throwable error) {
                            attempt = new Failure(error);
                        }
                        Uri documentUri = attempt instanceof Failure ? null : (Uri)attempt;
                        if (documentUri != null) {
                            // Flags 3 combine the read and write URI grant flags, so the app that
                            // opens the folder can access the document.
                            Intent viewIntent = new Intent("android.intent.action.VIEW").setDataAndType(documentUri, "vnd.android.document/directory").addFlags(3);
                            Intrinsics.checkNotNullExpressionValue(viewIntent, "addFlags(...)");
                            Object viewResult;
                            try {
                                activity.startActivity(viewIntent);
                                viewResult = done;
                            } catch (Throwable error) {
                                viewResult = new Failure(error);
                            }
                            // Returns as soon as a viewer starts. Only a failure to start one,
                            // such as no app handling directory views, reaches the picker
                            // fallback.
                            if (Result.exceptionOrNull(viewResult) == null) return done;

                            // Fall back to the folder picker opened at that location
                            Object pickerResult;
                            try {
                                Intent pickerIntent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                                pickerIntent.putExtra("android.provider.extra.INITIAL_URI", documentUri);
                                pickerIntent.addFlags(3);
                                activity.startActivity(pickerIntent);
                                pickerResult = done;
                            } catch (Throwable error) {
                                pickerResult = new Failure(error);
                            }
                            if (Result.exceptionOrNull(pickerResult) == null) return done;
                        }
                    }
                    // Reached when the folder URI is blank or fails to parse, or when neither the
                    // viewer nor the picker could be started.
                    TextUtils2.showStringResource(R.string.history_file_missing, activity, "getString(...)");
                    result = done;
                    break;
                }
            case 5:
                {
                    ArrayList<TransferSource> sources;
                    List retrySources = item.retrySources;
                    // When stored retrySources exist, they drive the retry; otherwise sources are
                    // rebuilt from the entry's item details.
                    if (!retrySources.isEmpty()) {
                        Iterable<TransferItemDetail> innerItems = item.itemDetails;
                        ArrayList<TransferItemDetail> usablePreviewInnerItems = new ArrayList<>();
                        {
                            for (Object element3 : innerItems) {
                                TransferItemDetail innerItem = (TransferItemDetail) element3;
                                // Only text items whose preview file still exists on disk can
                                // stand in for a missing text source.
                                if (Intrinsics.areEqual(innerItem.kind, "text") && !StringsKt.isBlank(innerItem.previewPath) && new File(innerItem.previewPath).isFile()) {
                                    usablePreviewInnerItems.add(innerItem);
                                }
                            }
                        }
                        // Mutable copy, so each preview can be used by at most one source.
                        List innerItems2 = CollectionsKt.toMutableList(usablePreviewInnerItems);
                        ArrayList<TransferSource> resolved = new ArrayList(CollectionsKt.collectionSizeOrDefault(retrySources, 10));

                        // Missing text sources are replaced by a stored preview file, matched by name when possible
                        for (TransferSource retrySource : (List<TransferSource>) retrySources) {
                            // Sources of other kinds, and text sources whose file still exists,
                            // pass through unchanged in their original order.
                            if (Intrinsics.areEqual(retrySource.kind, "text") && !new File(retrySource.path).isFile()) {
                                Object innerItem2 = null;
                                {
                                    Iterator iterator3 = innerItems2.iterator();
                                    while (true) {
                                        if (!iterator3.hasNext()) {
                                            innerItem2 = null;
                                            break;
                                        } else {
                                            Object element4 = iterator3.next();
                                            TransferItemDetail candidateItem = (TransferItemDetail) element4;
                                            // A preview with a blank displayName matches any
                                            // source. Example: sources "a" and "b" are both
                                            // missing, and the previews are named "b" then "a", so
                                            // "a" takes the second preview by name and "b" is left
                                            // the first one.
                                            if (StringsKt.isBlank(candidateItem.displayName) || Intrinsics.areEqual(candidateItem.displayName, retrySource.name)) {
                                                innerItem2 = element4;
                                                break;
                                            }
                                        }
                                    }
                                    innerItem2 = (TransferItemDetail) innerItem2;
                                }
                                // With no name match, the first unused preview is taken. With none
                                // left, the source stays as it was and fails the availability
                                // check below.
                                if (innerItem2 == null) {
                                    innerItem2 = CollectionsKt.firstOrNull(innerItems2);
                                }
                                if (innerItem2 != null) {
                                    // Removed so that a later missing source can't reuse the same
                                    // preview.
                                    innerItems2.remove(innerItem2);
                                    String kind = retrySource.kind;
                                    String name = retrySource.name;
                                    String previewPath = ((TransferItemDetail)innerItem2).previewPath;
                                    long previewSize = new File(((TransferItemDetail)innerItem2).previewPath).length();
                                    Intrinsics.checkNotNullParameter(previewPath, "path");
                                    Intrinsics.checkNotNullParameter(kind, "kind");
                                    Intrinsics.checkNotNullParameter(name, "name");

                                    // The replacement keeps the original kind and name, points at
                                    // the preview path, carries no URI, and takes the preview
                                    // file's current size on disk.
                                    retrySource = new TransferSource(previewPath, kind, name, null, previewSize);
                                }
                            }
                            resolved.add(retrySource);
                        }

                        sources = resolved;
                    } else {
                        // Without stored sources, each text or image item with an existing preview
                        // file becomes a source, and all other items are dropped.
                        Iterable<TransferItemDetail> innerItems = item.itemDetails;

                        ArrayList<TransferSource> fallbackInnerItemSources = new ArrayList<>();
                        Iterator iterator4 = innerItems.iterator();
                        while (iterator4.hasNext()) {
                            TransferItemDetail innerItem = (TransferItemDetail) iterator4.next();
                            TransferSource transferSource = null;
                            if (LanHelper.orderedSetOf(new String[]{"text", "image"}).contains(innerItem.kind) && !StringsKt.isBlank(innerItem.previewPath) && new File(innerItem.previewPath).isFile()) {
                                String previewFilePath = innerItem.previewPath;
                                String itemKind = innerItem.kind;
                                String displayName = innerItem.displayName;
                                // A blank display name is replaced by the activity's description
                                // of the item.
                                if (StringsKt.isBlank(displayName)) {
                                    displayName = null;
                                }
                                if (displayName == null) {
                                    displayName = activity.describeItem(innerItem);
                                }
                                long size = new File(innerItem.previewPath).length();
                                transferSource = new TransferSource(previewFilePath, itemKind, displayName, null, size);
                            }
                            if (transferSource != null) {
                                fallbackInnerItemSources.add(transferSource);
                            }
                        }
                        sources = fallbackInnerItemSources;
                    }
                    Object retryResult;
                    int saved;
                    // An empty list, meaning nothing usable could be rebuilt, goes to the
                    // sources-unavailable message in the else branch.
                    if (!sources.isEmpty()) {
                        if (!sources.isEmpty()) {
                            // Directory sources pass as they are; any other source needs a URI or an existing file
                            for (TransferSource source : sources) {
                                if (Intrinsics.areEqual(source.kind, "direct-file")) {
                                    if (source.uri == null) {
                                        String p = source.path;
                                        if (!new File(p).isFile()) {
                                            saved = R.string.retry_sources_unavailable;
                                            TextUtils2.showStringResource(saved, activity, "getString(...)");
                                            return done;
                                        }
                                    }
                                } else if (!Intrinsics.areEqual(source.kind, "direct-directory")) {
                                    if (source.uri == null) {
                                        String p2 = source.path;
                                        if (!new File(p2).isFile()) {
                                            saved = R.string.retry_sources_unavailable;
                                            TextUtils2.showStringResource(saved, activity, "getString(...)");
                                            return done;
                                        }
                                    }
                                }
                            }
                        }
                        // A pairing-code retry waits for the user to enter a code, and CodeUpdater
                        // receives the resolved sources.
                        if (item.retryUsesPairingCode) {
                            activity.showPairingCodeDialog(new CodeUpdater(activity, item, sources));
                            retryResult = done;
                        } else {
                            // The stored room code is passed through toUpperAlnum before
                            // isTenCharId decides whether it can serve as a room id.
                            String roomCode2 = MainActivity.toUpperAlnum(item.roomCode);
                            if (MainActivity.isTenCharId(roomCode2)) {
                                // Room retries run off the UI thread, and the daemon flag keeps
                                // this thread from holding the process open on exit.
                                Thread retryThread = new Thread(new LoadTask(activity, roomCode2, item, sources), "fling-history-retry");
                                retryThread.setDaemon(true);
                                retryThread.start();
                                retryResult = done;
                            } else if (!StringsKt.isBlank(item.retryTicket)) {
                                activity.startTransferService(item, sources, item.roomCode, item.retryTicket);
                                retryResult = done;
                            } else {
                                // Neither a usable room id nor a ticket is available.
                                saved = R.string.retry_target_unavailable;
                                TextUtils2.showStringResource(saved, activity, "getString(...)");
                                retryResult = done;
                            }
                        }
                        result = retryResult;
                    } else {
                        saved = R.string.retry_sources_unavailable;
                        TextUtils2.showStringResource(saved, activity, "getString(...)");
                        retryResult = done;
                        result = retryResult;
                    }
                    break;
                }
            default:
                {
                    // Any mode outside 0 to 5 cancels the task, the same as mode 1.
                    activity.cancelTask(item);
                    result = done;
                    break;
                }
        }
        return result;
    }
}
