/*
 * Hover handler that shows a flat rounded background in one color while the pointer is over a
 * view, and a ripple background in another color after it leaves, both with the same corner
 * radius. Kind 0 changes the background only while the view is enabled; any other kind changes it
 * regardless.
 */
package app.transfer;

import android.view.MotionEvent;
import android.view.View;

import cn.drasazo.android.MainActivity;

public final class TintHoverListener implements View.OnHoverListener {
    public final MainActivity activity;
    public final int enterColor;
    public final int exitColor;
    public final int kind;
    public final float radius;

    /**
     * Arguments arrive as activity, enter color, radius, exit color, then kind, which differs from
     * the field order.
     */
    public TintHoverListener(MainActivity mainActivity, int i2, float f2, int i3, int i4) {
        this.kind = i4;
        this.activity = mainActivity;
        this.enterColor = i2;
        this.radius = f2;
        this.exitColor = i3;
    }

    @Override // android.view.View.OnHoverListener
    public final boolean onHover(View view, MotionEvent motionEvent) {
        int enterColor = this.enterColor;
        int exitColor = this.exitColor;
        float radius = this.radius;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0: {
                int actionMasked = motionEvent.getActionMasked();
                if (actionMasked != 9) {
                    // A disabled view keeps whatever background it has, so hovering does not make
                    // it look active.
                    if (actionMasked == 10 && view.isEnabled()) {
                        view.setBackground(mainActivity.createRippleBackground(exitColor, radius, null));
                    }
                } else if (view.isEnabled()) {
                    view.setBackground(mainActivity.createRoundedBackground(enterColor, radius, null));
                }
                // Returning false leaves the hover event unconsumed for other handlers.
                return false;
            }
            default: {
                int actionMasked2 = motionEvent.getActionMasked();
                if (actionMasked2 != 9) {
                    if (actionMasked2 == 10) {
                        view.setBackground(mainActivity.createRippleBackground(exitColor, radius, null));
                    }
                } else {
                    view.setBackground(mainActivity.createRoundedBackground(enterColor, radius, null));
                }
                return false;
            }
        }
    }
}
