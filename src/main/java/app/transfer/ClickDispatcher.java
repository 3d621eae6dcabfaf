package app.transfer;

import android.view.View;

import cn.drasazo.android.MainActivity;

/**
 * Every mode runs the same action on click; the action's return value is discarded.
 */
public final class ClickDispatcher implements View.OnClickListener {

    public final int mode;
    public final l.a_2 action;

    public ClickDispatcher(l.a_2 action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        String[] imageMimeTypes;
        switch (this.mode) {
            case 0:
                imageMimeTypes = MainActivity.imageMimeTypes;
                this.action.a();
                return;
            case 1:
                imageMimeTypes = MainActivity.imageMimeTypes;
                this.action.a();
                return;
            case 2:
                imageMimeTypes = MainActivity.imageMimeTypes;
                this.action.a();
                return;
            case 3:
                imageMimeTypes = MainActivity.imageMimeTypes;
                this.action.a();
                return;
            default:
                imageMimeTypes = MainActivity.imageMimeTypes;
                this.action.a();
                return;
        }
    }
}
