/*
 * Click handler that opens a received file of a HistoryRecord through the activity. Both kinds
 * make the same call, and only when the TransferItemDetail is non-null; with a null detail the
 * click does nothing.
 */
package app.transfer;

import android.view.View;

import cn.drasazo.android.MainActivity;

public final class OptionClickListener implements View.OnClickListener {

    public final int kind;
    public final TransferItemDetail option;
    public final MainActivity activity;
    public final HistoryRecord target;

    public OptionClickListener(TransferItemDetail detail, MainActivity activity, HistoryRecord entry, int kind) {
        this.kind = kind;
        this.option = detail;
        this.activity = activity;
        this.target = entry;
    }

    @Override
    public final void onClick(View view) {
        HistoryRecord device = this.target;
        MainActivity activity = this.activity;
        TransferItemDetail entryOption = this.option;

        switch (kind) {
            case 0:
                if (entryOption != null) {
                    activity.openReceivedFile(device, entryOption);
                }
                return;
            default:
                if (entryOption != null) {
                    activity.openReceivedFile(device, entryOption);
                }
                return;
        }
    }
}
