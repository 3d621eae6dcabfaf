/*
 * Runs on a worker thread for one native task, polling the native bridge for events and pausing
 * 300 ms between polls until the task completes, is stopped, or stops being active. Each event is
 * logged and then routed by its text: identity events update stored settings and the identity
 * status, announcements become a broadcast or a notification, saved items and hash results drive
 * the collecting and saving of received files, and incoming requests are either auto-accepted or
 * queued. Events that no branch claims become the run's last message and, for send tasks, a source
 * of byte progress parsed from the text. The TransferRun is state shared with the service. On the
 * way out the loop forgets the native task and removes its own run and thread from the service's
 * maps.
 */
package app.transfer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import cn.drasazo.android.MainActivity;
import cn.drasazo.android.NativeBridge;
import cn.drasazo.android.TransferService;

import com.adehehe.fling.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.sequences.FilteringSequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;
import kotlin.text.MatchResult;

public final class TransferEventLoop implements Runnable {
    public final long taskId;
    /**
     * The starting intent; its action selects LAN receive handling and its extras supply the
     * output tree URI used when saving.
     */
    public final Intent intent;
    public final TransferRun run;
    public final TransferService service;

    public TransferEventLoop(long taskId, Intent intent, TransferRun run, TransferService service) {
        this.taskId = taskId;
        this.intent = intent;
        this.run = run;
        this.service = service;
    }

