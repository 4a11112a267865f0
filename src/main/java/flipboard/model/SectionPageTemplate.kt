package flipboard.model

/**
 * A page layout: the areas items are placed in, as fractions of the page, in portrait and in
 * landscape.
 */
class SectionPageTemplate {
    @JvmField var name: String = ""
    @JvmField var areas: List<Area> = emptyList()

    val numberOfItems: Int
        get() = areas.size

    /** The areas to lay items out in for the orientation. */
    fun getAreas(landscape: Boolean): List<Area> = areas

    /** Where one item goes, as fractions of the page. */
    class Area {
        @JvmField var x: Float = 0f
        @JvmField var y: Float = 0f
        @JvmField var width: Float = 1f
        @JvmField var height: Float = 1f
        @JvmField var xLandscape: Float? = null
        @JvmField var yLandscape: Float? = null
        @JvmField var widthLandscape: Float? = null
        @JvmField var heightLandscape: Float? = null
        @JvmField var fullBleedPortrait: Boolean = false
        @JvmField var fullBleedLandscape: Boolean = false

        fun getX(landscape: Boolean): Float = if (landscape) xLandscape ?: x else x
        fun getY(landscape: Boolean): Float = if (landscape) yLandscape ?: y else y
        fun getWidth(landscape: Boolean): Float = if (landscape) widthLandscape ?: width else width
        fun getHeight(landscape: Boolean): Float = if (landscape) heightLandscape ?: height else height
    }
}
