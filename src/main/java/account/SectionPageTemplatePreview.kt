/*
 * Draws a scaled preview of a SectionPageTemplate's areas for one orientation: a gray background,
 * each area as an inset rectangle, and optionally a distinct color and a one-based number per
 * area. The measured height follows the screen's aspect ratio, so the preview keeps the device's
 * proportions.
 */
package account

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import kotlin.math.max
import kotlin.math.min
import util.IntentUtil

@SuppressLint("ViewConstructor")
internal class SectionPageTemplatePreview(
        context: Context,
        private val template: SectionPageTemplate,
        private val landscape: Boolean,
        private val showNumbers: Boolean
) : View(context) {

    /**
     * Text size is 32 scaled by screen density, so on a density of 2 numbers are drawn 64 pixels
     * tall.
     */
    private val paint = Paint().apply {
        textSize = 32 * resources.displayMetrics.density
        typeface = FlipboardManager.instance.boldTypeface
        IntentUtil.configurePaint(context, this)
    }

    /**
     * Cycles red, green and blue by i % 3, with brightness from i / 3 kept in 128..255: i = 0
     * gives red 128, i = 3 gives red 188, i = 6 gives red 248, and i = 9 wraps to red 180.
     */
    fun colorForIndex(i: Int): Int {
        val c1 = (i / 3) * 60 % 128 + 128
        return when (i % 3) {
            0 -> Color.rgb(c1, 0, 0)
            1 -> Color.rgb(0, c1, 0)
            else -> Color.rgb(0, 0, c1)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width
        val height = height
        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        template.getAreas(landscape).forEachIndexed { i, slot ->
            val left = slot.getX(landscape) * width
            val top = slot.getY(landscape) * height
            val right = left + slot.getWidth(landscape) * width
            val bottom = top + slot.getHeight(landscape) * height
            paint.color = if (showNumbers) colorForIndex(i) else Color.LTGRAY
            // The 2-pixel inset on every side leaves a 4-pixel gray gap between touching areas.
            canvas.drawRect(left + 2, top + 2, right - 2, bottom - 2, paint)
            paint.color = Color.WHITE
            val number = (i + 1).toString()
            // Centered horizontally by half the measured text width; the baseline sits half the
            // text size below the area's middle, which centers it vertically only roughly.
            if (showNumbers) canvas.drawText(number,
                    left + (right - left) / 2 - paint.measureText(number) / 2,
                    top + (bottom - top) / 2 + paint.textSize / 2,
                    paint)
        }
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the width from the spec is used; the height spec is ignored.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val displaySize = IntentUtil.getScreenWidth()
        val displaySize2 = IntentUtil.getScreenHeight()
        // Long side over short side, so always at least 1. A 1920x1080 screen gives about 1.78, so
        // a width of 540 becomes 303 tall in landscape or 960 in portrait.
        val aspectRatio = max(displaySize, displaySize2).toFloat() / min(displaySize, displaySize2).toFloat()
        if (landscape) {
            setMeasuredDimension(width, (width / aspectRatio).toInt())
        } else {
            setMeasuredDimension(width, (width * aspectRatio).toInt())
        }
    }
}
