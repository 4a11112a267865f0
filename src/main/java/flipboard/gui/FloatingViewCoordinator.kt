package flipboard.gui

import android.view.View

/**
 * Places views that float over a feed (persistent video ads) at a feed position, and removes
 * them again. Implemented by the feed that hosts them.
 */
interface FloatingViewCoordinator {
    /** Floats the view of [floater] at feed [position]. */
    fun addFloatingView(floater: Floater<View?>, position: Int)

    /** [onFinished] runs once the floating view placed last is done (dismissed or scrolled away). */
    fun setOnFloatingViewFinished(onFinished: () -> Unit)

    fun removeViewAtPosition(position: Int)
}
