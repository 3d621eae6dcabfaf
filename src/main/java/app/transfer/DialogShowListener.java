/*
 * When the dialog appears, replaces the positive button's click handling with a UriOpenListener
 * that carries the uri, activity and flag, so pressing the button no longer runs the dialog's
 * default dismiss-on-click handling.
 */
package app.transfer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import cn.drasazo.android.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final Uri uri;
    public final MainActivity activity;
    public final boolean flag;

    public DialogShowListener(AlertDialog onShowListener, Uri uri, MainActivity mainActivity, boolean z) {
        this.dialog = onShowListener;
        this.uri = uri;
        this.activity = mainActivity;
        this.flag = z;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog alertDialog = dialog;
        // -1 is BUTTON_POSITIVE. The buttons exist only after the dialog is shown, which is why
        // this work happens on show.
        View button = alertDialog.getButton(-1);
        if (button != null) {
            Uri uri = this.uri;
            // Without a uri, the button keeps its default behavior.
            if (uri != null) {
                button.setOnClickListener(new UriOpenListener(alertDialog, uri, activity, flag));
            }
        }
    }
}
