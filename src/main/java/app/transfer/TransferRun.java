/*
 * Holds the mutable state of one native transfer task, shared between the event loop thread, which
 * writes messages, progress and received roots, and service code that reads them. The identity
 * fields are final, while the message and progress fields are volatile so that the loop's writes
 * are visible to other threads. Equality, hash and the string form all cover every field.
 */
package app.transfer;

import android.content.Intent;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;

// State of one native transfer task plus its progress display state.
public final class TransferRun {
    public final long taskId;
    public final Intent intent;
    public final int startId;
    /**
     * Set to request a stop; the event loop reads it between batches and, when it is set, skips
     * the final reporting.
     */
    public final AtomicBoolean stopping;
    /**
     * Top-level folders or files received in the current transfer, in arrival order and without
     * duplicates; the loop clears it at each new request and after each result.
     */
    public final Set<File> receivedRoots;
    public volatile String lastMessage;
    /**
     * Stays -1 until a progress event sets a percent.
     */
    public volatile int progressPercent;
    public volatile String progressLabel;
    public volatile String peerName;
    /**
     * sentBytes and totalBytes feed the percent for send tasks; totalBytes starts at the
     * constructor value and is replaced whenever a manifest supplies a total.
     */
    public volatile long sentBytes;
    public volatile long totalBytes;
    public volatile long lastProgressNotificationAt;
    public volatile long progressUpdatedAt;

    public TransferRun(long taskId, Intent intent, int startId, String lastMessage,
                String peerName, long totalBytes) {
        this.taskId = taskId;
        this.intent = intent;
        this.startId = startId;
        this.stopping = new AtomicBoolean(false);
        this.receivedRoots = new LinkedHashSet<>();
        this.lastMessage = lastMessage;
        this.progressPercent = -1;
        this.progressLabel = "";
        this.peerName = peerName;
        this.sentBytes = 0L;
        this.totalBytes = totalBytes;
        this.progressUpdatedAt = 0L;
        this.lastProgressNotificationAt = 0L;
    }

    /**
     * Compares every field, including the volatile progress fields, so two runs are equal only
     * when their whole current state matches; the identity check makes a run always equal to
     * itself, which the service's remove by value relies on.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TransferRun)) return false;
        TransferRun that = (TransferRun) other;
        if (taskId != that.taskId) return false;
        if (!Intrinsics.areEqual(intent, that.intent)) return false;
        if (startId != that.startId) return false;
        if (!Intrinsics.areEqual(stopping, that.stopping)) return false;
        if (!Intrinsics.areEqual(receivedRoots, that.receivedRoots)) return false;
        if (!Intrinsics.areEqual(lastMessage, that.lastMessage)) return false;
        if (progressPercent != that.progressPercent) return false;
        if (!Intrinsics.areEqual(progressLabel, that.progressLabel)) return false;
        if (!Intrinsics.areEqual(peerName, that.peerName)) return false;
        if (sentBytes != that.sentBytes) return false;
        if (totalBytes != that.totalBytes) return false;
        if (progressUpdatedAt != that.progressUpdatedAt) return false;
        return lastProgressNotificationAt == that.lastProgressNotificationAt;
    }

    /**
     * Uses the same fields as equals, so the hash changes as progress and messages are recorded.
     */
    @Override
    public int hashCode() {
        int result = Long.hashCode(taskId);
        result = 31 * result + intent.hashCode();
        result = 31 * result + Integer.hashCode(startId);
        result = 31 * result + stopping.hashCode();
        result = 31 * result + receivedRoots.hashCode();
        result = 31 * result + lastMessage.hashCode();
        result = 31 * result + Integer.hashCode(progressPercent);
        result = 31 * result + progressLabel.hashCode();
        result = 31 * result + peerName.hashCode();
        result = 31 * result + Long.hashCode(sentBytes);
        result = 31 * result + Long.hashCode(totalBytes);
        result = 31 * result + Long.hashCode(progressUpdatedAt);
        result = 31 * result + Long.hashCode(lastProgressNotificationAt);
        return result;
    }

    @Override
    public String toString() {
        return "TransferRun(taskId=" + taskId
                + ", intent=" + intent
                + ", startId=" + startId
                + ", stopping=" + stopping
                + ", receivedRoots=" + receivedRoots
                + ", lastMessage=" + lastMessage
                + ", progressPercent=" + progressPercent
                + ", progressLabel=" + progressLabel
                + ", peerName=" + peerName
                + ", sentBytes=" + sentBytes
                + ", totalBytes=" + totalBytes
                + ", progressUpdatedAt=" + progressUpdatedAt
                + ", lastProgressNotificationAt=" + lastProgressNotificationAt
                + ")";
    }
}
