package app.transfer

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import cn.drasazo.android.MainActivity

/**
 * Hover listener for MainActivity views.
 * kind: 0 and 1 highlight a [Tab]; any other kind refreshes the badge of a theme key.
 */
internal class HoverListener(
    private val kind: Int,
    private val activity: MainActivity,
    private val target: Any?,
) : View.OnHoverListener {

    /**
     * Every branch returns false, so the hover event is not consumed and the view's own hover
     * handling still runs.
     */
    override fun onHover(view: View, event: MotionEvent): Boolean {
        val hoverColor = -2037785
        when (kind) {
            0 -> {
                val target1 = target as Tab
                if (event.actionMasked == MotionEvent.ACTION_HOVER_ENTER) {
                    // On enter, the current tab is tinted with the accent color and other tabs get
                    // the hover color. On exit, updateTabStyle redraws the tab's normal style.
                    val color = if (activity.isCurrentScreen(target1)) activity.getAccentTintColor() else hoverColor
                    view.background = activity.createRoundedBackground(color, 14.0f, null)
                } else if (event.actionMasked == MotionEvent.ACTION_HOVER_EXIT) {
                    activity.updateTabStyle(target1, null)
                }
                return false
            }
            1 -> {
                // Kind 1 behaves exactly like kind 0.
                val target1 = target as Tab
                if (event.actionMasked == MotionEvent.ACTION_HOVER_ENTER) {
                    val color = if (activity.isCurrentScreen(target1)) activity.getAccentTintColor() else hoverColor
                    view.background = activity.createRoundedBackground(color, 14.0f, null)
                } else if (event.actionMasked == MotionEvent.ACTION_HOVER_EXIT) {
                    activity.updateTabStyle(target1, null)
                }
                return false
            }
            else -> {
                // For other kinds, target must be a theme key string and the view a ViewGroup
                // whose first child is the badge.
                val dot = (view as ViewGroup).getChildAt(0)
                val selected = target as String
                val isSelected = selected == activity.getAccentTheme()
                // The badge is highlighted while its theme is the selected one or the pointer is
                // over it. The exit event draws it by selection alone.
                dot.background = activity.createBadgeBackground(selected, isSelected || event.actionMasked != MotionEvent.ACTION_HOVER_EXIT)
                return false
            }
        }
    }
}
