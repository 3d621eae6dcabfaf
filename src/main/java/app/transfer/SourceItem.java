/*
 * An immutable description of one item to send: its path, kind and name, plus an optional content
 * URI, byte count, content entries, a clipboard-image flag and text. Equality and hashing cover
 * all eight fields, so two items are equal only when every field matches.
 */
package app.transfer;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class SourceItem {
    public final Long byteCount;
    public final List<ContentEntry> contentEntries;
    public final Uri contentUri;
    public final boolean isClipboardImage;
    public final String kind;
    public final String name;
    public final String path;
    public final String textContent;

    public SourceItem(String path, String kind, String name, Uri uri, Long l, List contentEntries, boolean z, String str) {
        this.path = path;
        this.kind = kind;
        this.name = name;
        this.contentUri = uri;
        this.byteCount = l;
        this.contentEntries = contentEntries;
        this.isClipboardImage = z;
        this.textContent = str;
    }

    /**
     * A defaulting constructor driven by the bit mask i, where an argument is kept when its bit is
     * clear. Bit 8 nulls the URI, 16 the byte count, 32 the entries and 128 the text, while
     * isClipboardImage is true unless bit 64 is set. Example: 184 is 128 + 32 + 16 + 8, so the
     * URI, count, entries and text are null and isClipboardImage is true.
     */
    public SourceItem(String str, String str2, String str3, Uri uri, Long l, ArrayList arrayList, String str4, int i) {
        this(str, str2, str3, (i & 8) != 0 ? null : uri, (i & 16) != 0 ? null : l, (i & 32) != 0 ? null : arrayList, (i & 64) == 0, (i & 128) != 0 ? null : str4);
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SourceItem)) {
            return false;
        }
        SourceItem sourceItem = (SourceItem) obj;
        if (Intrinsics.areEqual(this.path, sourceItem.path) && Intrinsics.areEqual(this.kind, sourceItem.kind) && Intrinsics.areEqual(this.name, sourceItem.name) && Intrinsics.areEqual(this.contentUri, sourceItem.contentUri) && Intrinsics.areEqual(this.byteCount, sourceItem.byteCount) && Intrinsics.areEqual(this.contentEntries, sourceItem.contentEntries) && this.isClipboardImage == sourceItem.isClipboardImage && Intrinsics.areEqual(this.textContent, sourceItem.textContent)) {
            return true;
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Each nullable field adds 0 when null. path is hashed directly, so it must be non-null
        // for hashCode to succeed.
        int combineHash = TextUtils2.combineHash(this.name, TextUtils2.combineHash(this.kind, this.path.hashCode() * 31, 31), 31);
        Uri uri = this.contentUri;
        int hashCode = (combineHash + (uri == null ? 0 : uri.hashCode())) * 31;
        Long l = this.byteCount;
        int hashCode2 = (hashCode + (l == null ? 0 : l.hashCode())) * 31;
        List list = this.contentEntries;
        int hashCode3 = (Boolean.hashCode(this.isClipboardImage) + ((hashCode2 + (list == null ? 0 : list.hashCode())) * 31)) * 31;
        String str = this.textContent;
        return hashCode3 + (str != null ? str.hashCode() : 0);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "SourceItem(path=" + this.path + ", kind=" + this.kind + ", name=" + this.name + ", contentUri=" + this.contentUri + ", byteCount=" + this.byteCount + ", contentEntries=" + this.contentEntries + ", isClipboardImage=" + this.isClipboardImage + ", textContent=" + this.textContent + ")";
    }
}
