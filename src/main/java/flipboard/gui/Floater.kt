package flipboard.gui

import android.view.View

/**
 * Implementations expose their view, a collapse distance and alpha control, and report dismissal
 * through the listener.
 */
interface Floater<out T : View?> {
    fun getView(): View
    val collapseDistance: Int
    fun setOnFloaterDismissListener(listener: FloaterDismissListener)
    fun setAlpha(alpha: Float)
}