    @Override
    public void run() {
        // completed ends the outer loop once the current batch is done; notifiedReady limits the
        // ready notice to one per loop.
        boolean completed = false;
        boolean notifiedReady = false;
        // Only task 0 started with the LAN receive action counts as a receive task; every
        // receive-only branch below checks this flag, so on other tasks those events fall through
        // to the generic handling near the end.
        boolean receiveTask = taskId == 0L
                && Intrinsics.areEqual(intent.getAction(), "cn.drasazo.android.START_LAN_RECEIVE");
        // stopping is checked only between batches, after the sleep, so a stop request takes
        // effect once the current batch is done.
        while (!run.stopping.get() && !completed) {
            // One poll returns every queued event in a single string, one event per line.
            String batch = NativeBridge.nativePollEvents(taskId);
            // Only lines accepted by the ValueMapper predicate are routed; the rest are dropped
            // here.
            List<String> events = SequencesKt.toList(
                    new FilteringSequence(StringsKt.lineSequence(batch), true, new ValueMapper(6)));
            for (String event : events) {
                // Every event except announcements is logged before routing, whichever branch ends
                // up handling it.
                if (!event.startsWith("ANNOUNCEMENT_RECEIVED\t")) {
                    // Identity tokens are secrets and stay out of the log.
                    String logged = event.startsWith("REMOTE_IDENTITY_TOKEN\t") ? "REMOTE_IDENTITY_TOKEN" : event;
                    // A request goes in bare, the form TransferLog recognises to omit its metadata.
                    TransferLog.appendLog(service, event.startsWith("INCOMING_REQUEST\t") ? event : "[" + taskId + "] " + logged);
                }
                // continue rather than break, so the rest of the batch is still processed before
                // the loop exits.
                if (event.equals("FLING_TASK_COMPLETED")) {
                    completed = true;
                    continue;
                }
                // Branches are tried in order and each ends in continue, so an event is handled by
                // the first branch that matches; a machine mismatch resets the identity and ends
                // the loop the same way completion does.
                if (receiveTask && event.equals("REMOTE_IDENTITY_MACHINE_MISMATCH")) {
                    service.resetIdentity();
                    completed = true;
                    continue;
                }
                if (receiveTask && event.startsWith("REMOTE_IDENTITY_CODE\t")) {
                    // The prefix check guarantees a tab, so substringAfter yields the trimmed text
                    // after it.
                    String nextCode = StringsKt.trim(StringsKt.substringAfter(event, '\t', event)).toString();
                    if (Pattern.compile("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{10}").matcher(nextCode).matches()) {
                        service.getSharedPreferences("fling_settings", Context.MODE_PRIVATE).edit()
                                .putString("remote_receive_code", nextCode)
                                .putString("remote_receive_token", "")
                                .apply();
                        TransferService.updateIdentityStatus(6, service, false);
                        TransferLog.appendLog(service, "Identity code replaced after a registration conflict");
                    } else {
                        TransferLog.appendLog(service, "Ignored an invalid replacement identity code");
                        TransferService.updateIdentityStatus(4, service, false);
                    }
                    continue;
                }
                if (receiveTask && event.startsWith("REMOTE_IDENTITY_TOKEN\t")) {
                    // The token is stored as received, without validation; the log line above
                    // recorded only the event name for it.
                    String nextToken = StringsKt.trim(StringsKt.substringAfter(event, '\t', event)).toString();
                    service.getSharedPreferences("fling_settings", Context.MODE_PRIVATE).edit()
                            .putString("remote_receive_token", nextToken)
                            .apply();
                    continue;
                }
                // Going online passes status 6 with true; going offline, a failure and a rejected
                // code all pass 4 with false.
                if (receiveTask && event.equals("REMOTE_IDENTITY_ONLINE")) {
                    TransferService.updateIdentityStatus(6, service, true);
                    continue;
                }
                if (receiveTask && event.equals("REMOTE_IDENTITY_OFFLINE")) {
                    TransferService.updateIdentityStatus(4, service, false);
                    continue;
                }
                if (receiveTask && event.startsWith("REMOTE_IDENTITY_FAILED\t")) {
                    TransferService.updateIdentityStatus(4, service, false);
                    continue;
                }
                // The text after the tab is URL-safe Base64 with no padding or wrapping, decoded
                // as UTF-8 JSON. It is kept only when status is "active" and both id and title are
                // non-blank. Any failure along the way, including bad Base64 or bad JSON, leaves
                // announcementJson null.
                if (receiveTask && event.startsWith("ANNOUNCEMENT_RECEIVED\t")) {
                    // Validate announcements before sending them into the UI.
                    String announcementJson = null;
                    try {
                        byte[] decoded = Base64.decode(StringsKt.substringAfter(event, '\t', event),
                                Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                        String payload = new String(decoded, StandardCharsets.UTF_8);
                        announcementJson = payload;
                        JSONObject value = new JSONObject(payload);
                        if (!Intrinsics.areEqual(value.optString("status"), "active")) {
                            throw new IllegalStateException("announcement is not active");
                        }
                        String announcementId = value.optString("id");
                        if (StringsKt.isBlank(announcementId)) {
                            throw new IllegalStateException("announcement ID is empty");
                        }
                        String title = value.optString("title");
                        if (StringsKt.isBlank(title)) {
                            throw new IllegalStateException("announcement title is empty");
                        }
                    } catch (Throwable ignored) {
                        announcementJson = null;
                    }
                    // A rejected announcement is logged and skipped, so nothing reaches the UI.
                    if (announcementJson == null) {
                        TransferLog.appendLog(service, "[" + taskId + "] announcement event could not be decoded");
                        continue;
                    }
                    JSONObject value;
                    // This is the same string that already parsed without error above, so this
                    // parse succeeds.
                    try {
                        value = new JSONObject(announcementJson);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    // A static flag chooses between a package-scoped broadcast carrying the raw
                    // JSON and a notification built here whose tap opens MainActivity with that
                    // same JSON.
                    if (TransferService.BROADCAST_TRANSFER_UPDATES) {
                        service.sendBroadcast(new Intent("cn.drasazo.android.TRANSFER_UPDATE")
                                .setPackage(service.getPackageName())
                                .putExtra("announcement_json", announcementJson));
                    } else {
                        String title = value.optString("title");
                        String content = value.optString("content");
                        // The request code changes with the clock, so a new announcement does not
                        // reuse an earlier PendingIntent and overwrite its extras through
                        // FLAG_UPDATE_CURRENT.
                        int requestCode = (int) System.currentTimeMillis();
                        Intent openIntent = new Intent(service, MainActivity.class);
                        // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity receive the
                        // intent instead of a new instance being stacked on top.
                        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        openIntent.putExtra("announcement_json", announcementJson);
                        PendingIntent contentIntent = PendingIntent.getActivity(service, requestCode, openIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        Notification.Builder builder = new Notification.Builder(service, "fling_announcements");
                        NotificationManager manager = service.notificationManager();
                        Notification.Builder iconBuilder = builder.setSmallIcon(R.drawable.ic_notification_drasazo)
                                .setLargeIcon(service.largeIcon());
                        if (StringsKt.isBlank(title)) {
                            title = service.localizedString(R.string.announcement_notification_title);
                        }
                        // Fixed id 75, so a later announcement replaces the earlier notification.
                        // Blank content gets the localized body text as the collapsed line, while
                        // the expanded style still shows the raw content.
                        manager.notify(75, iconBuilder.setContentTitle(title)
                                .setContentText(StringsKt.isBlank(content)
                                        ? service.localizedString(R.string.announcement_notification_body) : content)
                                .setStyle(new Notification.BigTextStyle().bigText(content))
                                .setCategory(Notification.CATEGORY_MESSAGE)
                                .setVisibility(Notification.VISIBILITY_PRIVATE)
                                .setAutoCancel(true)
                                .setContentIntent(contentIntent)
                                .build());
                    }
                    TransferLog.appendLog(service, "[" + taskId + "] announcement received");
                    continue;
                }
                // Any event matching the file prefix pattern marks the receiver ready. A non-empty
                // match also becomes the local address of LAN discovery, if discovery is running.
                if (receiveTask) {
                    MatchResult ready = TransferService.FILE_PREFIX_PATTERN.find(event, 0);
                    if (ready != null) {
                        String generated = ready.getValue();
                        if (generated == null) {
                            generated = "";
                        }
                        if (generated.length() > 0) {
                            LanDiscovery currentLan = service.lanDiscovery;
                            if (currentLan != null) {
                                currentLan.localAddress = generated;
                            }
                        }
                        // The address is updated on every match, but the ready message, the
                        // broadcast and the notification go out only for the first one.
                        if (!notifiedReady) {
                            run.lastMessage = service.localizedString(R.string.text_061);
                            TransferService.broadcastUpdate(service, "LAN_RECEIVE_READY", false, taskId, null, null, 24);
                            service.notificationManager().notify(73, service.buildNotification());
                            notifiedReady = true;
                        }
                        continue;
                    }
                }
                // The text after the colon is tab-separated, and its last field is taken as the
                // saved path. Example: output directory /data/out with last field
                // /data/out/photos/a.jpg gives relative path photos/a.jpg and top level photos, so
                // /data/out/photos is added to receivedRoots.
                if (receiveTask && event.startsWith("saved item:")) {
                    List<String> rootPaths = StringsKt.split(StringsKt.trim(
                            StringsKt.substringAfter(event, ':', event)).toString(), new char[]{'\t'}, false, 0);
                    String outputRootPath = run.intent.getStringExtra("output_directory");
                    if (outputRootPath == null) {
                        outputRootPath = "";
                    }
                    File outputRoot = new File(outputRootPath);
                    String lastPath = rootPaths.isEmpty() ? null : rootPaths.get(rootPaths.size() - 1);
                    File receivedRelative = lastPath != null && !StringsKt.isBlank(lastPath)
                            ? new File(lastPath) : null;
                    String relativeTopLevel = null;
                    if (receivedRelative != null) {
                        // relativeTo throws when the path cannot be made relative to the output
                        // root; such an item adds no root but is still broadcast.
                        try {
                            relativeTopLevel = FilesKt.relativeTo(receivedRelative, outputRoot).getPath();
                        } catch (Throwable ignored) {
                            relativeTopLevel = null;
                        }
                    }
                    String topLevel = relativeTopLevel != null ? relativeTopLevel : "";
                    // Both the platform separator and '/' are cut so that only the first path
                    // segment remains; a file saved directly in the root keeps its own name, so
                    // /data/out/a.jpg adds /data/out/a.jpg.
                    int separator = topLevel.indexOf(File.separator);
                    if (separator != -1) {
                        topLevel = topLevel.substring(0, separator);
                    }
                    separator = topLevel.indexOf('/');
                    if (separator != -1) {
                        topLevel = topLevel.substring(0, separator);
                    }
                    // receivedRoots is a set, so many files under one folder add that folder only
                    // once.
                    if (!StringsKt.isBlank(topLevel)) {
                        File topLevelRoot = new File(outputRoot, topLevel);
                        run.receivedRoots.add(topLevelRoot);
                    }
                    String previewPath = service.resolvePreviewPath(event);
                    TransferService.broadcastUpdate(service, event, false, taskId, previewPath, null, 16);
                    continue;
                }
                // Other tasks only broadcast saved items together with their preview path; they
                // collect no roots.
                if (event.startsWith("saved item:")) {
                    String previewPath = service.resolvePreviewPath(event);
                    TransferService.broadcastUpdate(service, event, false, taskId, previewPath, null, 16);
                    continue;
                }
                // A hash result line ends one transfer. Only "result: hash OK" counts as verified,
                // and only a verified transfer saves its roots; any other result is reported as
                // failed without saving.
                if (receiveTask && event.contains("transfer #") && event.contains("result: hash ")) {
                    boolean verified = event.contains("result: hash OK");
                    String outputTree = intent.getStringExtra("output_tree_uri");
                    Map savedNames = Collections.emptyMap();
                    Throwable saveError = null;
                    if (verified) {
                        try {
                            // saveLock keeps this save from overlapping the end-of-task folder
                            // copy below. With a tree URI the roots are copied there and the local
                            // copies are then deleted, and the deletion is skipped if the copy
                            // throws. Without a tree URI, LanHelper saves the roots.
                            synchronized (service.saveLock) {
                                if (outputTree != null && !StringsKt.isBlank(outputTree)) {
                                    savedNames = service.copyRootsToUri(run.receivedRoots, Uri.parse(outputTree));
                                    for (File root : run.receivedRoots) {
                                        FilesKt.deleteRecursively(root);
                                    }
                                } else {
                                    savedNames = LanHelper.saveAllReceived(service, run.receivedRoots);
                                }
                            }
                        } catch (Throwable error) {
                            saveError = error;
                        }
                    }
                    service.waitingForLanTransfer = false;
                    service.cancelTransferRequestNotification(taskId);
                    // A save error is reported as a failed transfer even when the hash matched,
                    // with the error text placed in the localized message; otherwise the verified
                    // result is broadcast together with the saved names.
                    if (saveError != null) {
                        String saveMessage = saveError.getMessage();
                        if (saveMessage == null) {
                            saveMessage = "";
                        }
                        run.lastMessage = service.localizedString(R.string.error_receive_directory, saveMessage);
                        TransferService.broadcastUpdate(service, "LAN_TRANSFER_FAILED", false, taskId, null, null, 24);
                        TransferService.broadcastUpdate(service, run.lastMessage, false, taskId, null, null, 24);
                    } else {
                        run.lastMessage = service.localizedString(R.string.text_070);
                        String updateMessage = verified ? "LAN_TRANSFER_COMPLETED" : "LAN_TRANSFER_FAILED";
                        TransferService.broadcastUpdate(service, updateMessage, false, taskId, null, savedNames, 8);
                        TransferService.broadcastUpdate(service, run.lastMessage, false, taskId, null, null, 24);
                    }
                    // Roots are cleared after every result so that the next transfer in the same
                    // receive session starts empty.
                    run.receivedRoots.clear();
                    service.notificationManager().notify(73, service.buildNotification());
                    // Either setting schedules a restart of LAN receive; the same check follows a
                    // decline and an error while waiting.
                    if (service.stopAfterTransferEnabled || service.restartOnIdleEnabled) {
                        service.scheduleRestartLanReceive();
                    }
                    continue;
                }
                if (receiveTask && event.startsWith("receiver declined incoming transfer")) {
                    service.waitingForLanTransfer = false;
                    service.cancelTransferRequestNotification(taskId);
                    TransferService.broadcastUpdate(service, "LAN_TRANSFER_DECLINED", false, taskId, null, null, 24);
                    run.lastMessage = event;
                    TransferService.broadcastUpdate(service, event, false, taskId, null, null, 24);
                    if (service.stopAfterTransferEnabled || service.restartOnIdleEnabled) {
                        service.scheduleRestartLanReceive();
                    }
                    continue;
                }
                // Requests are handled on any task, but only a receive task marks itself as
                // waiting. Roots are cleared so that files from an earlier request are not saved
                // along with this one.
                if (event.startsWith("INCOMING_REQUEST\t")) {
                    if (receiveTask) {
                        service.waitingForLanTransfer = true;
                    }
                    run.receivedRoots.clear();
                    TransferService.broadcastUpdate(service, event, false, taskId, null, null, 24);
                    // Auto-accept answers through the native bridge at once, where an empty reply
                    // means success and anything else is shown as the message. Without
                    // auto-accept, the request line is kept in pendingRequests under the task id.
                    boolean autoAccept = service.getSharedPreferences("fling_settings", Context.MODE_PRIVATE)
                            .getBoolean("auto_accept_requests", false);
                    if (autoAccept) {
                        String responseMessage = NativeBridge.nativeRespondToRequest(taskId, true);
                        if (responseMessage.length() == 0) {
                            service.cancelTransferRequestNotification(taskId);
                            run.lastMessage = service.localizedString(R.string.text_069);
                            TransferService.broadcastUpdate(service, run.lastMessage, false, taskId, null, null, 24);
                            service.notificationManager().notify(73, service.buildNotification());
                        } else {
                            run.lastMessage = responseMessage;
                            TransferService.broadcastUpdate(service, responseMessage, false, taskId, null, null, 24);
                        }
                    } else {
                        service.pendingRequests.put(taskId, event);
                        run.lastMessage = service.localizedString(R.string.text_094);
                        // With broadcasts enabled, the notification whose id is derived from the
                        // task is cancelled rather than a request notification being shown. The id
                        // is (taskId mod 1,000,000,000) + 10000; for example, task 1234567890123
                        // gives 567900123.
                        if (TransferService.BROADCAST_TRANSFER_UPDATES) {
                            service.notificationManager().cancel((int) (taskId % 1000000000L) + 10000);
                        } else {
                            service.showRequestNotification(event, taskId);
                        }
                        service.notificationManager().notify(73, service.buildNotification());
                    }
                    continue;
                }
                // An ERROR line counts as a failed transfer only while a transfer is awaited;
                // otherwise it falls through and becomes the last message, which can become the
                // final status below.
                if (receiveTask && service.waitingForLanTransfer && event.startsWith("ERROR:")) {
                    service.waitingForLanTransfer = false;
                    service.cancelTransferRequestNotification(taskId);
                    TransferService.broadcastUpdate(service, "LAN_TRANSFER_FAILED", false, taskId, null, null, 24);
                    run.lastMessage = event;
                    TransferService.broadcastUpdate(service, event, false, taskId, null, null, 24);
                    if (service.stopAfterTransferEnabled || service.restartOnIdleEnabled) {
                        service.scheduleRestartLanReceive();
                    }
                    continue;
                }
                // Every event that no branch above claimed becomes the run's last message and the
                // service's last status, and is then broadcast at the end.
                run.lastMessage = event;
                service.lastStatus = event;
                // Send tasks parse byte counts from the text. For example, "batch manifest: 3
                // files, 1048576 bytes" sets the total to 1048576, and
                // "sender-batch-progress-bytes: 524288" sets sent bytes to 524288; a number that
                // cannot be parsed leaves its field unchanged.
                if (TransferService.isSendAction(run)) {
                    Long manifestTotal = null;
                    MatchResult totalMatch = new Regex(
                            "batch manifest:.*?,\\s*(\\d+)\\s+bytes").find(event, 0);
                    if (totalMatch != null) {
                        String token = CollectionsKt.getOrNull(totalMatch.getGroupValues(), 1);
                        manifestTotal = token != null ? StringsKt.toLongOrNull(token) : null;
                    }
                    Long batchSent = null;
                    MatchResult progressMatch = new Regex(
                            "sender-batch-progress-bytes:\\s*(\\d+)").find(event, 0);
                    if (progressMatch != null) {
                        String token = CollectionsKt.getOrNull(progressMatch.getGroupValues(), 1);
                        batchSent = token != null ? StringsKt.toLongOrNull(token) : null;
                    }
                    // totalChanged is true only when a manifest supplies a total different from
                    // the stored one, and it is passed on to notifyProgress.
                    boolean totalChanged = manifestTotal != null
                            && manifestTotal != run.totalBytes;
                    if (manifestTotal != null) {
                        run.totalBytes = manifestTotal;
                    }
                    if (batchSent != null) {
                        run.sentBytes = batchSent;
                    }
                    // The percent is recomputed from both stored values, so a progress-only event
                    // uses the last known total.
                    if (manifestTotal != null || batchSent != null) {
                        run.progressPercent = TransferService.computePercent(run.sentBytes, run.totalBytes);
                        run.progressLabel = service.buildProgressText(run);
                        service.notifyProgress(run, totalChanged);
                    }
                } else {
                    // Other tasks read the percent from legacy progress text; for example,
                    // "progress: 12.5/50.0 MiB (25.0%) avg 3.2 MiB/s" yields 25.0. The cast
                    // truncates, so 99.9 becomes 99 before the clamp.
                    Regex legacyProgressPattern = new Regex(
                            "progress:\\s*[\\d.]+/[\\d.]+ MiB \\(([\\d.]+)%\\) avg [\\d.]+ MiB/s");
                    MatchResult match = legacyProgressPattern.find(event, 0);
                    if (match != null) {
                        Double percentValue = StringsKt.toDoubleOrNull(match.getGroupValues().get(1));
                        if (percentValue != null) {
                            int percent = (int) percentValue.doubleValue();
                            int nextPercent = LanHelper.clampInt(percent, 100);
                            run.progressPercent = nextPercent;
                            run.progressLabel = service.localizedString(
                                    R.string.transfer_notification_progress, nextPercent);
                            service.notifyProgress(run, false);
                        }
                    }
                }
                TransferService.broadcastUpdate(service, event, false, taskId, null, null, 24);
            }
            // The loop ends after a batch if the task completed or the native task is no longer
            // active; otherwise it waits 300 ms, and an interrupt during that wait also ends it.
            if (completed || !NativeBridge.nativeIsActive(taskId)) {
                break;
            }
            try {
                Thread.sleep(300L);
            } catch (InterruptedException ignored) {
                break;
            }
        }

        // A stopped run skips all final reporting, but it still goes through the cleanup at the
        // end.
        if (!run.stopping.get()) {
            // A last message starting with ERROR: becomes the final status; otherwise one of two
            // localized texts is used, chosen by whether this is a receive task.
            String finalStatus = run.lastMessage.startsWith("ERROR:")
                    ? run.lastMessage
                    : receiveTask ? service.localizedString(R.string.text_062) : service.localizedString(R.string.text_024);
            Map savedNames = Collections.emptyMap();
            boolean lanReceive = receiveTask;
            // Ending while a transfer is still awaited reports that transfer as failed.
            if (lanReceive && service.waitingForLanTransfer) {
                TransferService.broadcastUpdate(service, "LAN_TRANSFER_FAILED", false, taskId, null, null, 24);
            }
            // A plain receive action whose final status is the non-error text has its whole output
            // directory collected under saveLock: copied to the tree URI when one is set,
            // otherwise gathered by LanHelper. A failure replaces the final status with the
            // localized directory error.
            if (Intrinsics.areEqual(intent.getAction(), "cn.drasazo.android.START_RECEIVE")
                    && Intrinsics.areEqual(finalStatus, service.localizedString(R.string.text_024))) {
                String outputTree = intent.getStringExtra("output_tree_uri");
                Throwable copyFailure = null;
                try {
                    synchronized (service.saveLock) {
                        if (outputTree != null && !StringsKt.isBlank(outputTree)) {
                            String outputDirectory = intent.getStringExtra("output_directory");
                            if (outputDirectory == null) {
                                outputDirectory = "";
                            }
                            savedNames = service.copyFolderToUri(new File(outputDirectory), Uri.parse(outputTree));
                        } else {
                            String outputDirectory = intent.getStringExtra("output_directory");
                            if (outputDirectory == null) {
                                outputDirectory = "";
                            }
                            savedNames = LanHelper.collectReceivedFiles(service, new File(outputDirectory));
                        }
                    }
                } catch (Throwable error) {
                    copyFailure = error;
                }
                if (copyFailure != null) {
                    String copyMessage = copyFailure.getMessage();
                    String prefix = copyMessage != null ? copyMessage : "";
                    finalStatus = service.localizedString(R.string.error_receive_directory, prefix);
                }
            }
            // LAN receive clears the waiting and started flags, stops and drops discovery, and
            // sends a stopped update; other tasks instead send the final status along with the
            // saved names.
            service.cancelTransferRequestNotification(taskId);
            if (lanReceive) {
                service.waitingForLanTransfer = false;
                service.receiveStarted = false;
                LanDiscovery lan = service.lanDiscovery;
                if (lan != null) {
                    lan.stop();
                }
                service.lanDiscovery = null;
                TransferService.broadcastUpdate(service, "LAN_RECEIVE_STOPPED", false, taskId, null, null, 24);
            } else {
                TransferService.broadcastUpdate(service, finalStatus, true, taskId, null, savedNames, 8);
            }
        }
        // Cleanup runs whether or not the run was stopped. The two-argument removes drop only
        // entries still mapped to this run and to this thread, so a newer run or thread stored
        // under the same id is left in place. A follow-up runnable is then posted to the service
        // handler.
        NativeBridge.nativeForgetTask(taskId);
        service.runs.remove(Long.valueOf(taskId), run);
        service.threads.remove(Long.valueOf(taskId), Thread.currentThread());
        service.handler.post(new TransferRunnable(service, run, 1));
    }
}
