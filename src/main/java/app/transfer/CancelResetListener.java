/*
 * When a dialog is cancelled, clears the activity's dialog, dialog view and status text
 * references, so the activity keeps none of them afterwards.
 */
package app.transfer;

import android.content.DialogInterface;

import cn.drasazo.android.MainActivity;

public final class CancelResetListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public CancelResetListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.dialog = null;
        this.activity.dialogView = null;
        this.activity.statusText = null;
    }
}
