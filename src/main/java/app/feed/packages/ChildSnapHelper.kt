/*
 * Snaps a vertical RecyclerView to the child whose center lies nearest the list's center, counting
 * only children that canSnapToChild accepts. findSnapView picks that target, and the
 * OrientationHelper it uses is cached and rebuilt only when the layout manager changes.
 */
package app.feed.packages

import android.view.View
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper

/**
 * Snap helper that snaps to the snappable child closest
 * to the vertical center of the RecyclerView.
 *
 * @param canSnapToChild A function that determines if the item is snappable.
 */
class ChildSnapHelper(
        private val canSnapToChild: (View) -> Boolean
) : LinearSnapHelper() {
    private var verticalHelper: OrientationHelper? = null

    private fun getVerticalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        return verticalHelper.let {
            if (it == null || it.layoutManager != layoutManager) {
                OrientationHelper.createVerticalHelper(layoutManager).also { verticalHelper = it }
            } else {
                it
            }
        }
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        if (layoutManager.childCount == 0) return null

        val helper = getVerticalHelper(layoutManager)
        // With clipToPadding, the center is the middle of the padded area: start padding 20 and
        // space 1000 give 520.
        val center = if (layoutManager.clipToPadding) {
            helper.getStartAfterPadding() + helper.getTotalSpace() / 2
        } else {
            helper.getEnd() / 2
        }
        var view: View? = null
        var distanceToCenter = Integer.MAX_VALUE
        for (i in 0 until layoutManager.childCount) {
            layoutManager.getChildAt(i)?.let {
                if (!canSnapToChild(it)) return@let
                // Distance from the child's decorated center to the list center; strict < keeps
                // the earlier child on ties, and the result is null if no child qualifies.
                val d = Math.abs(helper.getDecoratedStart(it) + helper.getDecoratedMeasurement(it) / 2 - center)
                if (d < distanceToCenter) {
                    distanceToCenter = d
                    view = it
                }
            }
        }

        return view
    }

    /**
     * Returning false leaves the fling unhandled, so the list flings normally and snaps once
     * scrolling settles.
     */
    override fun onFling(velocityX: Int, velocityY: Int): Boolean {
        return false
    }
}
