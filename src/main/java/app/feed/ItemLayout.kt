package app.feed

import android.graphics.PointF

/**
 * Sealed, so a when over its subtypes can be exhaustive without an else.
 */
sealed class ItemLayout {
    abstract fun isEnabled(): Boolean
    abstract fun getWidth(): Int
    abstract fun getHeight(): Int
    abstract fun getOffset(): PointF
    abstract fun getText(): String
    abstract fun getBounds(): IntArray
    abstract fun getLabel(row: Int, column: Int): String

}
