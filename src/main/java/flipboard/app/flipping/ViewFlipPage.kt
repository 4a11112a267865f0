package flipboard.app.flipping

import android.graphics.Canvas
import android.view.View

/**
 * A plain view as a single-page [FlipPage].
 */
class ViewFlipPage(private val view: View) : FlipPage {
    override fun getView(): View = view

    override fun drawFlipPage(canvas: Canvas, position: Int) {
        view.draw(canvas)
    }

    // A plain view has exactly one page, so there is no inner page to move to.
    override fun setCurrentPage(i: Int) {}

    override fun getCurrentPage(): Int = 0

    override fun getPageCount(): Int = 1

    override fun setNextViewIndex(nextViewIndex: Int) {}

    // A view that is itself a page is told; a plain view has nothing to change.
    override fun onVisibilityChanged(isActive: Boolean): Boolean =
        (view as? FlipPage)?.onVisibilityChanged(isActive) ?: false
}
