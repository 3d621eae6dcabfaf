/*
 * Turns a tap on a history row into one of three outcomes, chosen from state read on MainActivity:
 * toggling the entry's id in the activity's selection set, making the entry the activity's
 * lastSessionId, or passing the tap on to the row's expand button. Mode 0 checks the selection
 * state first, and any other mode skips that check. After the activity's state changes, both paths
 * redraw the list through renderHistory.
 */
package app.transfer;

import android.view.View;
import android.widget.ImageButton;

import cn.drasazo.android.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import internal.DialogHolder;

import java.util.Set;

public final class ExpandClickListener implements View.OnClickListener {
    /**
     * Only 0 enables the selection branch, and every other value behaves the same way.
     */
    public final int mode;
    public final MainActivity activity;
    public final HistoryRecord item;
    /**
     * Its value must hold the row's ImageButton before the first tap that reaches the forwarding
     * step.
     */
    public final DialogHolder expandButton;

    public ExpandClickListener(MainActivity activity, HistoryRecord item, DialogHolder expandButton, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
        this.expandButton = expandButton;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                {
                    MainActivity activity = this.activity;
                    HistoryRecord historyEntry = item;
                    DialogHolder expandButton = this.expandButton;
                    // While busy2 is set, a tap only edits the selection and never expands or
                    // opens the entry.
                    if (activity.busy2) {
                        // Active entries can't be selected, so the tap is swallowed.
                        if (!historyEntry.active) {
                            // Toggle the entry's selection
                            Set selectedKeys = activity.selectedKeys;
                            // add returns false when the id is already present, so a second tap on
                            // the same entry removes it again.
                            if (!selectedKeys.add(historyEntry.id)) {
                                selectedKeys.remove(historyEntry.id);
                            }
                            activity.renderHistory();
                            return;
                        }
                        return;
                    }
                    if (activity.detailView) {
                        activity.lastSessionId = historyEntry.id;
                        activity.renderHistory();
                        return;
                    }
                    // performClick runs the button's own click handling, so a row tap expands the
                    // row just as the button does.
                    Object button = expandButton.value;
                    if (button != null) {
                        ((ImageButton) button).performClick();
                        return;
                    } else {
                        // An unset holder raises Kotlin's uninitialized-property error, and the
                        // throw null after it is never reached.
                        Intrinsics.throwUninitializedPropertyAccessException("expandButton");
                        throw null;
                    }
                }
            // Same as mode 0, but without the selection check.
            default:
                {
                    MainActivity activity = this.activity;
                    HistoryRecord historyEntry = item;
                    DialogHolder expandButton = this.expandButton;
                    if (activity.detailView) {
                        activity.lastSessionId = historyEntry.id;
                        activity.renderHistory();
                    } else {
                    Object button = expandButton.value;
                    if (button != null) {
                        ((ImageButton) button).performClick();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("expandButton");
                        throw null;
                    }
                }
            }
        }
    }
}
