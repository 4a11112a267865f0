package flipboard.gui.section

import android.view.View

/**
 * Default `(View) -> Unit` action that does nothing.
 */
internal object EmptyViewClickAction : (View) -> Unit {
    /**
     * As a single object, this default is shared and allocates nothing per view.
     */
    override fun invoke(v: View) {
        // Do nothing.
    }
}
