/*
 * Hover listener with two modes fixed by the constructor used. Mode 0 highlights a picker option
 * row. Mode 1 styles a chip at an ItemPosition from a selected-state provider. The fields are
 * typed Any and are cast back in onHover according to the mode.
 */
package app.transfer

import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import cn.drasazo.android.MainActivity

class HoverHandler : View.OnHoverListener {
    /**
     * The value of kind decides which casts onHover performs, so each constructor must store
     * matching types in stateProvider and target.
     */
    private val kind: Int
    private val mainActivity: MainActivity
    private val stateProvider: Any
    private val target: Any
    constructor(
        mainActivity: MainActivity,
        stateProvider: () -> Boolean,
        target: ItemPosition
    ) {
        kind = 1
        this.mainActivity = mainActivity
        this.stateProvider = stateProvider
        this.target = target
    }

    constructor(
        option: PickerOption,
        key: String,
        mainActivity: MainActivity
    ) {
        kind = 0
        // In this mode stateProvider holds the row's option and target holds the currently
        // selected key.
        stateProvider = option
        target = key
        this.mainActivity = mainActivity
    }

    override fun onHover(view: View, event: MotionEvent): Boolean {
        val targetKind = target
        val value = stateProvider
        val activity = mainActivity
        when (kind) {
            // Picker option row: highlight on hover unless it is the selected option.
            0 -> {
                val option = value as PickerOption
                val key = targetKind as String
                // The option whose key matches the selected key keeps its background unchanged, and
                // a move within the row keeps the highlight that enter set.
                if (option.key != key && event.actionMasked != MotionEvent.ACTION_HOVER_MOVE) {
                    view.background =
                        if (event.actionMasked == MotionEvent.ACTION_HOVER_ENTER) {
                            activity.createRoundedBackground(
                                activity.getAccentTintColor(),
                                4f,
                                null
                            )
                        } else {
                            // Hover exit clears the highlight by removing the background.
                            null
                        }
                }
            }
            else -> {
                // The provider is called on every event, so the chip's selected state is always
                // current.
                val provider = value as Function0<*>
                when (event.actionMasked) {
                    // On enter, a selected chip gets the accent colour and others get a mapped
                    // neutral colour, shaped by the chip's position.
                    MotionEvent.ACTION_HOVER_ENTER ->
                        view.background = activity.createCornerDrawable(
                            if (provider() as Boolean) {
                                activity.getAccentColor()
                            } else {
                                activity.mapBackgroundColor(
                                    0xFFEAF0F2.toInt()
                                )
                            },
                            targetKind as ItemPosition
                        )
                    // On exit, the chip is restyled from its current state rather than restored to
                    // a saved background.
                    MotionEvent.ACTION_HOVER_EXIT ->
                        activity.styleChip(
                            view as TextView,
                            provider() as Boolean,
                            targetKind as ItemPosition
                        )
                }
            }
        }
        // Returning false leaves the hover event unconsumed.
        return false
    }
}
