/*
 * Pads a view by the combined system bar and display cutout insets, so its content stays clear of
 * them, and returns the insets unchanged.
 */
package app.transfer;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import cn.drasazo.android.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(windowInsets, "insets");

        Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");

        // Replaces the view's existing padding every time insets are applied.
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return windowInsets;
    }
}
