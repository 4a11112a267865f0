package flipboard.app.flipping

import android.graphics.Bitmap

/**
 * Reuses page-sized bitmaps for snapshots, so taking one does not allocate each time.
 */
object FlippingBitmapPool {
    private const val MAX_POOLED = 4
    private val pool = ArrayList<FlippingBitmap>()

    /** A cleared bitmap of that size, from the pool when one fits. */
    @JvmStatic
    fun obtain(width: Int, height: Int): FlippingBitmap {
        synchronized(pool) {
            val index = pool.indexOfFirst { it.width == width && it.height == height }
            if (index >= 0) {
                return pool.removeAt(index).also { it.bitmap.eraseColor(0) }
            }
        }
        return FlippingBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
    }

    @JvmStatic
    fun release(bitmap: FlippingBitmap) {
        synchronized(pool) {
            if (pool.size < MAX_POOLED && !bitmap.bitmap.isRecycled && bitmap !in pool) {
                pool.add(bitmap)
                return
            }
        }
        bitmap.bitmap.recycle()
    }
}
