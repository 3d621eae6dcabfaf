/*
 * Finishes a collapse animation. It removes the animated view from its container, then resets the
 * view's opacity and the shared layout params so the view can be shown again at its natural size.
 */
package app.transfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.LinearLayout;
import kotlin.jvm.internal.Intrinsics;

public final class CollapseAnimatorListener extends AnimatorListenerAdapter {

    public final LinearLayout container;
    public final View view;
    public final LinearLayout.LayoutParams params;

    public CollapseAnimatorListener(LinearLayout container, View view, LinearLayout.LayoutParams params) {
        this.container = container;
        this.view = view;
        this.params = params;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
        // This runs only at the end, so the view stays attached while the animator shrinks it.
        this.container.removeView(this.view);
        this.view.setAlpha(1.0f);
        // back to wrap_content once the view is gone
        this.params.height = -2;
    }
}
