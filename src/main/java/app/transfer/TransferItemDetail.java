/*
 * A mutable record of one transferred item: its relative path, kind, preview path and display
 * name, a clipboard-image flag, the saved and parent URIs, and whether that location is a
 * directory. Equality and the hash cover all eight fields. Because the fields are public and
 * reassignable, the hash changes whenever any of them changes.
 */
package app.transfer;

import kotlin.jvm.internal.Intrinsics;

public final class TransferItemDetail {
    public String displayName;
    public boolean isClipboardImage;
    public String kind;
    public boolean locationIsDirectory;
    public String parentUri;
    public String previewPath;
    public String relativePath;
    public String savedUri;

    /**
     * relativePath, previewPath and displayName must be non-null; kind, savedUri and parentUri may
     * be null.
     */
    public TransferItemDetail(String relativePath, String kind, String previewPath, String displayName, boolean z, String savedUri, String parentUri, boolean z2) {
        Intrinsics.checkNotNullParameter(relativePath, "relativePath");
        Intrinsics.checkNotNullParameter(previewPath, "previewPath");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        this.relativePath = relativePath;
        this.kind = kind;
        this.previewPath = previewPath;
        this.displayName = displayName;
        this.isClipboardImage = z;
        this.savedUri = savedUri;
        this.parentUri = parentUri;
        this.locationIsDirectory = z2;
    }

    /**
     * A defaulting constructor where bit 4 of i swaps previewPath for an empty string, bit 8 does
     * the same for displayName, and bit 16 forces isClipboardImage to false. savedUri and
     * parentUri always start empty and locationIsDirectory starts false. Example: i = 28 (4 + 8 +
     * 16) keeps only relativePath and kind from the arguments.
     */
    public TransferItemDetail(String str, String str2, String str3, String str4, boolean z, int i) {
        this(str, str2, (i & 4) != 0 ? "" : str3, (i & 8) != 0 ? "" : str4, (i & 16) != 0 ? false : z, "", "", false);
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TransferItemDetail)) {
            return false;
        }
        TransferItemDetail transferItemDetail = (TransferItemDetail) obj;
        if (Intrinsics.areEqual(this.relativePath, transferItemDetail.relativePath) && Intrinsics.areEqual(this.kind, transferItemDetail.kind) && Intrinsics.areEqual(this.previewPath, transferItemDetail.previewPath) && Intrinsics.areEqual(this.displayName, transferItemDetail.displayName) && this.isClipboardImage == transferItemDetail.isClipboardImage && Intrinsics.areEqual(this.savedUri, transferItemDetail.savedUri) && Intrinsics.areEqual(this.parentUri, transferItemDetail.parentUri) && this.locationIsDirectory == transferItemDetail.locationIsDirectory) {
            return true;
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return Boolean.hashCode(this.locationIsDirectory) + TextUtils2.combineHash(this.parentUri, TextUtils2.combineHash(this.savedUri, (Boolean.hashCode(this.isClipboardImage) + TextUtils2.combineHash(this.displayName, TextUtils2.combineHash(this.previewPath, TextUtils2.combineHash(this.kind, this.relativePath.hashCode() * 31, 31), 31), 31)) * 31, 31), 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "TransferItemDetail(relativePath=" + this.relativePath + ", kind=" + this.kind + ", previewPath=" + this.previewPath + ", displayName=" + this.displayName + ", isClipboardImage=" + this.isClipboardImage + ", savedUri=" + this.savedUri + ", parentUri=" + this.parentUri + ", locationIsDirectory=" + this.locationIsDirectory + ")";
    }
}
