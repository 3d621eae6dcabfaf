package app.transfer;

import android.view.View;

import cn.drasazo.android.MainActivity;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {

    public final MainActivity activity;

    public LayoutChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Ignores layout passes with zero width or height.
        if (right > left && bottom > top) {
            MainActivity activity = this.activity;
            boolean isLandscape = (right - left) > (bottom - top);
            // paused is set before posting, so further layout passes post no second task while
            // it stays set. Example: a 1080x2340 view is not landscape.
            if (isLandscape != activity.compact && !activity.paused) {
                activity.paused = true;
                view.post(new ConfigurationTask(activity, isLandscape));
            }
        }
    }
}
