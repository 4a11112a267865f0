package flipboard.app.flipping

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.widget.FrameLayout

/**
 * Holds one [FlipPage] inside a [FlipView].
 */
class FlippingContainer(context: Context, val page: FlipPage) : FrameLayout(context) {

    /** Opacity (0 to 1) of the page's scrubber; it fades out while a flip runs. */
    var scrubberAlpha: Float = 1f

    private var renderContinuously = false

    init {
        addView(page.getView(), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** The page's view. */
    fun getChild(): View = getChildAt(0)

    /**
     * Keeps redrawing the page every frame (for animated content) until the flips come to rest.
     */
    fun setWillRenderContinuously() {
        renderContinuously = true
        postInvalidateOnAnimation()
    }

    internal fun stopRenderingContinuously() {
        renderContinuously = false
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (renderContinuously) {
            postInvalidateOnAnimation()
        }
    }
}
