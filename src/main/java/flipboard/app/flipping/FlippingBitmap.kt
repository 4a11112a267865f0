package flipboard.app.flipping

import android.graphics.Bitmap
import android.graphics.Matrix

/**
 * A page snapshot from [FlippingBitmapPool]. Give it back with [FlippingBitmapPool.release] once
 * its pixels have been copied out.
 */
class FlippingBitmap internal constructor(val bitmap: Bitmap) {
    val width: Int get() = bitmap.width
    val height: Int get() = bitmap.height

    /** A copy of the snapshot, transformed by the matrix when one is given. */
    fun createBitmap(matrix: Matrix?): Bitmap =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}
