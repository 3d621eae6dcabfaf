/*
 * Hover listener whose style code picks one of nine background behaviors built by the activity.
 * Most styles swap a highlighted rounded shape on enter (action 9) for a resting shape on exit
 * (action 10). Accent and theme colors are read from the activity at event time, so theme changes
 * apply without new listeners. Every branch returns false, so the event is never consumed.
 */
package app.transfer;

import android.view.MotionEvent;
import android.view.View;

import cn.drasazo.android.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class HoverStyler implements View.OnHoverListener {
    public final int style;
    public final MainActivity activity;

    public HoverStyler(int style, MainActivity activity) {
        this.style = style;
        this.activity = activity;
    }

    @Override
    public final boolean onHover(View view, MotionEvent event) {
        switch (style) {
            case 0:
                // Style 0 highlights with a fixed fill on enter and removes the background
                // entirely on exit.
                switch (event.getActionMasked()) {
                    case 9:
                        view.setBackground(this.activity.createRoundedBackground(-1380110, 10.0f, null));
                        break;
                    case 10:
                        view.setBackground(null);
                        break;
                }
                return false;
            case 1:
                switch (event.getActionMasked()) {
                    case 9:
                        // A disabled view gets no highlight on enter but is still reset to the
                        // theme color on exit.
                        if (view.isEnabled()) {
                            view.setBackground(this.activity.createRoundedBackground(this.activity.getAccentColor(), 12.0f, null));
                            break;
                        }
                        break;
                    case 10:
                        MainActivity mainActivity = this.activity;
                        view.setBackground(mainActivity.createRoundedBackground(mainActivity.getThemeColor(), 12.0f, null));
                        break;
                }
                return false;
            case 2:
                switch (event.getActionMasked()) {
                    case 9:
                        // Style 2 keeps the accent tint fill in both states and only swaps the
                        // stroke between the theme color and a fixed stroke.
                        view.setBackground(this.activity.createRoundedBackground(this.activity.getAccentTintColor(), 21.0f, this.activity.getThemeColor()));
                        break;
                    case 10:
                        MainActivity mainActivity2 = this.activity;
                        view.setBackground(mainActivity2.createRoundedBackground(mainActivity2.getAccentTintColor(), 21.0f, -2957602));
                        break;
                }
                return false;
            case 3:
                MainActivity mainActivity3 = this.activity;
                // Styles 3 and 5 react to every hover action, not just enter and exit. Any action
                // other than enter, including hover moves, draws the white fill with the fixed
                // stroke, so a move right after entering clears the highlight.
                int i = event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER ? mainActivity3.getAccentTintColor() : -1;
                int strokeColor = event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER ? mainActivity3.getThemeColor() : -3155488;
                view.setBackground(mainActivity3.createRoundedBackground(i, 5.0f, strokeColor));
                return false;
            case 4:
                MainActivity mainActivity4 = this.activity;
                switch (event.getActionMasked()) {
                    case 9:
                        // Style 4 uses the accent tint in both states; on exit it switches to a
                        // ripple drawable of the same color.
                        view.setBackground(mainActivity4.createRoundedBackground(mainActivity4.getAccentTintColor(), 22.0f, null));
                        break;
                    case 10:
                        view.setBackground(mainActivity4.createRippleBackground(mainActivity4.getAccentTintColor(), 22.0f, null));
                        break;
                }
                return false;
            case 5:
                MainActivity mainActivity5 = this.activity;
                int i2 = event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER ? mainActivity5.getAccentTintColor() : -1;
                int strokeColor2 = event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER ? mainActivity5.getThemeColor() : -3155488;
                view.setBackground(mainActivity5.createRoundedBackground(i2, 5.0f, strokeColor2));
                return false;
            case 6:
                MainActivity mainActivity6 = this.activity;
                switch (event.getActionMasked()) {
                    case 9:
                        // Style 6 switches between two fixed fill colors.
                        view.setBackground(mainActivity6.createRoundedBackground(-265800131, 12.0f, null));
                        break;
                    case 10:
                        view.setBackground(mainActivity6.createRoundedBackground(-869779907, 12.0f, null));
                        break;
                }
                return false;
            case 7:
                switch (event.getActionMasked()) {
                    case 9:
                        MainActivity mainActivity7 = this.activity;
                        view.setBackground(mainActivity7.createRoundedBackground(mainActivity7.getAccentTintColor(), 8.0f, null));
                        break;
                    case 10:
                        // Requires a non-null view before the activity restores its selectable
                        // background.
                        Intrinsics.checkNotNull(view);
                        this.activity.setSelectableBackground(view, false);
                        break;
                }
                return false;
            // Any style above 7 gets this pair: on enter, an accent tint fill with a theme stroke;
            // on exit, a ripple over the mapped white background.
            default:
                switch (event.getActionMasked()) {
                    case 9:
                        MainActivity mainActivity8 = this.activity;
                        view.setBackground(mainActivity8.createRoundedBackground(mainActivity8.getAccentTintColor(), 14.0f, mainActivity8.getThemeColor()));
                        break;
                    case 10:
                        MainActivity mainActivity9 = this.activity;
                        view.setBackground(mainActivity9.createRippleBackground(mainActivity9.mapBackgroundColor(-1), 14.0f, -2038042));
                        break;
                }
                return false;
        }
    }
}
