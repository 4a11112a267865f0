package app.feed

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation
import kotlin.math.min

/**
 * Picasso transformation that crops the image to a centred circle and, when [borderThicknessPx]
 * is positive, draws a ring of [borderColor] that thick just inside the circle's edge.
 */
class ClipRoundTransformation(
    private val borderThicknessPx: Int,
    private val borderColor: Int
) : Transformation {

    /**
     * The key includes the border, so Picasso caches each border separately.
     */
    override fun key(): String = "clip-round-$borderThicknessPx-$borderColor"

    override fun transform(source: Bitmap): Bitmap {
        val size = min(source.width, source.height)
        val left = (source.width - size) / 2
        val top = (source.height - size) / 2
        val squared = Bitmap.createBitmap(source, left, top, size, size)
        if (squared !== source) {
            source.recycle()
        }

        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val radius = size / 2f
        canvas.drawCircle(radius, radius, radius, paint)

        if (borderThicknessPx > 0) {
            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            borderPaint.style = Paint.Style.STROKE
            borderPaint.color = borderColor
            borderPaint.strokeWidth = borderThicknessPx.toFloat()
            // The stroke is centred on its path, so the path sits half a border inside the edge.
            canvas.drawCircle(radius, radius, radius - borderThicknessPx / 2f, borderPaint)
        }
        squared.recycle()
        return result
    }
}
