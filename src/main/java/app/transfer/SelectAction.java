/*
 * Ties one HomeTab to MainActivity's current tab. Mode 0 answers whether this tab is the current
 * sessionState, and any other mode makes it current and refreshes tab visibility.
 */
package app.transfer;

import cn.drasazo.android.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SelectAction implements Function0 {

    public final int mode;
    public final MainActivity activity;
    public final HomeTab target;

    public SelectAction(MainActivity activity, HomeTab target, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                // The tabs are compared by reference, and the result is returned as a boxed
                // Boolean through the Function0 interface.
                return this.activity.sessionState == target;
            default:
                MainActivity activity = this.activity;
                activity.sessionState = this.target;
                activity.updateTabVisibility();
                return Unit.INSTANCE;
        }
    }
}
