/*
 * Orders string keys that name items of one HistoryRecord, looking each key up with
 * activity.findItem. Modes 0 and 1 compare whether each item is a folder. Any other mode compares
 * whether each item has a non-blank savedUri. The resulting pair of flags is compared by
 * LanHelper.compareValues.
 */
package app.transfer;

import cn.drasazo.android.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Comparator;

public final class FolderFirstComparator implements Comparator {

    public final int mode;
    public final MainActivity activity;
    public final HistoryRecord entry;

    public FolderFirstComparator(MainActivity activity, HistoryRecord entry, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.mode) {
            case 0: {
                // folders sort before other items
                TransferItemDetail leftItem = this.activity.findItem(this.entry, (String) left);
                // The flag is true for anything that is not a folder, including a key findItem
                // cannot resolve. A missing item therefore groups with non-folders.
                Boolean leftNotFolder = !Intrinsics.areEqual(leftItem != null ? leftItem.kind : null, "folder");
                TransferItemDetail rightItem = this.activity.findItem(this.entry, (String) right);
                return LanHelper.compareValues(leftNotFolder, !Intrinsics.areEqual(rightItem != null ? rightItem.kind : null, "folder"));
            }
            case 1: {
                TransferItemDetail leftItem = this.activity.findItem(this.entry, (String) left);
                Boolean isFolderFirst = !Intrinsics.areEqual(leftItem != null ? leftItem.kind : null, "folder");
                TransferItemDetail rightItem = this.activity.findItem(this.entry, (String) right);
                return LanHelper.compareValues(isFolderFirst, !Intrinsics.areEqual(rightItem != null ? rightItem.kind : null, "folder"));
            }
            default: {
                // items with a saved location sort first
                TransferItemDetail rightItem = this.activity.findItem(this.entry, (String) right);
                String rightUri;
                // A null item, a null savedUri and a blank savedUri all count as not saved.
                boolean rightSaved = rightItem != null && (rightUri = rightItem.savedUri) != null && !StringsKt.isBlank(rightUri);
                Boolean var2 = rightSaved;
                TransferItemDetail leftItem = this.activity.findItem(this.entry, (String) left);
                String leftUri;
                boolean leftSaved = leftItem != null && (leftUri = leftItem.savedUri) != null && !StringsKt.isBlank(leftUri);
                // Unlike in the folder modes, the right flag is passed first here, which reverses
                // the order the flag comparison gives.
                return LanHelper.compareValues(var2, leftSaved);
            }
        }
    }
}
