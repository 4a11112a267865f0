package flipboard.gui

import android.view.View

/**
 * Implementations expose their view, a collapse distance and alpha control, and report dismissal
 * through the listener.
 */
abstract class Floater<out T : View?> {
    abstract fun getView(): View
    abstract fun getCollapseDistance(): Int
    abstract fun setOnFloaterDismissListener(listener: FloaterDismissListener)
    abstract fun setAlpha(alpha: Float)
}
