/*
 * Adds a checked state to the tinted image view and exposes it as the platform's checked drawable
 * state. This lets state-list drawables and tints follow it. Clicking does not change the state.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable

/** A tinted image button that keeps a checked state; its click listener decides the new state. */
open class FLChameleonToggleButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FLChameleonImageView(context, attrs, defStyle), Checkable {

    private var checked = false

    init {
        isClickable = true
    }

    override fun isChecked(): Boolean = checked

    override fun setChecked(checked: Boolean) {
        // Setting the current value again does nothing. A change rebuilds the drawable state
        // through onCreateDrawableState.
        if (this.checked != checked) {
            this.checked = checked
            refreshDrawableState()
        }
    }

    override fun toggle() {
        isChecked = !checked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot is reserved so that mergeDrawableStates has room for state_checked.
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (checked) mergeDrawableStates(state, CHECKED_STATE)
        return state
    }

    companion object {
        private val CHECKED_STATE = intArrayOf(android.R.attr.state_checked)
    }
}
