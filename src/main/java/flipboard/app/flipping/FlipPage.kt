package flipboard.app.flipping

import android.graphics.Canvas
import android.view.View

/**
 * One page of a [FlipView]. A page may hold several inner pages of its own ([getPageCount]); the
 * flip view turns through those before it moves to the next page.
 */
interface FlipPage {
    fun getView(): View

    /** Draws the page for the flip animation. */
    fun drawFlipPage(canvas: Canvas, position: Int)

    fun setCurrentPage(i: Int)

    fun getCurrentPage(): Int

    fun getPageCount(): Int

    /** Tells the page which inner page a starting flip is heading to. */
    fun setNextViewIndex(nextViewIndex: Int)

    /** Called when the page becomes the shown page (true) or stops being it (false). Returns
     * true when the page changed anything in response. */
    fun onVisibilityChanged(isActive: Boolean): Boolean
}
