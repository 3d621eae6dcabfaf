/*
 * Click listener whose action code decides what a tap does: 0 dismisses the alert dialog held in a
 * DialogHolder, 1 clicks the image button held in one, and any other code dismisses target itself
 * as a Dialog.
 */
package app.transfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;

import kotlin.jvm.internal.Intrinsics;
import support.DialogHolder;

public final class ClickAction implements View.OnClickListener {
    public final int action;
    public final Object target;

    public ClickAction(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                Dialog dialog = (AlertDialog) ((DialogHolder) target).value;
                // A holder that has no dialog yet makes the click do nothing.
                if (dialog != null) {
                    dialog.dismiss();
                    return;
                }
                return;
            case 1:
                Object obj = ((DialogHolder) target).value;
                if (obj != null) {
                    ((ImageButton) obj).performClick();
                    return;
                } else {
                    // An empty holder fails here with an uninitialized-property error naming
                    // expandButton instead of a plain null pointer.
                    Intrinsics.throwUninitializedPropertyAccessException("expandButton");
                    throw null;
                }
            default:
                ((Dialog) target).dismiss();
                return;
        }
    }
}
