/*
 * Hover listener that gives a view a rounded background in the given color while the pointer is
 * over it and a transparent ripple once the pointer leaves.
 */
package app.transfer;

import android.view.MotionEvent;
import android.view.View;

import cn.drasazo.android.MainActivity;

public final class HoverBackground implements View.OnHoverListener {
    public final MainActivity activity;
    public final int color;

    public HoverBackground(int color, MainActivity activity) {
        this.activity = activity;
        this.color = color;
    }

    @Override
    public final boolean onHover(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            // 9 is ACTION_HOVER_ENTER and 10 is ACTION_HOVER_EXIT; other hover actions leave the
            // background unchanged.
            case 9:
                view.setBackground(this.activity.createRoundedBackground(this.color, 22.0f, null));
                break;
            case 10:
                view.setBackground(this.activity.createRippleBackground(0, 22.0f, null));
                break;
        }
        // Returning false leaves the event unconsumed.
        return false;
    }
}
