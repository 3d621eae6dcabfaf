/*
 * ScrollView that never measures taller than maxHeight pixels; width handling is left to
 * ScrollView.
 */
package app.transfer;

import android.view.View;
import android.widget.ScrollView;

import cn.drasazo.android.MainActivity;

public final class LimitedScrollView extends ScrollView {

    public final int maxHeight;

    public LimitedScrollView(int maxHeight, MainActivity activity) {
        super(activity);
        this.maxHeight = maxHeight;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Mode 0 is UNSPECIFIED and Integer.MIN_VALUE is AT_MOST, so the content may be shorter
        // than maxHeight but never taller. Example: with maxHeight 600, an EXACTLY 900 spec
        // becomes AT_MOST 600, while an AT_MOST 400 spec passes through unchanged.
        int mode = View.MeasureSpec.getMode(heightMeasureSpec);
        int size = View.MeasureSpec.getSize(heightMeasureSpec);

        // Caps the height at maxHeight when unspecified or larger
        int maxHeightMeasureSpec = (mode == 0 || size > this.maxHeight)
                ? View.MeasureSpec.makeMeasureSpec(this.maxHeight, Integer.MIN_VALUE)
                : heightMeasureSpec;

        super.onMeasure(widthMeasureSpec, maxHeightMeasureSpec);
    }
}
