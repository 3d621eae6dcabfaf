/*
 * Orders path strings by a delegate comparator first. Only when the delegate ties does it compare
 * by whether each path's item under a history record is a folder.
 */
package app.transfer;

import cn.drasazo.android.MainActivity;
import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

public final class FolderTieBreakComparator implements Comparator {
    public final FolderFirstComparator delegate;
    public final MainActivity activity;
    public final HistoryRecord root;

    public FolderTieBreakComparator(FolderFirstComparator delegate, MainActivity activity, HistoryRecord root) {
        this.delegate = delegate;
        this.activity = activity;
        this.root = root;
    }

    @Override
    public final int compare(Object a, Object b) {
        int cmp = delegate.compare(a, b);
        if (cmp != 0) return cmp;
        String pathA = (String) a;
        String pathB = (String) b;
        MainActivity activity = this.activity;
        HistoryRecord root = this.root;
        TransferItemDetail aItem = activity.findItem(root, pathA);
        // A path whose item is not found, or whose kind is null, counts as not a folder.
        boolean aIsFolder = Intrinsics.areEqual(aItem != null ? aItem.kind : null, "folder");
        TransferItemDetail bItem = activity.findItem(root, pathB);
        boolean bIsFolder = Intrinsics.areEqual(bItem != null ? bItem.kind : null, "folder");
        // The flags are negated, so under false-before-true ordering a folder sorts ahead of a
        // non-folder. Two folders, or two non-folders, tie.
        return LanHelper.compareValues(!aIsFolder, !bIsFolder);
    }
}
