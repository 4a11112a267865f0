package flipboard.gui.section

import android.view.View

/**
 * Keeps up to [maxSize] toolbars taken off destroyed section pages, so a new page can reuse one
 * instead of inflating its own. A page takes a toolbar out of [recycledViews] itself.
 */
class ToolbarPool(private val maxSize: Int) {

    val recycledViews: MutableList<View> = ArrayList(maxSize)

    /** Keeps the view for reuse unless the pool is full or already holds it. */
    fun recycle(view: View) {
        if (recycledViews.size < maxSize && recycledViews.none { it === view }) {
            recycledViews.add(view)
        }
    }
}
