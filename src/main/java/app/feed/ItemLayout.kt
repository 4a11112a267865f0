package app.feed

import android.graphics.PointF

/**
 * Sealed, so a when over its subtypes can be exhaustive without an else.
 */
sealed class ItemLayout {
    abstract fun isStillImage(): Boolean
    abstract fun getWidth(): Int
    abstract fun getHeight(): Int
    abstract fun getFocusPoint(): PointF?
    abstract fun getOriginalUrl(): String?
    /** Empty when the image has no dominant colors. */
    abstract fun getDominantColors(): IntArray
    abstract fun getUrlForSize(width: Int, height: Int): String?

}
