/*
 * Mutable record of one transfer. It holds the fixed identity (id, direction, start time, receive
 * tree), peer and status text, item and byte progress counters, the item in flight with its speed,
 * a display expanded flag, and what a retry needs. The constructor fills optional arguments from a
 * bit mask. equals, hashCode and toString cover every field, including the three lists, so the
 * hash shifts each time progress fields are updated. The retry path passes the record, its sources
 * and a ticket to the activity to start the transfer service again.
 */
package app.transfer;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class HistoryRecord {
    public final long id;
    public final String direction;
    public String roomCode;
    public final String receiveTreeUri;
    public String peerName;
    public String status;
    public String method;
    public final long startedAt;
    public long finishedAt;
    /**
     * Set to true when bit 512 is set, so a record built with defaults starts active.
     */
    public boolean active;
    public boolean queued;
    public int totalItems;
    public int completedItems;
    public long totalBytes;
    public long completedBytes;
    public String currentItem;
    public int currentItemIndex;
    public long itemBytes;
    public long itemTransferred;
    /**
     * equals compares this with Double.compare, so two NaN speeds count as equal and 0.0 differs
     * from -0.0.
     */
    public double speedBytesPerSecond;
    /**
     * Always false at construction, yet part of equals and hashCode, so toggling it makes a record
     * unequal to an otherwise identical copy.
     */
    public boolean expanded;

    /**
     * Raw lists. equals and hashCode use their element-wise contents, not identity.
     */
    public final List items;

    public final List itemDetails;
    public boolean retryUsesPairingCode;
    /**
     * Set to an empty string by default. The retry path treats a blank ticket as absent.
     */
    public String retryTicket;

    public final List retrySources;

    // Bits of defaultsMask select the default value for the corresponding optional arguments.
    public HistoryRecord(long id, String direction, String roomCode, String receiveTreeUri, String peerName, String status, String method, long startedAt, long finishedAt, boolean active, boolean queued, int totalItems, int completedItems, long totalBytes, long completedBytes, String currentItem, int currentItemIndex, long itemBytes, long itemTransferred, double speedBytesPerSecond, ArrayList items, ArrayList itemDetails, boolean retryUsesPairingCode, String retryTicket, ArrayList retrySources, int defaultsMask) {
        // Each mask bit stands for one optional argument; when it is set, the passed value is
        // ignored. For example, bit 2097152 (1 << 21) stores a fresh empty items list. When the
        // bit is clear, the caller's list itself is stored, not a copy, so later changes through
        // either reference are shared.
        ArrayList itemList = (defaultsMask & 2097152) != 0 ? new ArrayList() : items;
        ArrayList itemDetailList = (defaultsMask & 4194304) != 0 ? new ArrayList() : itemDetails;
        ArrayList retrySourceList = (defaultsMask & 33554432) != 0 ? new ArrayList() : retrySources;
        // id, direction, roomCode, receiveTreeUri, peerName, status, startedAt, queued, totalItems
        // and totalBytes have no default bit and always take the passed value.
        this.id = id;
        this.direction = direction;
        this.roomCode = roomCode;
        this.receiveTreeUri = receiveTreeUri;
        this.peerName = peerName;
        this.status = status;
        // Bit 64 gives an empty method. For example, mask 320 (64 + 256) yields method "" and
        // finishedAt 0.
        this.method = (defaultsMask & 64) != 0 ? "" : method;
        this.startedAt = startedAt;
        this.finishedAt = (defaultsMask & 256) != 0 ? 0L : finishedAt;
        this.active = (defaultsMask & 512) != 0 ? true : active;
        this.queued = queued;
        this.totalItems = totalItems;
        this.completedItems = (defaultsMask & 4096) != 0 ? 0 : completedItems;
        this.totalBytes = totalBytes;
        this.completedBytes = (defaultsMask & 16384) != 0 ? 0L : completedBytes;
        this.currentItem = (defaultsMask & 32768) != 0 ? "" : currentItem;
        this.currentItemIndex = (defaultsMask & 65536) != 0 ? 0 : currentItemIndex;
        this.itemBytes = (defaultsMask & 131072) != 0 ? 0L : itemBytes;
        this.itemTransferred = (defaultsMask & 262144) != 0 ? 0L : itemTransferred;
        this.speedBytesPerSecond = (defaultsMask & 524288) != 0 ? 0.0d : speedBytesPerSecond;
        // Always false on construction, regardless of mask.
        this.expanded = false;
        this.items = itemList;
        this.itemDetails = itemDetailList;
        this.retryUsesPairingCode = (defaultsMask & 8388608) != 0 ? false : retryUsesPairingCode;
        this.retryTicket = (defaultsMask & 16777216) != 0 ? "" : retryTicket;
        this.retrySources = retrySourceList;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HistoryRecord)) {
            return false;
        }
        HistoryRecord historyRecord = (HistoryRecord) obj;
        if (this.id != historyRecord.id || !Intrinsics.areEqual(this.direction, historyRecord.direction) || !Intrinsics.areEqual(this.roomCode, historyRecord.roomCode) || !Intrinsics.areEqual(this.receiveTreeUri, historyRecord.receiveTreeUri) || !Intrinsics.areEqual(this.peerName, historyRecord.peerName) || !Intrinsics.areEqual(this.status, historyRecord.status) || !Intrinsics.areEqual(this.method, historyRecord.method) || this.startedAt != historyRecord.startedAt || this.finishedAt != historyRecord.finishedAt || this.active != historyRecord.active || this.queued != historyRecord.queued || this.totalItems != historyRecord.totalItems || this.completedItems != historyRecord.completedItems || this.totalBytes != historyRecord.totalBytes || this.completedBytes != historyRecord.completedBytes || !Intrinsics.areEqual(this.currentItem, historyRecord.currentItem) || this.currentItemIndex != historyRecord.currentItemIndex || this.itemBytes != historyRecord.itemBytes || this.itemTransferred != historyRecord.itemTransferred || Double.compare(this.speedBytesPerSecond, historyRecord.speedBytesPerSecond) != 0 || this.expanded != historyRecord.expanded || !Intrinsics.areEqual(this.items, historyRecord.items) || !Intrinsics.areEqual(this.itemDetails, historyRecord.itemDetails) || this.retryUsesPairingCode != historyRecord.retryUsesPairingCode || !Intrinsics.areEqual(this.retryTicket, historyRecord.retryTicket) || !Intrinsics.areEqual(this.retrySources, historyRecord.retrySources)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Seeds the chain with Long.hashCode(id) * 31, then folds direction through method using
        // TextUtils2.combineHash, passing 31 at each step.
        int prefixHash = TextUtils2.combineHash(this.method, TextUtils2.combineHash(this.status, TextUtils2.combineHash(this.peerName, TextUtils2.combineHash(this.receiveTreeUri, TextUtils2.combineHash(this.roomCode, TextUtils2.combineHash(this.direction, Long.hashCode(this.id) * 31, 31), 31), 31), 31), 31), 31);
        int hash = (Long.hashCode(this.startedAt) + prefixHash) * 31;
        hash = (Long.hashCode(this.finishedAt) + hash) * 31;
        hash = (Boolean.hashCode(this.active) + hash) * 31;
        hash = (Boolean.hashCode(this.queued) + hash) * 31;
        hash = (Integer.hashCode(this.totalItems) + hash) * 31;
        hash = (Integer.hashCode(this.completedItems) + hash) * 31;
        hash = (Long.hashCode(this.totalBytes) + hash) * 31;
        hash = (Long.hashCode(this.completedBytes) + hash) * 31;
        hash = TextUtils2.combineHash(this.currentItem, hash, 31);
        hash = (Integer.hashCode(this.currentItemIndex) + hash) * 31;
        hash = (Long.hashCode(this.itemBytes) + hash) * 31;
        hash = (Long.hashCode(this.itemTransferred) + hash) * 31;
        // Double.hashCode agrees with the Double.compare used in equals, so equal records keep
        // equal hashes.
        hash = (Double.hashCode(this.speedBytesPerSecond) + hash) * 31;
        hash = (Boolean.hashCode(this.expanded) + hash) * 31;
        // items, itemDetails and retrySources are dereferenced here, so a null list passed with
        // its default bit clear throws, while equals would tolerate it.
        hash = (this.items.hashCode() + hash) * 31;
        hash = (this.itemDetails.hashCode() + hash) * 31;
        hash = (Boolean.hashCode(this.retryUsesPairingCode) + hash) * 31;
        hash = TextUtils2.combineHash(this.retryTicket, hash, 31);
        // The last term is added without a multiply, closing the 31-based chain.
        return this.retrySources.hashCode() + hash;
    }

    @Override
    public final String toString() {
        // Prints every field in declaration order, with lists through their own toString, so a
        // record with many items produces a long string.
        StringBuilder sb = new StringBuilder("HistoryRecord(id=");
        sb.append(this.id);
        sb.append(", direction=");
        sb.append(this.direction);
        sb.append(", roomCode=");
        sb.append(this.roomCode);
        sb.append(", receiveTreeUri=");
        sb.append(this.receiveTreeUri);
        sb.append(", peerName=");
        sb.append(this.peerName);
        sb.append(", status=");
        sb.append(this.status);
        sb.append(", method=");
        sb.append(this.method);
        sb.append(", startedAt=");
        sb.append(this.startedAt);
        sb.append(", finishedAt=");
        sb.append(this.finishedAt);
        sb.append(", active=");
        sb.append(this.active);
        sb.append(", queued=");
        sb.append(this.queued);
        sb.append(", totalItems=");
        sb.append(this.totalItems);
        sb.append(", completedItems=");
        sb.append(this.completedItems);
        sb.append(", totalBytes=");
        sb.append(this.totalBytes);
        sb.append(", completedBytes=");
        sb.append(this.completedBytes);
        sb.append(", currentItem=");
        sb.append(this.currentItem);
        sb.append(", currentItemIndex=");
        sb.append(this.currentItemIndex);
        sb.append(", itemBytes=");
        sb.append(this.itemBytes);
        sb.append(", itemTransferred=");
        sb.append(this.itemTransferred);
        sb.append(", speedBytesPerSecond=");
        sb.append(this.speedBytesPerSecond);
        sb.append(", expanded=");
        sb.append(this.expanded);
        sb.append(", items=");
        sb.append(this.items);
        sb.append(", itemDetails=");
        sb.append(this.itemDetails);
        sb.append(", retryUsesPairingCode=");
        sb.append(this.retryUsesPairingCode);
        sb.append(", retryTicket=");
        sb.append(this.retryTicket);
        sb.append(", retrySources=");
        sb.append(this.retrySources);
        sb.append(")");
        return sb.toString();
    }
}
