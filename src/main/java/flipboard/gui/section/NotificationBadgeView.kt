/*
 * Draws a badge as an anti-aliased filled circle in the badge color, outlined by a white stroke
 * whose width comes from a dimension resource, centered in the view.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import extensions.ViewUtils
import res.ColorRes
import res.DimenRes

class NotificationBadgeView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val fillPaint = Paint().apply {
        color = ViewUtils.loadColor(context, ColorRes.notificationBadge)
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val strokePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = (resources.getDimensionPixelSize(DimenRes.notificationBadgeStrokeWidth)).toFloat()
        isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        val x = width / 2.0f
        val y = height / 2.0f
        // The stroke is centered on the circle's edge, so its full width is subtracted before
        // halving to keep the outer half inside the bounds; e.g. a 20px square with a 2px stroke
        // gives radius 9, and the stroke then reaches out to 10.
        val radius = (Math.min(width, height) - strokePaint.strokeWidth) / 2.0f
        canvas.apply {
            drawCircle(x, y, radius, fillPaint) // fill circle
            drawCircle(x, y, radius, strokePaint) // draw stroke around circle
        }
        super.onDraw(canvas)
    }
}
