/*
 * Swaps a view's rounded background as the mouse pointer enters or leaves it. In dark mode the
 * colors come from the activity's theme; otherwise fixed color values are used. The kind set at
 * construction only changes the corner radius: 16 for kind 0 and 14 for any other value.
 */
package app.transfer;

import android.view.MotionEvent;
import android.view.View;

import cn.drasazo.android.MainActivity;

public final class ChipHoverListener implements View.OnHoverListener {
    /**
     * Selects the corner radius, and any value other than 0 takes the default branch.
     */
    public final int kind;
    public final MainActivity activity;
    public final boolean dark;

    public ChipHoverListener(MainActivity activity, boolean z, int i2) {
        super();
        this.kind = i2;
        this.activity = activity;
        this.dark = z;
    }

    @Override // android.view.View.OnHoverListener
    public final boolean onHover(View view, MotionEvent motionEvent) {
        boolean dark = this.dark;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                int actionMasked = motionEvent.getActionMasked();
                // 9 and 10 are MotionEvent.ACTION_HOVER_ENTER and ACTION_HOVER_EXIT, so hover-move
                // events fall through and leave the background as it is.
                if (actionMasked == 9) {
                    view.setBackground(activity.createRoundedBackground(dark ? activity.getAccentTintColor() : -920075, 16.0f, dark ? activity.getThemeColor() : -2957602));
                } else if (actionMasked == 10) {
                    view.setBackground(activity.createRoundedBackground(dark ? activity.getAccentTintColor() : -1, 16.0f, dark ? activity.getThemeColor() : -2038042));
                }
                // Returning false leaves the event unconsumed, so other hover handling on the view
                // still runs.
                return false;
            }
            default: {
                int actionMasked2 = motionEvent.getActionMasked();
                if (actionMasked2 == 9) {
                    view.setBackground(activity.createRoundedBackground(dark ? activity.getAccentTintColor() : -920075, 14.0f, dark ? activity.getThemeColor() : -2957602));
                } else if (actionMasked2 == 10) {
                    view.setBackground(activity.createRoundedBackground(dark ? activity.getAccentTintColor() : -1, 14.0f, dark ? activity.getThemeColor() : -2038042));
                }
                return false;
            }
        }
    }
}
