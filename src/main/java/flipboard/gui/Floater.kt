package flipboard.gui

import android.view.View

/**
 * Implementations expose their view, a collapse distance and alpha control, and report dismissal
 * through the listener.
 */
interface Floater<out T : View?> {
    fun getView(): View
    fun getCollapseDistance(): Int
    fun setOnFloaterDismissListener(listener: FloaterDismissListener)
    fun setAlpha(alpha: Float)

    /**
     * How far the floater has collapsed, from 0 (expanded) to 1 (collapsed). By default this is
     * the floater's alpha.
     */
    fun onCollapseProgress(yPercent: Float) = setAlpha(yPercent)
}
