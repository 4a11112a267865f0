package app.feed

import android.graphics.PointF
import flipboard.model.Image

/**
 * Adapts an Image to ItemLayout. Every property except label is captured once at construction.
 */
internal class ImageWrapper(private val image: Image) : ItemLayout() {
    private val dominantColors: IntArray?
    private val focus: PointF?
    private val largestUrl: String?
    private val originalHeight: Int
    private val originalWidth: Int
    private val still: Boolean

    /**
     * The URL is chosen per requested size on each call, not cached.
     */
    override fun label(width: Int, height: Int): String? {
        return image.getBestFitUrl(width, height)
    }

    override val bounds: IntArray?
        get() = dominantColors
    override val offset: PointF?
        get() = focus

    override fun getText(): String? {
        return largestUrl
    }

    override val width: Int
        get() = originalHeight
    override val height: Int
        get() = originalWidth

    override val isEnabled: Boolean
        get() = still

    /**
     * Later changes to the image are not reflected in these captured values.
     */
    init {
        largestUrl = image.getLargestAvailableUrl()
        originalWidth = image.getOriginal_width()
        originalHeight = image.getOriginal_height()
        dominantColors = image.getDominantColors()
        focus = image.getFocus()
        still = image.isStill
    }
}
