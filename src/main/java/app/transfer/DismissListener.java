/*
 * Clears the activity's references to a dialog once that dialog is dismissed; variant 0 handles
 * the main dialog together with its view and status text, and any other variant handles the
 * confirmation dialog.
 */
package app.transfer;

import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.drasazo.android.MainActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int variant;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public DismissListener(MainActivity mainActivity, AlertDialog alertDialog, int variant) {
        this.variant = variant;
        this.activity = mainActivity;
        this.dialog = alertDialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (variant) {
            case 0: {
                MainActivity mainActivity = activity;
                // The identity check leaves the fields alone when another dialog has already
                // replaced this one, so a late dismiss of an old dialog cannot null out the newer
                // one's references.
                if (mainActivity.dialog == dialog) {
                    mainActivity.dialog = null;
                    mainActivity.dialogView = null;
                    mainActivity.statusText = null;
                    return;
                }
                return;
            }
            default: {
                MainActivity mainActivity = activity;
                if (mainActivity.confirmDialog == dialog) {
                    mainActivity.confirmDialog = null;
                    return;
                }
                return;
            }
        }
    }
}
