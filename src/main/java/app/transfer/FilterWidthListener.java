/*
 * Keeps the history filter host no wider than maxWidth. After each layout change it copies the
 * observed view's width, capped at maxWidth, into the host's layout params.
 */
package app.transfer;

import android.view.View;
import android.view.ViewGroup;

import cn.drasazo.android.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class FilterWidthListener implements View.OnLayoutChangeListener {
    public final int maxWidth;
    public final MainActivity activity;

    public FilterWidthListener(int maxWidth, MainActivity activity) {
        this.maxWidth = maxWidth;
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        int width = view.getWidth();
        int maxWidth = this.maxWidth;
        MainActivity mainActivity = this.activity;
        // With maxWidth 600 and a measured width of 480, the host is set to 480; with a width of
        // 900, it is set to 600.
        int min = Math.min(maxWidth, width);
        View view2 = mainActivity.historyFilterHost;
        if (view2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("historyFilterHost");
            throw null;
        }
        ViewGroup.LayoutParams layoutParams = view2.getLayoutParams();
        // A zero width means the view is not measured yet. An unchanged width is skipped so that
        // setLayoutParams does not request another layout pass and trigger this listener again.
        if (min <= 0 || layoutParams.width == min) {
            return;
        }
        layoutParams.width = min;
        View view3 = mainActivity.historyFilterHost;
        if (view3 != null) {
            view3.setLayoutParams(layoutParams);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("historyFilterHost");
            throw null;
        }
    }
}
