package flipboard.model

import android.graphics.PointF
import android.graphics.drawable.Drawable

/**
 * An image as the server sends it: URLs in several sizes, the original size, and hints for
 * cropping and colours. Field names are the JSON keys.
 */
class Image @JvmOverloads constructor(
        var smallURL: String? = null,
        var mediumURL: String? = null,
        var largeURL: String? = null,
        var original_url: String? = null,
        var url: String? = null,
        var attribution: String? = null,
        @get:JvmName("original_width") @set:JvmName("original_width")
        var original_width: Int = 0,
        @get:JvmName("original_height") @set:JvmName("original_height")
        var original_height: Int = 0,
        @get:JvmName("focus") @set:JvmName("focus")
        var focus: PointF? = null,
        var dominant_colors: IntArray? = null,
        var image: String? = null,
        var canSaveImage: Boolean = true,
) {
    var noCrop: Boolean = false

    /** The image must be shown whole, never cropped. */
    fun noCrop(): Boolean = noCrop
    var backgroundColorHint: Int? = null
    var hints: String? = null

    /** The video a poster image stands for, played in its place when set. */
    var videoURL: String? = null

    /** A drawable already loaded for this image (native ads hand one over). */
    @Transient
    private var drawable: Drawable? = null

    fun setDrawable(drawable: Drawable?) {
        this.drawable = drawable
    }

    fun getDrawable(): Drawable? = drawable

    fun getOriginal_width(): Int = original_width

    fun getOriginal_height(): Int = original_height

    fun getDominantColors(): IntArray? = dominant_colors

    @get:JvmName("dominantColors")
    val dominantColors: IntArray?
        get() = dominant_colors

    /** Width over height of the original; 1 when the size is unknown. */
    fun aspectRatio(): Float = if (original_width > 0 && original_height > 0) original_width.toFloat() / original_height else 1f

    /** A graphic (logo, chart, drawing) rather than a photo. */
    fun isGraphic(): Boolean = hints?.contains("graphic") == true

    fun getFocus(): PointF? = focus

    /** Not an animation: the hints do not name it animated. */
    val isStill: Boolean
        get() = hints?.contains("animated") != true

    val originalURL: String?
        get() = original_url ?: url

    /** All known URLs, smallest first. */
    private val urlsBySize: List<String>
        get() = listOfNotNull(smallURL, mediumURL, largeURL, originalURL, image)

    val smallestAvailableUrl: String?
        get() = urlsBySize.firstOrNull()

    @get:JvmName("largestAvailableUrl")
    val largestAvailableUrl: String?
        get() = originalURL ?: largeURL ?: mediumURL ?: smallURL ?: image

    fun getLargestAvailableUrl(): String? = largestAvailableUrl

    fun hasValidUrl(): Boolean = urlsBySize.isNotEmpty()

    /**
     * The smallest URL at least as big as the asked size: small up to 240 px, medium up to 500
     * px, large up to 1000 px, else the original.
     */
    @JvmOverloads
    fun getBestFitUrl(width: Int, height: Int, xdpi: Float = 160f, ydpi: Float = 160f): String? {
        val scale = maxOf(xdpi, ydpi) / 160f
        val longest = (maxOf(width, height) / maxOf(scale, 1f)).toInt()
        return when {
            longest <= 240 && smallURL != null -> smallURL
            longest <= 500 && mediumURL != null -> mediumURL
            longest <= 1000 && largeURL != null -> largeURL
            else -> largestAvailableUrl
        }
    }
}
