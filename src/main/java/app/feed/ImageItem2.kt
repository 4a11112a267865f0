/*
 * Adapts a ValidImage to ItemLayout. Image details are read once into fields at construction, and
 * a best-fit URL is picked per request using screen density.
 */
package app.feed

import android.graphics.PointF
import flipboard.model.ValidImage
import util.IntentUtil

class ImageItem2(image: ValidImage) : ItemLayout() {
    private val image = image
    private val still = image.isStill
    /**
     * A missing focus leaves the focus point null.
     */
    private val focusPoint = image.focus?.let { PointF(it.x, it.y) }
    private val dominantColors = image.dominantColors
    private val largestUrl = image.getLargestAvailableUrl()
    private val originalWidth = image.originalWidth
    private val originalHeight = image.originalHeight

    override fun getOriginalUrl() = largestUrl

    override fun getWidth() = originalWidth

    override fun getHeight() = originalHeight

    override fun getFocusPoint() = focusPoint

    override fun isStillImage() = still

    override fun getDominantColors(): IntArray {
        // Missing dominant colors become an empty array, so callers never receive null here.
        return dominantColors ?: IntArray(0)
    }

    override fun getUrlForSize(width: Int, height: Int): String? {
        val m = IntentUtil.displayMetrics
        // The requested size is matched together with the display's x and y dpi.
        return image.getBestFitUrl(width, height, m.xdpi, m.ydpi)
    }
}
