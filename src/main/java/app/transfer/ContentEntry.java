/*
 * Immutable value for one item to transfer: its path relative to a chosen root, an optional
 * content Uri, whether it is a directory, and its size in bytes. Equality compares all four
 * fields, and hashCode chains them with multiplier 31 in the order path, uri, directory flag,
 * size.
 */
package app.transfer;

import android.net.Uri;
import kotlin.jvm.internal.Intrinsics;

public final class ContentEntry {
    public final long byteCount;
    public final boolean isDirectory;
    public final String relativePath;
    public final Uri uri;

    public ContentEntry(String relativePath, Uri uri, boolean isDirectory, long byteCount) {
        this.relativePath = relativePath;
        this.uri = uri;
        this.isDirectory = isDirectory;
        this.byteCount = byteCount;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ContentEntry)) {
            return false;
        }
        ContentEntry contentEntry = (ContentEntry) obj;
        if (!Intrinsics.areEqual(this.relativePath, contentEntry.relativePath) || !Intrinsics.areEqual(this.uri, contentEntry.uri) || this.isDirectory != contentEntry.isDirectory || this.byteCount != contentEntry.byteCount) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // relativePath is dereferenced directly, so a null path throws here, while a null uri
        // contributes 0 to the hash.
        int h0 = this.relativePath.hashCode() * 31;
        Uri uri = this.uri;
        return Long.hashCode(this.byteCount) + ((Boolean.hashCode(this.isDirectory) + ((h0 + (uri == null ? 0 : uri.hashCode())) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "ContentEntry(relativePath=" + this.relativePath + ", uri=" + this.uri + ", isDirectory=" + this.isDirectory + ", byteCount=" + this.byteCount + ")";
    }
}
