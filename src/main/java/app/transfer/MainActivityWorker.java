/*
 * Runnable whose kind selects one step of two background-then-UI pairs. Kind 0 turns picked URIs
 * into SourceItems, posts an error toast for each URI that fails, and posts the collected items as
 * kind 3; that step appends them to the attachments and reports the count. Kind 1 fetches an
 * identity for each (deviceId, endpointId) pair and posts the results as kind 2; kind 2 updates
 * the online, ticket and identityChanged fields of the matching FavoriteDevice and redraws the
 * favorites. The two constructors store the same fields and differ only in argument order.
 */
package app.transfer;

import android.net.Uri;

import cn.drasazo.android.MainActivity;

import com.adehehe.fling.R;

import kotlin.Pair;
import kotlin.Unit;
import base.Failure;
import base.Result;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;

public final class MainActivityWorker implements Runnable {

    public final int kind;
    public final MainActivity activity;
    /**
     * Holds Uris for kind 0, (deviceId, endpointId) pairs for kind 1, (code, Result) pairs for
     * kind 2, and SourceItems for any other kind.
     */
    public final ArrayList items;

    public MainActivityWorker(ArrayList items, MainActivity activity, int kind) {
        this.kind = kind;
        this.items = items;
        this.activity = activity;
    }

    public MainActivityWorker(MainActivity activity, ArrayList items, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void run() {
        Object outcome;
        ArrayList items = this.items;
        MainActivity activity = this.activity;

        switch (kind) {
            case 0:
                // Builds attachments from picked URIs, then adds them on the UI thread
                ArrayList collect = new ArrayList();

                for (Object item : items) {
                    Uri uri = (Uri) item;
                    try {
                        String name = activity.queryDisplayName(uri);
                        // A null or blank display name falls back to the fallback_file_name
                        // string.
                        String receivedResult = (name != null)
                            ? (StringsKt.isBlank(name) ? null : name)
                            : null;
                        if (receivedResult == null) {
                            receivedResult = activity.getString(R.string.fallback_file_name);
                            Intrinsics.checkNotNullExpressionValue(receivedResult, "getString(...)");
                        }

                        String mimeType = activity.getContentResolver().getType(uri);
                        // Example: "image/png" gives "image", while "application/pdf" or a null
                        // type gives "file".
                        String queuedStatus = (mimeType != null && StringsKt.startsWith(mimeType, "image/", false))
                            ? "image"
                            : "file";
                        String uriString = uri.toString();
                        Intrinsics.checkNotNullExpressionValue(uriString, "toString(...)");

                        collect.add(new SourceItem(uriString, queuedStatus, receivedResult, uri, activity.querySize(uri), null, null, 224));
                        outcome = Unit.INSTANCE;
                    } catch (Throwable th) {
                        // A failure for one URI is recorded and reported, but the loop goes on
                        // with the next URI.
                        outcome = new Failure(th);
                    }

                    Throwable firstException = Result.exceptionOf(outcome);
                    if (firstException != null) {
                        // Each failure posts its own kind 2 ImportResultTask, which falls to that
                        // class's default branch and shows the file import error.
                        activity.runOnUiThread(new ImportResultTask(2, activity, firstException));
                    }
                }

                // The list is posted even when empty, so the UI step always runs and shows a
                // message.
                activity.runOnUiThread(new MainActivityWorker(activity, collect, 3));
                return;
            case 1:
                // Fetches the identity of each favorite device in the background
                // Every favorite gets exactly one result pair. A failed identity fetch is captured
                // as a Failure, so it never aborts the batch.
                ArrayList collect2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(items, 10));

                for (Object object : items) {
                    Pair candidate = (Pair) object;
                    String deviceId = (String) candidate.getFirst();
                    String endpointId = (String) candidate.getSecond();

                    try {
                        FavoriteIdentity fetchIdentity = MainActivity.fetchIdentity(deviceId);
                        outcome = new Pair(fetchIdentity, endpointId);
                    } catch (Throwable th2) {
                        outcome = new Failure(th2);
                    }

                    // The pair is keyed by deviceId, and its value wraps either (FavoriteIdentity,
                    // endpointId) or a Failure.
                    collect2.add(new Pair(deviceId, new Result(outcome)));
                }

                activity.runOnUiThread(new MainActivityWorker(activity, collect2, 2));
                return;
            case 2:
                // favoritesLoaded is cleared before any results are applied.
                activity.favoritesLoaded = false;

                for (Object object2 : items) {
                    Pair fetchResult = (Pair) object2;
                    String fetchCode = (String) fetchResult.getFirst();
                    Object fetchOutcome = ((Result) fetchResult.getSecond()).value;
                    // Linear search for the first favorite whose code equals the fetched key; with
                    // no match, the result is dropped.
                    Iterator iterator2 = activity.favoriteDevices.iterator();

                    Object loadedNameCode;
                    while (true) {
                        if (iterator2.hasNext()) {
                            Object next = iterator2.next();
                            if (!Intrinsics.areEqual(((FavoriteDevice) next).code, fetchCode)) {
                                continue;
                            } else {
                                loadedNameCode = next;
                            }
                        } else {
                            loadedNameCode = null;
                        }
                        break;
                    }

                    FavoriteDevice transferDevice = (FavoriteDevice) loadedNameCode;
                    if (transferDevice != null) {
                        if (!(fetchOutcome instanceof Failure)) {
                            Pair candidate2 = (Pair) fetchOutcome;
                            FavoriteIdentity pendingDevice = (FavoriteIdentity) candidate2.getFirst();
                            String endpoint = (String) candidate2.getSecond();

                            // True when the fetched identity's endpointId differs from the
                            // endpoint stored with this favorite.
                            boolean identityChange = !Intrinsics.areEqual(pendingDevice.endpointId, endpoint);
                            transferDevice.identityChanged = identityChange;
                            // A device counts as online only if the identity says so and the
                            // endpoint matches, and the ticket is kept only while online. Example:
                            // an online identity with a different endpointId gives identityChanged
                            // true, online false and ticket null.
                            boolean pendingOnline = pendingDevice.online && !identityChange;
                            transferDevice.online = pendingOnline;
                            transferDevice.ticket = pendingOnline ? pendingDevice.ticket : null;
                        }

                        Throwable loadError = Result.exceptionOf(fetchOutcome);
                        // On a fetch failure all three fields are reset, so an unreachable
                        // favorite shows offline with no ticket.
                        if (loadError != null) {
                            transferDevice.online = false;
                            transferDevice.ticket = null;
                            transferDevice.identityChanged = false;
                        }
                    }
                }

                // Redraws once after all results are applied, even when none matched.
                activity.refreshFavoriteDevices();
                return;
            default:
                CollectionsKt.addAll(activity.attachments, items);
                activity.refreshAttachmentViews();

                // An empty list shows text_137 instead of the count message.
                String text_137 = items.isEmpty()
                    ? activity.getString(R.string.text_137)
                    : activity.getString(R.string.files_added, items.size());
                Intrinsics.checkNotNull(text_137);

                activity.showToast(text_137);
                return;
        }
    }
}
