/*
 * Callback that receives a replacement code string and restarts the transfer for a stored history
 * record and its items with that code, passing an empty string as the last argument.
 */
package app.transfer;

import cn.drasazo.android.MainActivity;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class CodeUpdater implements Function1 {
    public final MainActivity activity;
    public final ArrayList items;
    public final HistoryRecord model;

    public CodeUpdater(MainActivity activity, HistoryRecord historyRecord, ArrayList arrayList) {
        super();
        this.activity = activity;
        this.model = historyRecord;
        this.items = arrayList;
    }

    @Override
    public final Object invoke(Object obj) {
        String newCode = (String) obj;
        // A null code throws here, before any transfer is started.
        Intrinsics.checkNotNullParameter(newCode, "newCode");
        HistoryRecord model = this.model;
        ArrayList items = this.items;
        activity.startTransferService(model, items, newCode, "");
        return Unit.INSTANCE;
    }
}
