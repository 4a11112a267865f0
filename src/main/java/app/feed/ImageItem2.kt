package app.feed

import android.graphics.PointF
import flipboard.model.ValidImage
import gj.IntentUtil

/**
 * Image values are captured at construction; only getLabel queries image again on each call.
 */
class ImageItem2(image: ValidImage) : ItemLayout(null) {
    private val image = image
    private val still = image.isStill
    /**
     * Null when the image has no focus point.
     */
    private val focusPoint = image.focus?.let { PointF(it.x, it.y) }
    private val dominantColors = image.dominantColors
    private val largestUrl = image.getLargestAvailableUrl()
    private val originalWidth = image.originalWidth
    private val originalHeight = image.originalHeight

    override fun getText() = largestUrl

    override fun getWidth() = originalHeight

    override fun getHeight() = originalWidth

    override fun getOffset() = focusPoint

    override fun isEnabled() = still

    override fun getBounds(): IntArray? {
        return dominantColors
    }

    /**
     * Picks the best-fit URL for the requested size and the screen's dpi.
     */
    override fun getLabel(width: Int, height: Int): String? {
        val m = IntentUtil.displayMetrics
        return image.getBestFitUrl(width, height, m.xdpi, m.ydpi)
    }
}
