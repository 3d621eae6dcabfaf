/*
 * Adapts a Kotlin no-argument function to a View click listener. Each click invokes the stored
 * action once and ignores both its result and the clicked view.
 */
package app.transfer;

import android.view.View;

import cn.drasazo.android.MainActivity;

public final class ClickDispatcher implements View.OnClickListener {

    public final int mode;
    public final kotlin.jvm.functions.Function0 action;

    public ClickDispatcher(kotlin.jvm.functions.Function0 action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // Every branch, default included, makes the same call, so every mode value behaves the
        // same way.
        switch (this.mode) {
            case 0:
                this.action.invoke();
                return;
            case 1:
                this.action.invoke();
                return;
            case 2:
                this.action.invoke();
                return;
            case 3:
                this.action.invoke();
                return;
            default:
                this.action.invoke();
                return;
        }
    }
}
