/*
 * Click listener whose behaviour depends on which constructor built it. Kind 0 opens a Uri with an
 * ACTION_VIEW intent and, when flag is set, dismisses the held dialog. Kind 1 uses flag to choose
 * between opening the history item directly and opening the received file of the stored record.
 * target and payload are untyped and cast back on click, so each must match its constructor.
 */
package app.transfer;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cn.drasazo.android.MainActivity;

public final class UriOpenListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final boolean flag;
    public final Object target;
    public final Object payload;

    public UriOpenListener(AlertDialog alertDialog, Uri uri, MainActivity activity, boolean flag) {
        this.kind = 0;
        this.activity = activity;
        this.flag = flag;
        this.target = alertDialog;
        this.payload = uri;
    }

    public UriOpenListener(boolean flag, MainActivity activity, TransferItemDetail transferItemDetail, HistoryRecord historyRecord) {
        this.kind = 1;
        this.flag = flag;
        this.activity = activity;
        this.target = transferItemDetail;
        this.payload = historyRecord;
    }

    @Override
    public final void onClick(View view) {
        Object payload = this.payload;
        Object target = this.target;
        MainActivity activity = this.activity;
        boolean flag = this.flag;
        switch (this.kind) {
            // Any kind other than 0 lands here. With flag clear and a null record, the click does
            // nothing.
            default:
                TransferItemDetail transferItemDetail = (TransferItemDetail) target;
                if (flag) {
                    activity.openHistoryItem(transferItemDetail);
                    return;
                }
                HistoryRecord historyRecord = (HistoryRecord) payload;
                if (historyRecord != null) {
                    activity.openReceivedFile(historyRecord, transferItemDetail);
                    return;
                }
                return;
            case 0:
                Uri uri = (Uri) payload;
                // A failure to start the viewer, such as no app handling the Uri, is swallowed, so
                // the dialog dismissal below still runs.
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", uri));
                } catch (Throwable unused) {
                }
                if (flag) {
                    ((AlertDialog) target).dismiss();
                    return;
                }
                return;
        }
    }
}
