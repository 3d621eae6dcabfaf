/*
 * Animator update listener that sets a view's height to each animated value and fades the view in
 * step with it.
 */
package app.transfer

import android.animation.ValueAnimator
import android.view.View
import android.widget.LinearLayout

class HeightAnimator(
    private val layoutParams: LinearLayout.LayoutParams,
    private val targetView: View,
    private val finalHeight: Int
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        layoutParams.height = animation.animatedValue as Int
        targetView.layoutParams = layoutParams
        // Alpha follows the height fraction, so 50 of a final 200 gives 0.25.
        targetView.alpha = layoutParams.height.toFloat() / finalHeight
    }
}
