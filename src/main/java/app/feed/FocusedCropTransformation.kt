/*
 * A Picasso transformation that crops a bitmap to the target aspect ratio while keeping a focus
 * point, given as fractions of the image, as near the centre as the edges allow. transform picks
 * an output size, scales the source to cover it, and shifts it with computeLeftPoint or
 * computeTopPoint. key includes size and focus, so Picasso caches each combination separately.
 */
package app.feed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import com.squareup.picasso.Transformation
import kotlin.math.max

class FocusedCropTransformation(
    private val width: Int,
    private val height: Int,
    val focus: PointF
) : Transformation {

    /**
     * Returns the offset for the overflowing horizontal axis: 0 keeps the left edge, viewWidth -
     * scaledWidth keeps the right edge, and otherwise the focus is centred. Example: view 100,
     * scaled 200, focusX 100 gives 50 - 100 = -50.
     */
    private fun computeLeftPoint(
        viewWidth: Int,
        scaledWidth: Float,
        focusX: Float
    ): Float {
        val halfWidth = (viewWidth / 2).toFloat()
        return when {
            focusX <= halfWidth -> 0f
            (scaledWidth - focusX) <= halfWidth -> viewWidth - scaledWidth
            else -> halfWidth - focusX
        }
    }

    /**
     * Applies the same clamping as computeLeftPoint to the vertical axis.
     */
    private fun computeTopPoint(
        viewHeight: Int,
        scaledHeight: Float,
        focusY: Float
    ): Float {
        val halfHeight = (viewHeight / 2).toFloat()
        return when {
            focusY <= halfHeight -> 0f
            (scaledHeight - focusY) <= halfHeight -> viewHeight - scaledHeight
            else -> halfHeight - focusY
        }
    }

    override fun key(): String = "${width}x$height-focus-$focus"

    override fun transform(source: Bitmap): Bitmap {
        require(!(0 == this.width || 0 == this.height)) { "width or height should not be zero!" }

        val dstWidth: Int
        val dstHeight: Int
        // A source larger in both dimensions is cropped at exactly the target size. Otherwise the
        // output keeps the target ratio but shrinks to fit the source. Example: target 200x100 and
        // source 100x100 give max(2, 1) = 2, so the output is 100x50.
        if (source.width > this.width && source.height > this.height) {
            dstWidth = this.width
            dstHeight = this.height
        } else {
            val xScale = this.width / max(width.toFloat() / source.width, height.toFloat() / source.height)
            val yScale = this.height / max(width.toFloat() / source.width, height.toFloat() / source.height)
            dstWidth = xScale.toInt()
            dstHeight = yScale.toInt()
        }
        val widthPercent = dstWidth.toFloat() / source.width
        val heightPercent = dstHeight.toFloat() / source.height

        if (dstWidth <= 0 || dstHeight <= 0) {
            CrashReporter.logNonFatal(
                IllegalStateException("Bad size in focused cropping"),
                "Key: " + key() + ", scaled size: " + dstWidth + "x" + dstHeight + ". Source size: " + source.width + "x" + source.height
            )
        }

        val result: Bitmap
        // Equal ratios need no crop, and a non-positive size cannot make a bitmap, so in both
        // cases the source is returned unchanged.
        if (widthPercent == heightPercent || dstWidth <= 0 || dstHeight <= 0) {
            result = source
        } else {
            val config = source.config
            result = Bitmap.createBitmap(dstWidth, dstHeight, config ?: Bitmap.Config.RGB_565)

            // Scaling by the larger percent makes the source cover the output on both axes, so
            // only one axis overflows and needs an offset.
            val percent = max(widthPercent, heightPercent)
            var right = dstWidth.toFloat()
            var left = 0f
            var top = 0f
            var bottom = dstHeight.toFloat()

            if (widthPercent < heightPercent) {
                right = percent * source.width
                left = computeLeftPoint(dstWidth, right, right * focus.x)
                right += left
            } else {
                bottom = percent * source.height
                top = computeTopPoint(dstHeight, bottom, bottom * focus.y)
                bottom += top
            }

            val rect = RectF(left, top, right, bottom)
            val canvas = Canvas(result)
            canvas.drawBitmap(source, null as Rect?, rect, null as Paint?)
            // Picasso expects the source to be recycled when a different bitmap is returned.
            source.recycle()
        }

        return result
    }
}
