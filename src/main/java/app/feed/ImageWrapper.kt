/*
 * Presents a model Image through ItemLayout, so layout code can read its size, colours, focus
 * point, still flag and URLs. The fields are assigned in the init block, and getUrlForSize asks
 * the image for a best-fit URL on every call.
 */
package app.feed

import android.graphics.PointF
import flipboard.model.Image

/**
 * Adapts an Image to ItemLayout. Every property except the sized URL is captured once at construction.
 */
internal class ImageWrapper(private val image: Image) : ItemLayout() {
    private val dominantColors: IntArray?
    private val focus: PointF?
    private val largestUrl: String?
    private val originalHeight: Int
    private val originalWidth: Int
    private val still: Boolean

    override fun getUrlForSize(width: Int, height: Int): String? {
        return image.getBestFitUrl(width, height)
    }

    /**
     * A missing colour array becomes an empty one, so callers never receive null from this getter.
     */
    override fun getDominantColors(): IntArray = dominantColors ?: IntArray(0)

    override fun getFocusPoint(): PointF? = focus

    override fun getOriginalUrl(): String? {
        return largestUrl
    }

    override fun getWidth(): Int = originalWidth

    override fun getHeight(): Int = originalHeight

    override fun isStillImage(): Boolean = still

    init {
        largestUrl = image.getLargestAvailableUrl()
        originalWidth = image.getOriginal_width()
        originalHeight = image.getOriginal_height()
        dominantColors = image.getDominantColors()
        focus = image.getFocus()
        still = image.isStill
    }
}
