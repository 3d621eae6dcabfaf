/*
 * An immutable key and title pair with value equality; the constructor rejects null for either
 * field.
 */
package app.transfer;

import kotlin.jvm.internal.Intrinsics;

public final class PickerOption {
    public final String key;
    public final String title;

    public PickerOption(String key, String title) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(title, "title");
        this.key = key;
        this.title = title;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PickerOption)) {
            return false;
        }
        PickerOption pickerOption = (PickerOption) obj;
        if (Intrinsics.areEqual(this.key, pickerOption.key)) {
            return Intrinsics.areEqual(this.title, pickerOption.title);
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Computes key.hashCode() * 31 + title.hashCode(), which covers the same two fields that
        // equals compares, so equal options always hash alike.
        return this.title.hashCode() + (this.key.hashCode() * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "PickerOption(key=" + this.key + ", title=" + this.title + ")";
    }
}
