package flipboard.model

import android.graphics.PointF

/**
 * An image that has at least one usable URL, made from an [Image] by [toValidImage].
 */
data class ValidImage(
        val smallURL: String?,
        val mediumURL: String?,
        val largeURL: String?,
        val originalURL: String?,
        @get:JvmName("originalWidth")
        val originalWidth: Int,
        @get:JvmName("originalHeight")
        val originalHeight: Int,
        val focus: PointF?,
        val dominantColors: IntArray?,
        val backgroundColorHint: Int?,
        val noCrop: Boolean,
        val isStill: Boolean,
        val attribution: String?,
        val hints: String? = null,
) {
    /** Width over height of the original; 1 when the size is unknown. */
    fun aspectRatio(): Float = if (originalWidth > 0 && originalHeight > 0) originalWidth.toFloat() / originalHeight else 1f

    /** A graphic (logo, chart, drawing) rather than a photo. */
    val isGraphic: Boolean
        get() = hints?.contains("graphic") == true

    /** May be cropped to fill a whole page: a photo that may be cropped. */
    val isSuitableForFullPage: Boolean
        get() = !noCrop && !isGraphic

    @get:JvmName("largestAvailableUrl")
    val largestAvailableUrl: String
        get() = originalURL ?: largeURL ?: mediumURL ?: smallURL!!

    val smallestAvailableUrl: String
        get() = smallURL ?: mediumURL ?: largeURL ?: originalURL!!

    fun getLargestAvailableUrl(): String = largestAvailableUrl

    /** The smallest URL at least as big as the asked size (see [Image.getBestFitUrl]). */
    @JvmOverloads
    fun getBestFitUrl(width: Int, height: Int, xdpi: Float = 160f, ydpi: Float = 160f): String {
        val scale = maxOf(xdpi, ydpi) / 160f
        val longest = (maxOf(width, height) / maxOf(scale, 1f)).toInt()
        return when {
            longest <= 240 && smallURL != null -> smallURL
            longest <= 500 && mediumURL != null -> mediumURL
            longest <= 1000 && largeURL != null -> largeURL
            else -> largestAvailableUrl
        }
    }

    companion object {
        /** A valid image from its URLs; null when all of them are null. */
        @JvmStatic
        @JvmOverloads
        fun create(smallURL: String?, mediumURL: String?, largeURL: String? = null, originalURL: String? = null,
                   width: Int = 0, height: Int = 0): ValidImage? {
            if (smallURL == null && mediumURL == null && largeURL == null && originalURL == null) return null
            return ValidImage(smallURL, mediumURL, largeURL, originalURL, width, height, null, null, null,
                    false, true, null)
        }
    }
}

/** The valid form of this image; null when it has no URL. */
fun Image.toValidImage(): ValidImage? {
    if (!hasValidUrl()) return null
    return ValidImage(smallURL, mediumURL, largeURL ?: image, originalURL, original_width, original_height, focus,
            dominant_colors, backgroundColorHint, noCrop, isStill, attribution, hints)
}
