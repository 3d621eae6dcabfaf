/*
 * An immutable description of a source to transfer: a required path, kind and name, an optional
 * URI and a byte count. Equality compares all five fields in order and returns false at the first
 * difference. Hashing mixes the same fields, with a null URI contributing 0.
 */
package app.transfer;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

public final class TransferSource {
    public final long byteCount;

    public final String kind;

    public final String name;

    public final String path;

    public final Uri uri;

    /**
     * path, kind and name are checked for null. uri is not checked, and byteCount is a primitive,
     * so it cannot be null.
     */
    public TransferSource(String path, String kind, String name, Uri uri, long byteCount) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(kind, "kind");
        Intrinsics.checkNotNullParameter(name, "name");
        this.path = path;
        this.kind = kind;
        this.name = name;
        this.uri = uri;
        this.byteCount = byteCount;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof TransferSource)) {
            return false;
        } else {
            TransferSource src = (TransferSource) object;
            if (!Intrinsics.areEqual(this.path, src.path)) return false;
            else if (!Intrinsics.areEqual(this.kind, src.kind)) return false;
            else if (!Intrinsics.areEqual(this.name, src.name)) return false;
            else if (!Intrinsics.areEqual(this.uri, src.uri)) return false;
            else if (this.byteCount != src.byteCount) return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result =
                TextUtils2.combineHash(name, TextUtils2.combineHash(kind, path.hashCode() * 31, 31), 31);
        int uriHash;
        if (this.uri == null) {
            uriHash = 0;
        } else {
            uriHash = this.uri.hashCode();
        }
        // The running hash of path, kind, name and uri is multiplied by 31 before the byte count's
        // hash is added.
        return Long.hashCode(byteCount) + ((result + uriHash) * 31);
    }

    @Override
    public final String toString() {
        return "TransferSource(path="
                + this.path
                + ", kind="
                + this.kind
                + ", name="
                + this.name
                + ", uri="
                + this.uri
                + ", byteCount="
                + this.byteCount
                + ")";
    }
}
