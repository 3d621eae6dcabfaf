/*
 * Immutable value describing where one received item ended up: its URI, its parent's URI, whether
 * it is a directory and its display name, compared and hashed on all four fields.
 */
package app.transfer;

import kotlin.jvm.internal.Intrinsics;

public final class ReceivedLocation {
    public final String uri;
    public final String parentUri;
    public final boolean isDirectory;
    public final String displayName;

    public ReceivedLocation(String uri, String parentUri, boolean isDirectory, String displayName) {
        this.uri = uri;
        this.parentUri = parentUri;
        this.isDirectory = isDirectory;
        this.displayName = displayName;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReceivedLocation)) {
            return false;
        }
        ReceivedLocation receivedLocation = (ReceivedLocation) obj;
        // Intrinsics.areEqual compares the strings so that two nulls in the same field still count
        // as equal.
        return Intrinsics.areEqual(this.uri, receivedLocation.uri) && Intrinsics.areEqual(this.parentUri, receivedLocation.parentUri) && this.isDirectory == receivedLocation.isDirectory && Intrinsics.areEqual(this.displayName, receivedLocation.displayName);
    }

    @Override
    public final int hashCode() {
        // hashCode is called directly on uri and displayName, so both must be non-null here even
        // though equals accepts nulls.
        return this.displayName.hashCode() + (Boolean.hashCode(this.isDirectory) + TextUtils2.combineHash(this.parentUri, this.uri.hashCode() * 31, 31)) * 31;
    }

    @Override
    public final String toString() {
        return "ReceivedItemLocation(uri=" + this.uri + ", parentUri=" + this.parentUri + ", isDirectory=" + this.isDirectory + ", displayName=" + this.displayName + ")";
    }
}
