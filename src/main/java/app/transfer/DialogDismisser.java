/*
 * A Function0 callback that dismisses whatever AlertDialog its DialogHolder holds when it is
 * invoked, and does nothing when the holder is empty. Both mode values take the same path, and the
 * result is always Unit.
 */
package app.transfer;

import android.app.AlertDialog;
import android.app.Dialog;

import cn.drasazo.android.MainActivity;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import runtime.DialogHolder;

public final class DialogDismisser implements Function0 {
    public final int mode;
    public final DialogHolder owner;

    @Override
    public final Object invoke() {
        Unit done = Unit.INSTANCE;
        switch (mode) {
            case 0:
                // owner.value is read at call time, so a dialog stored in the holder after this
                // object is built is still dismissed.
                Dialog dialog = (AlertDialog) this.owner.value;
                if (dialog != null) {
                    dialog.dismiss();
                }
                return done;
            default:
                Dialog dialog2 = (AlertDialog) this.owner.value;
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
                return done;
        }
    }

    public DialogDismisser(DialogHolder dialogHolder, int i) {
        this.mode = i;
        this.owner = dialogHolder;
    }
}
