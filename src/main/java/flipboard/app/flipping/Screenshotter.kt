package flipboard.app.flipping

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/** A captured picture of a view. */
class Screenshot(val bitmap: Bitmap)

/**
 * Captures views into bitmaps, over a solid background so transparent parts of the view show the
 * screen's background color.
 */
class Screenshotter private constructor(private val backgroundColor: Int) {

    fun capture(view: View): Screenshot {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(backgroundColor)
        view.draw(canvas)
        return Screenshot(bitmap)
    }

    companion object {
        @JvmStatic
        fun create(context: Context, backgroundColor: Int): Screenshotter = Screenshotter(backgroundColor)

        @JvmStatic
        fun recycle(screenshot: Screenshot) {
            screenshot.bitmap.recycle()
        }
    }
}
