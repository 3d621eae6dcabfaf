/*
 * Swaps a view's rounded background while a pointer hovers over it and restores the resting look
 * when the pointer leaves. Every drawable comes from MainActivity.createRoundedBackground with a
 * radius of 14.
 */
package app.transfer;

import android.view.MotionEvent;
import android.view.View;

import cn.drasazo.android.MainActivity;

public final class HoverBackgroundListener implements View.OnHoverListener {
    public final MainActivity activity;
    /**
     * When true, the hover colors come from the activity's accent and theme; when false, fixed
     * hover colors are used.
     */
    public final boolean highlighted;
    public final int colorIndex;
    public final int outlineColor;

    public HoverBackgroundListener(MainActivity activity, boolean highlighted, int colorIndex, int outlineColor) {
        this.activity = activity;
        this.highlighted = highlighted;
        this.colorIndex = colorIndex;
        this.outlineColor = outlineColor;
    }

    @Override
    public final boolean onHover(View view, MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        MainActivity activity = this.activity;
        // 9 = hover enter, 10 = hover exit
        if (actionMasked != 9) {
            if (actionMasked == 10) {
                // Restores the resting fill from mapBackgroundColor(colorIndex), with the outline
                // color given at construction.
                view.setBackground(activity.createRoundedBackground(activity.mapBackgroundColor(this.colorIndex), 14.0f, this.outlineColor));
            }
        } else {
            boolean isLightTheme = this.highlighted;
            int computedBackgroundColor = isLightTheme ? activity.getAccentTintColor() : -920075;
            int computedOutlineColor = isLightTheme ? activity.getThemeColor() : -2957602;
            view.setBackground(activity.createRoundedBackground(computedBackgroundColor, 14.0f, computedOutlineColor));
        }
        // Returning false leaves the event unconsumed, so other hover handling still runs.
        return false;
    }
}
