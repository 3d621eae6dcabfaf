/*
 * Receives transfer-update broadcasts and applies them to a MainActivity: an announcement is
 * shown, an identity status is stored in preferences and reflected on the identity button, and any
 * other broadcast carries a message, task id, finished flag, preview path and locations file that
 * update history records. Records are found in historyEntries by id or through findPendingReceive,
 * changed in place, then persisted with saveHistory and redrawn with refreshTasks.
 * Incoming-request payloads are cached per record in fileCache, so a repeated identical broadcast
 * is not parsed again. A locations file inside the history-locations folder is read before the
 * message is handled and deleted afterwards.
 */
package app.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.TextView;

import cn.drasazo.android.MainActivity;

import com.adehehe.fling.R;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bound to one MainActivity whose fields, preferences and history list it reads and changes on
 * every matching broadcast.
 */
public final class LanReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public LanReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored. Within the matching action the extras pick
        // the branch in a fixed order: announcement first, then identity status, then general
        // message handling; the first two return early.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "cn.drasazo.android.TRANSFER_UPDATE")) {
            String announcement = intent.getStringExtra("announcement_json");
            MainActivity mainActivity = this.activity;
            if (announcement != null) {
                mainActivity.showAnnouncement(announcement);
                return;
            }
            // hasExtra is checked instead of relying on the boolean default, so a broadcast
            // without identity_online falls through to message handling rather than being read as
            // offline.
            if (intent.hasExtra("identity_online")) {
                boolean online = intent.getBooleanExtra("identity_online", false);
                boolean failed = intent.getBooleanExtra("identity_failed", false);
                boolean reset = intent.getBooleanExtra("identity_reset", false);
                // The online and failed flags are persisted before the UI is touched, so the
                // stored values match what updateIdentityButton is given.
                SharedPreferences.Editor edit = mainActivity.prefs().edit();
                edit.putBoolean("remote_receive_online", online);
                edit.putBoolean("remote_receive_failed", failed);
                edit.apply();
                // On reset the device-name input, when it exists, is refilled from
                // LanHelper.getDeviceName and the machine-mismatch string resource is shown.
                if (reset) {
                    TextView textView = mainActivity.deviceNameInput;
                    if (textView != null) {
                        Context applicationContext = mainActivity.getApplicationContext();
                        textView.setText(LanHelper.getDeviceName(applicationContext));
                    }
                    TextUtils2.showStringResource(R.string.identity_machine_mismatch_reset, mainActivity, "getString(...)");
                }
                mainActivity.updateIdentityButton(online, failed);
                return;
            }
            // A missing message becomes an empty string, which skips every status branch below but
            // still reaches the locations-file cleanup at the end.
            String message = intent.getStringExtra("message");
            if (message == null) {
                message = "";
            }
            boolean finished = intent.getBooleanExtra("finished", false);
            // 0 is also what a missing extra yields; the branches below treat 0 as no id and fall
            // back to findPendingReceive where they look up a record.
            long taskId = intent.getLongExtra("task_id", 0L);
            String previewPath = intent.getStringExtra("received_preview_path");
            if (previewPath == null) {
                previewPath = "";
            }
            String locationsPath = intent.getStringExtra("received_locations_file");
            if (locationsPath == null) {
                locationsPath = "";
            }
            // Contents of the locations file, read only if it lies inside the app's history-locations folder
            String locationsJson = "";
            // The path is canonicalised before the containment test so that '..' segments or
            // symbolic links cannot lead outside the folder; for example
            // .../history-locations/../prefs.json resolves to .../prefs.json, fails the prefix
            // test and is not read.
            if (!StringsKt.isBlank(locationsPath)) {
                Object historyDir;
                try {
                    historyDir = new File(mainActivity.getFilesDir(), "history-locations").getCanonicalFile();
                } catch (Throwable e) {
                    historyDir = new b.Failure(e);
                }
                // An exception while resolving the folder is wrapped and then turned into null
                // here, which skips reading without aborting the broadcast.
                File dir = (File) (historyDir instanceof b.Failure ? null : historyDir);
                if (dir != null) {
                    Object locations;
                    try {
                        locations = new File(locationsPath).getCanonicalFile();
                    } catch (Throwable e) {
                        locations = new b.Failure(e);
                    }
                    File file = (File) (locations instanceof b.Failure ? null : locations);
                    // Appending the separator makes the prefix test demand a real child: a sibling
                    // folder named history-locations-old shares the text prefix but not
                    // history-locations/. isFile excludes directories and missing paths.
                    if (file != null
                            && StringsKt.startsWith(file.getPath(), dir.getPath() + File.separator, false)
                            && file.isFile()) {
                        Object text;
                        try {
                            // A read failure leaves locationsJson empty instead of aborting; that
                            // empty value is still passed to applyReceivedManifest later.
                            text = FilesKt.readText(file, Charsets.UTF_8);
                        } catch (Throwable e) {
                            text = new b.Failure(e);
                        }
                        if (!(text instanceof b.Failure)) {
                            locationsJson = (String) text;
                        }
                    }
                }
            }
            // The completion resource is shown for LAN_TRANSFER_COMPLETED, or for a finished
            // broadcast whose message equals text_024, before and independently of the status
            // updates below.
            if (message.equals("LAN_TRANSFER_COMPLETED")
                    || (finished && message.equals(mainActivity.getString(R.string.text_024)))) {
                TextUtils2.showStringResource(R.string.transfer_completed_toast, mainActivity, "getString(...)");
            }
            if (!StringsKt.isBlank(message)) {
                // TASK_STARTED only changes a record already in historyEntries with the given id;
                // an unknown id is ignored.
                if (message.equals("TASK_STARTED")) {
                    HistoryRecord entry = null;
                    for (Object item : mainActivity.historyEntries) {
                        if (((HistoryRecord) item).id == taskId) {
                            entry = (HistoryRecord) item;
                            break;
                        }
                    }
                    if (entry != null) {
                        entry.active = true;
                        entry.queued = false;
                        String direction = entry.direction;
                        String status;
                        // A receive record gets text_132; any other direction gets text_134 when
                        // roomCode is blank and text_118 when it has a room code.
                        if (Intrinsics.areEqual(direction, "receive")) {
                            status = mainActivity.getString(R.string.text_132);
                        } else if (StringsKt.isBlank(entry.roomCode)) {
                            status = mainActivity.getString(R.string.text_134);
                        } else {
                            status = mainActivity.getString(R.string.text_118);
                        }
                        entry.status = status;
                        // The started record becomes activeTransfer before history is saved and
                        // the task list refreshed; only a send record also opens the tasks dialog.
                        mainActivity.activeTransfer = entry;
                        mainActivity.saveHistory();
                        mainActivity.refreshTasks();
                        if (Intrinsics.areEqual(direction, "send")) {
                            mainActivity.showTasksDialog();
                        }
                    }
                } else if (message.equals("TASK_CANCELLED")) {
                    // TASK_CANCELLED marks the matching record inactive, unqueued, timestamped and
                    // cancelled; an unknown id again changes nothing.
                    HistoryRecord entry = null;
                    for (Object item : mainActivity.historyEntries) {
                        if (((HistoryRecord) item).id == taskId) {
                            entry = (HistoryRecord) item;
                            break;
                        }
                    }
                    if (entry != null) {
                        entry.active = false;
                        entry.queued = false;
                        entry.finishedAt = System.currentTimeMillis();
                        entry.status = mainActivity.getString(R.string.task_cancelled_status);
                        // If the cancelled record was the active transfer, activeTransfer moves to
                        // the first other record in historyEntries order that is active and not
                        // queued, or to null when there is none.
                        HistoryRecord current = mainActivity.activeTransfer;
                        if (current != null) {
                            long entryId = entry.id;
                            if (current.id == entryId) {
                                HistoryRecord next = null;
                                for (Object item : mainActivity.historyEntries) {
                                    HistoryRecord other = (HistoryRecord) item;
                                    if (other.active && !other.queued && other.id != entryId) {
                                        next = other;
                                        break;
                                    }
                                }
                                mainActivity.activeTransfer = next;
                            }
                        }
                        mainActivity.saveHistory();
                        mainActivity.refreshTasks();
                    }
                } else if (message.equals("LAN_RECEIVE_READY")) {
                    // The three receive-state codes only update the LAN receive status line, each
                    // with its own string resource and integer argument; they touch no history
                    // record.
                    mainActivity.setLanReceiveStatus(R.string.lan_receive_running, -14576045);
                } else if (message.equals("LAN_RECEIVE_STOPPED")) {
                    mainActivity.setLanReceiveStatus(R.string.lan_receive_stopped_status, -9338746);
                } else if (message.equals("LAN_RECEIVE_STARTING")) {
                    mainActivity.setLanReceiveStatus(R.string.lan_receive_starting, -5211884);
                } else {
                    // An incoming request arrives as INCOMING_REQUEST, a tab, then Base64 text
                    // holding JSON; every other message goes to the end-code or progress handling
                    // below.
                    boolean incomingRequest = StringsKt.startsWith(message, "INCOMING_REQUEST\t", false);
                    LinkedHashMap fileCache = mainActivity.fileCache;
                    if (incomingRequest) {
                        HistoryRecord entry;
                        // With a task id an existing record with that id is reused; without one
                        // the pending receive record is reused. In both cases a new receive
                        // session with the text_154 status is created when nothing matches.
                        if (taskId != 0L) {
                            entry = null;
                            for (Object item : mainActivity.historyEntries) {
                                if (((HistoryRecord) item).id == taskId) {
                                    entry = (HistoryRecord) item;
                                    break;
                                }
                            }
                            if (entry == null) {
                                entry = MainActivity.createReceiveSession(mainActivity, mainActivity.getString(R.string.text_154));
                            }
                        } else {
                            entry = mainActivity.findPendingReceive();
                            if (entry == null) {
                                entry = MainActivity.createReceiveSession(mainActivity, mainActivity.getString(R.string.text_154));
                            }
                        }
                        // substringAfter splits at the first tab, so a payload that itself
                        // contains tabs stays whole; the whole-message fallback cannot apply
                        // because the prefix guarantees a tab.
                        String payload = StringsKt.substringAfter(message, '\t', message);
                        long entryId = entry.id;
                        // Recorded on every request, repeated or not, with the broadcast's task
                        // id, which may be 0.
                        mainActivity.notificationIdsByTask.put(entryId, taskId);
                        // A payload identical to the one cached for this record is a repeat: the
                        // record is re-selected as activeTaskId and approvals refreshed, but
                        // nothing is parsed again and no request dialog opens.
                        if (Intrinsics.areEqual(fileCache.get(entryId), payload)) {
                            // The record's notification is cancelled only while the activity is
                            // resumed.
                            if (mainActivity.isResumed) {
                                mainActivity.cancelNotification(entryId);
                            }
                            mainActivity.activeTaskId = entryId;
                            mainActivity.refreshPendingApprovals();
                        } else {
                            // A failure in decoding, UTF-8 conversion or JSON parsing is caught
                            // and becomes null below; then only the text_104 resource is shown,
                            // the cache is not updated and the record keeps its previous items.
                            Object parsed;
                            try {
                                byte[] bytes = Base64.decode(payload, 11);
                                String json = new String(bytes, Charsets.UTF_8);
                                parsed = new JSONObject(json);
                            } catch (Throwable e) {
                                parsed = new b.Failure(e);
                            }
                            JSONObject jSONObject = (JSONObject) (parsed instanceof b.Failure ? null : parsed);
                            if (jSONObject == null) {
                                TextUtils2.showStringResource(R.string.text_104, mainActivity, "getString(...)");
                            } else {
                                if (mainActivity.isResumed) {
                                    mainActivity.cancelNotification(entryId);
                                }
                                // The payload is cached only once it has parsed, so a later
                                // identical broadcast takes the repeat branch above.
                                fileCache.put(entryId, payload);
                                mainActivity.activeTaskId = entryId;
                                JSONArray itemsArray = jSONObject.optJSONArray("items");
                                if (itemsArray == null) {
                                    itemsArray = new JSONArray();
                                }
                                JSONArray foldersArray = jSONObject.optJSONArray("folders");
                                if (foldersArray == null) {
                                    foldersArray = new JSONArray();
                                }
                                // The record's names and details are replaced rather than appended
                                // to, so a changed payload for the same record leaves no stale
                                // entries.
                                List names = entry.items;
                                names.clear();
                                List details = entry.itemDetails;
                                details.clear();
                                // Folders are added before files, so names lists every folder
                                // first; an entry that is not an object or has a blank name is
                                // skipped.
                                int length = foldersArray.length();
                                for (int i = 0; i < length; i++) {
                                    JSONObject folder = foldersArray.optJSONObject(i);
                                    if (folder != null) {
                                        String name = folder.optString("name");
                                        if (StringsKt.isBlank(name)) {
                                            name = null;
                                        }
                                        if (name != null) {
                                            names.add(name);
                                            details.add(new TransferItemDetail(name, "folder", null, null, false, 252));
                                        }
                                    }
                                }
                                int length2 = itemsArray.length();
                                for (int i = 0; i < length2; i++) {
                                    JSONObject item = itemsArray.optJSONObject(i);
                                    if (item != null) {
                                        String name = item.optString("name");
                                        if (StringsKt.isBlank(name)) {
                                            name = null;
                                        }
                                        if (name != null) {
                                            names.add(name);
                                            String kind = item.optString("kind");
                                            // A clipboard image, matched on kind ignoring case,
                                            // gets the fixed clipboard label; any other item is
                                            // labelled with the last segment after either
                                            // separator, for example dir/sub\photo.jpg gives
                                            // photo.jpg.
                                            boolean clipboardImage = StringsKt.equals(kind, "clipboard-image", true);
                                            String fileKind = MainActivity.fileKindOf(kind, name);
                                            String label;
                                            if (clipboardImage) {
                                                label = mainActivity.getString(R.string.clipboard_image_label);
                                            } else {
                                                String afterSlash = StringsKt.substringAfterLast(name, '/', name);
                                                label = StringsKt.substringAfterLast(afterSlash, '\\', afterSlash);
                                            }
                                            details.add(new TransferItemDetail(name, fileKind, null, label, clipboardImage, 228));
                                        }
                                    }
                                }
                                // totalItems is the larger of the listed count and total_files:
                                // three listed names with total_files 10 give 10, and with
                                // total_files missing, read as 0, give 3.
                                int size = names.size();
                                int totalFiles = jSONObject.optInt("total_files", 0);
                                entry.totalItems = size < totalFiles ? totalFiles : size;
                                entry.totalBytes = jSONObject.optLong("total_bytes", 0L);
                                entry.status = mainActivity.getString(R.string.text_154);
                                // A blank or missing peer is replaced by the text_048 resource.
                                String peer = jSONObject.optString("peer");
                                if (StringsKt.isBlank(peer)) {
                                    peer = mainActivity.getString(R.string.text_048);
                                }
                                entry.peerName = peer;
                                mainActivity.refreshPendingApprovals();
                                // The approval dialog opens only for a newly parsed request and
                                // only when auto-accept is off.
                                if (!mainActivity.prefs().getBoolean("auto_accept_requests", false)) {
                                    mainActivity.showIncomingRequestDialog();
                                }
                            }
                        }
                        // This auto-accept step runs whether the payload was new, repeated or
                        // failed to parse, calling removeTask for the record and showing the tasks
                        // dialog; history is then saved and the list refreshed in every case.
                        if (mainActivity.prefs().getBoolean("auto_accept_requests", false)) {
                            mainActivity.removeTask(entryId);
                            mainActivity.showTasksDialog();
                        }
                        mainActivity.saveHistory();
                        mainActivity.refreshTasks();
                    } else {
                        // The four LAN end codes map to status strings; any other message leaves
                        // finalStatus null and is handled as a progress or result update.
                        String finalStatus = message.equals("LAN_TRANSFER_INTERRUPTED") ? mainActivity.getString(R.string.text_063) : message.equals("LAN_TRANSFER_DECLINED") ? mainActivity.getString(R.string.text_066) : message.equals("LAN_TRANSFER_FAILED") ? mainActivity.getString(R.string.text_052) : message.equals("LAN_TRANSFER_COMPLETED") ? mainActivity.getString(R.string.text_053) : null;
                        if (finalStatus != null) {
                            // End codes always apply to the pending receive record, never to a
                            // lookup by task id; with no pending receive, nothing happens.
                            HistoryRecord entry = mainActivity.findPendingReceive();
                            if (entry != null) {
                                // The manifest from the locations file is applied before the
                                // record is closed, even when that text is empty.
                                mainActivity.applyReceivedManifest(entry, locationsJson);
                                entry.status = finalStatus;
                                entry.active = false;
                                entry.queued = false;
                                entry.finishedAt = System.currentTimeMillis();
                                // Completion is detected by comparing with the text_053 string
                                // just assigned. Counters are raised to at least the totals and
                                // never lowered: 4 of 5 items done becomes 5 of 5, while 6 of 5
                                // stays 6. Current-item progress is set to its full size and the
                                // speed to zero.
                                if (finalStatus.equals(mainActivity.getString(R.string.text_053))) {
                                    int totalItems = entry.totalItems;
                                    int completedItems = entry.completedItems;
                                    entry.completedItems = totalItems < completedItems ? completedItems : totalItems;
                                    long totalBytes = entry.totalBytes;
                                    long completedBytes = entry.completedBytes;
                                    entry.completedBytes = totalBytes < completedBytes ? completedBytes : totalBytes;
                                    entry.itemTransferred = entry.itemBytes;
                                    entry.speedBytesPerSecond = 0.0d;
                                }
                                // Same handover as for cancellation: the first other active,
                                // unqueued record becomes activeTransfer, or null.
                                HistoryRecord current = mainActivity.activeTransfer;
                                long entryId = entry.id;
                                if (current != null && current.id == entryId) {
                                    HistoryRecord next = null;
                                    for (Object item : mainActivity.historyEntries) {
                                        HistoryRecord other = (HistoryRecord) item;
                                        if (other.active && !other.queued && other.id != entryId) {
                                            next = other;
                                            break;
                                        }
                                    }
                                    mainActivity.activeTransfer = next;
                                }
                                // removeTask is called for every end code, unlike the progress
                                // path below, which calls it only for finished records with a
                                // cached request payload.
                                mainActivity.removeTask(entryId);
                                mainActivity.saveHistory();
                                mainActivity.refreshTasks();
                            }
                        } else {
                            HistoryRecord entry;
                            // Progress updates look the record up by task id when one is given and
                            // never create a record; an unknown id leaves only the final file
                            // cleanup to run.
                            if (taskId != 0L) {
                                entry = null;
                                for (Object item : mainActivity.historyEntries) {
                                    if (((HistoryRecord) item).id == taskId) {
                                        entry = (HistoryRecord) item;
                                        break;
                                    }
                                }
                            } else {
                                entry = mainActivity.findPendingReceive();
                            }
                            if (entry != null) {
                                mainActivity.applyReceivedManifest(entry, locationsJson);
                                // updateTransferState runs for every matched record, finished or
                                // not; its boolean result, together with finished, decides below
                                // whether history is saved.
                                boolean updateTransferState = mainActivity.updateTransferState(entry, message, previewPath);
                                long entryId = entry.id;
                                if (finished) {
                                    entry.active = false;
                                    entry.queued = false;
                                    entry.finishedAt = System.currentTimeMillis();
                                    // For a finished message the status is chosen in order:
                                    // text_027 gets text_063, a message containing declined in any
                                    // case gets text_066, and anything other than an exact
                                    // text_024 gets text_052; for example ERROR: disk full gets
                                    // text_052.
                                    if (message.equals(mainActivity.getString(R.string.text_027))) {
                                        entry.status = mainActivity.getString(R.string.text_063);
                                    } else if (StringsKt.contains(message, "declined", true)) {
                                        entry.status = mainActivity.getString(R.string.text_066);
                                    } else if (StringsKt.startsWith(message, "ERROR:", false) || !message.equals(mainActivity.getString(R.string.text_024))) {
                                        entry.status = mainActivity.getString(R.string.text_052);
                                    } else {
                                        // Success raises the counters to the totals exactly as for
                                        // the LAN completion code above.
                                        entry.status = mainActivity.getString(R.string.text_053);
                                        int totalItems = entry.totalItems;
                                        int completedItems = entry.completedItems;
                                        entry.completedItems = totalItems < completedItems ? completedItems : totalItems;
                                        long totalBytes = entry.totalBytes;
                                        long completedBytes = entry.completedBytes;
                                        entry.completedBytes = totalBytes < completedBytes ? completedBytes : totalBytes;
                                        entry.itemTransferred = entry.itemBytes;
                                        entry.speedBytesPerSecond = 0.0d;
                                    }
                                    // Only records whose incoming-request payload is cached have
                                    // removeTask called when they finish.
                                    if (fileCache.containsKey(entryId)) {
                                        mainActivity.removeTask(entryId);
                                    }
                                }
                                // The active-transfer handover runs for any inactive record,
                                // including one that was already inactive before this broadcast.
                                if (!entry.active) {
                                    HistoryRecord current = mainActivity.activeTransfer;
                                    if (current != null && current.id == entryId) {
                                        HistoryRecord next = null;
                                        for (Object item : mainActivity.historyEntries) {
                                            HistoryRecord other = (HistoryRecord) item;
                                            if (other.active && !other.queued && other.id != entryId) {
                                                next = other;
                                                break;
                                            }
                                        }
                                        mainActivity.activeTransfer = next;
                                    }
                                }
                                // An unfinished update for which updateTransferState returned
                                // false neither saves history nor refreshes the list.
                                if (updateTransferState || finished) {
                                    mainActivity.saveHistory();
                                    mainActivity.refreshTasks();
                                }
                            }
                        }
                    }
                }
            }
            // Cleanup runs for every message broadcast that names a locations file, whether or not
            // the file was read or any record matched.
            if (StringsKt.isBlank(locationsPath)) {
                return;
            }
            // Both paths are canonicalised again rather than reusing the earlier values; a failure
            // at either step just skips the deletion.
            Object historyDir;
            try {
                historyDir = new File(mainActivity.getFilesDir(), "history-locations").getCanonicalFile();
            } catch (Throwable th2) {
                historyDir = new b.Failure(th2);
            }
            File dir = (File) (historyDir instanceof b.Failure ? null : historyDir);
            if (dir == null) {
                return;
            }
            Object locations;
            try {
                locations = new File(locationsPath).getCanonicalFile();
            } catch (Throwable th3) {
                locations = new b.Failure(th3);
            }
            File file = (File) (locations instanceof b.Failure ? null : locations);
            if (file == null) {
                return;
            }
            // The file is deleted only when it lies under the history-locations folder by the same
            // separator-aware prefix test used for reading; the result of delete is not checked.
            if (StringsKt.startsWith(file.getPath(), dir.getPath() + File.separator, false)) {
                file.delete();
            }
        }
    }
}
