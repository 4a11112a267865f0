package flipboard.gui

import android.view.View

/**
 * A view that floats over a feed and collapses as the feed scrolls: it gives its view, how far it
 * collapses, takes the collapse progress, and reports its dismissal.
 */
interface ViewProvider<out T : View> {
    fun getView(): T

    fun getCollapseDistance(): Int

    /** [yPercent] runs from 0 (expanded) to 1 (fully collapsed). */
    fun onCollapseProgress(yPercent: Float)

    fun setOnFloaterDismissListener(onFloaterDismissListener: FloaterDismissListener)
}
