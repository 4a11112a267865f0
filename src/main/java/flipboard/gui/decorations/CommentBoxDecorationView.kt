/*
 * Draws a one-pixel line along the bottom of the area inside the padding and an upward triangle at
 * its start edge. Both use one anti-aliased paint, whose colour setInverted swaps before
 * redrawing.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * The small pointer above an item's comment box: a triangle along the bottom edge pointing up,
 * dark on a light page and light when inverted.
 */
class CommentBoxDecorationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    init {
        paint.color = NORMAL_COLOR
    }

    fun setInverted(inverted: Boolean) {
        paint.color = if (inverted) INVERTED_COLOR else NORMAL_COLOR
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        if (w <= 0f || h <= 0f) return
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        // The triangle's height is capped at half the width so its base, which is twice the
        // height, fits. For w=40 and h=30 the tip is 20, so the base runs from left to left+40 and
        // the apex sits 20 above the bottom.
        val tip = minOf(h, w / 2)
        path.reset()
        path.moveTo(left + tip, top + h - tip)
        path.lineTo(left + 2 * tip, top + h)
        path.lineTo(left, top + h)
        path.close()
        canvas.drawRect(left, top + h - 1, left + w, top + h, paint)
        canvas.drawPath(path, paint)
    }

    companion object {
        private const val NORMAL_COLOR = 0x1F000000
        private const val INVERTED_COLOR = 0x33FFFFFF
    }
}
