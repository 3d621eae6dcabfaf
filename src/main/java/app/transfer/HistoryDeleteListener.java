/*
 * Deletes history records when the dialog button is pressed. It picks inactive records, either all
 * of them or those whose id is in selectedIds, removes their received files and then the records
 * themselves. It then fixes the selection and the last session, saves, redraws, and reports how
 * many records went.
 */
package app.transfer;

import android.content.DialogInterface;

import cn.drasazo.android.MainActivity;

import com.adehehe.fling.R;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public final class HistoryDeleteListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean deleteAll;
    public final Set selectedIds;

    public HistoryDeleteListener(MainActivity mainActivity, Set set, boolean z) {
        this.activity = mainActivity;
        this.deleteAll = z;
        this.selectedIds = set;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        Set set = this.selectedIds;
        boolean z = this.deleteAll;
        ArrayList arrayList2 = mainActivity.historyEntries;
        ArrayList arrayList3 = new ArrayList();
        Iterator it = arrayList2.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            HistoryRecord historyEntry = (HistoryRecord) next;
            // Active records are never removed, and deleteAll ignores the selection set.
            if (!historyEntry.active && (z || set.contains(historyEntry.id))) {
                arrayList3.add(next);
            }
        }
        Iterator it2 = arrayList3.iterator();
        while (it2.hasNext()) {
            // Files are deleted while the records are still in the list.
            mainActivity.deleteReceivedFiles((HistoryRecord) it2.next());
        }
        ArrayList arrayList4 = mainActivity.historyEntries;
        int size = arrayList4.size();
        arrayList4.removeAll(CollectionsKt.toSet(arrayList3));
        // For example, 10 records before and 7 after gives 3 removed; this count decides whether a
        // toast appears and is shown in it.
        int size2 = size - arrayList4.size();
        boolean z2 = size2 > 0;
        // Every selection is dropped, including selections of records that remain.
        mainActivity.selectedKeys.clear();
        ArrayList arrayList5 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList4, 10));
        Iterator it3 = arrayList4.iterator();
        while (it3.hasNext()) {
            arrayList5.add(Long.valueOf(((HistoryRecord) it3.next()).id));
        }
        // If the remembered session was deleted, it moves to the first remaining record, or to
        // null when no records remain.
        if (!arrayList5.contains(mainActivity.lastSessionId)) {
            HistoryRecord historyEntry2 = (HistoryRecord) CollectionsKt.firstOrNull(arrayList4);
            mainActivity.lastSessionId = historyEntry2 != null ? Long.valueOf(historyEntry2.id) : null;
        }
        if (z) {
            // Only a delete-all resets busy2.
            mainActivity.busy2 = false;
        }
        // History is saved before the selection bar and list are redrawn from the updated entries.
        mainActivity.saveHistory();
        mainActivity.refreshHistorySelectionBar();
        mainActivity.renderHistory();
        if (z2) {
            String string = mainActivity.getString(z ? R.string.history_all_cleared : R.string.history_records_deleted, Integer.valueOf(size2));
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            mainActivity.showToast(string);
        }
    }
}
