/*
 * Keeps a page count and a current page, always clamped to 0..count-1, and draws them through one
 * routine that serves both the view's own drawing and painting onto a page canvas during a flip. A
 * touch on the track is turned into a page, moves the thumb and reports each change to the
 * listener. While a drag is on, setPosition is ignored, so the pager's updates cannot pull the
 * thumb away from the finger. Lifting the finger reports the end of the drag, and taps outside the
 * track go to the label callbacks.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

/**
 * The page bar under a horizontally flipped section: a track with a thumb at the current page,
 * the first page number at the left and the last at the right. Dragging the thumb picks a page;
 * tapping a number jumps to that end.
 */
class SectionScrubber @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Told of each new page the thumb lands on during a drag, and once when the drag ends.
     */
    interface ScrubberListener {
        fun onScrubbingCompleted()

        fun onScrubberPositionChanged(position: Int)
    }

    private val density = resources.displayMetrics.density
    /**
     * Fixed bar height in pixels (40 dp, rounded); onMeasure, measuredChildHeight and drawScrubber
     * all use it.
     */
    private val barHeight = (40 * density).roundToInt()
    /**
     * Space kept at each end for a page number. The track runs between the two, and touches in
     * this space count as label taps, not drags. At density 2 it is 96 px, so on a 1080 px view
     * the track spans 96 to 984.
     */
    private val labelWidth = 48 * density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.LTGRAY
        strokeWidth = 2 * density
    }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textSize = 12 * density
        textAlign = Paint.Align.CENTER
    }

    private var numberOfPages = 0
    private var position = 0
    /**
     * True from a down on the track until the matching up or cancel.
     */
    private var scrubbing = false
    private var listener: ScrubberListener? = null
    private var onLeftLabelClick: (() -> Unit)? = null
    private var onRightLabelClick: (() -> Unit)? = null

    /** The height the bar takes from the page. */
    val measuredChildHeight: Int
        get() = if (visibility == GONE) 0 else barHeight

    fun setScrubberListener(listener: ScrubberListener) {
        this.listener = listener
    }

    fun setLeftLabelClick(onClick: () -> Unit) {
        onLeftLabelClick = onClick
    }

    fun setRightLabelClick(onClick: () -> Unit) {
        onRightLabelClick = onClick
    }

    fun setNumberOfPages(pages: Int) {
        numberOfPages = pages.coerceAtLeast(0)
        // Pulls the current page back into range: position 9 with 5 pages becomes 4, and with no
        // pages it becomes 0.
        position = position.coerceIn(0, (numberOfPages - 1).coerceAtLeast(0))
        invalidate()
    }

    /** Moves the thumb to [page], unless the user is dragging it. */
    fun setPosition(page: Int) {
        if (!scrubbing) {
            position = page.coerceIn(0, (numberOfPages - 1).coerceAtLeast(0))
            invalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes whatever width the parent offers, but the height is always the bar height,
        // whatever the spec says.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), barHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawBar(canvas, 0f, 1f)
    }

    /**
     * Draws the bar at the bottom of a page canvas (for pages drawn while flipping), faded by
     * [alpha] from 0 to 1.
     */
    fun drawScrubber(canvas: Canvas, alpha: Float) {
        if (alpha <= 0f || visibility != VISIBLE) {
            return
        }
        // Anchors the bar to the canvas bottom: on a 1920 px canvas with an 80 px bar it starts at
        // y 1840.
        drawBar(canvas, (canvas.height - barHeight).toFloat(), alpha)
    }

    private fun drawBar(canvas: Canvas, top: Float, alpha: Float) {
        // Before layout the view has no width, so the canvas width is used instead.
        val width = if (this.width > 0) this.width.toFloat() else canvas.width.toFloat()
        // Clamps alpha so the paints get 0..255; 0.5 gives 128.
        val alphaValue = (alpha.coerceIn(0f, 1f) * 255).roundToInt()
        trackPaint.alpha = alphaValue
        thumbPaint.alpha = alphaValue
        labelPaint.alpha = alphaValue
        val centerY = top + barHeight / 2f
        val trackStart = labelWidth
        val trackEnd = width - labelWidth
        canvas.drawLine(trackStart, centerY, trackEnd, centerY, trackPaint)
        // With no pages, only the track is drawn.
        if (numberOfPages > 0) {
            // Moves the baseline by half of ascent plus descent, so the numbers sit centred on the
            // track line.
            val textY = centerY - (labelPaint.descent() + labelPaint.ascent()) / 2
            canvas.drawText("1", labelWidth / 2, textY, labelPaint)
            canvas.drawText(numberOfPages.toString(), width - labelWidth / 2, textY, labelPaint)
            canvas.drawCircle(thumbX(trackStart, trackEnd), centerY, 6 * density, thumbPaint)
        }
    }

    private fun thumbX(trackStart: Float, trackEnd: Float): Float {
        if (numberOfPages <= 1) {
            return trackStart
        }
        // Spreads pages evenly: with 5 pages on a 96..984 track, page 2 sits at 96 + 888 * 2 / 4 =
        // 540.
        return trackStart + (trackEnd - trackStart) * position / (numberOfPages - 1)
    }

    private fun positionAt(x: Float): Int {
        val trackStart = labelWidth
        val trackEnd = width - labelWidth
        if (numberOfPages <= 1 || trackEnd <= trackStart) {
            return 0
        }
        // Clamping keeps drags past either end on the first or last page, and rounding picks the
        // nearest page. For example, x 300 on the 96..984 track with 5 pages gives 0.23 * 4 =
        // 0.92, which is page 1.
        val fraction = ((x - trackStart) / (trackEnd - trackStart)).coerceIn(0f, 1f)
        return (fraction * (numberOfPages - 1)).roundToInt()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no pages, touches are not consumed.
        if (numberOfPages == 0) {
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A down on a label starts no drag but is still consumed, so the up comes here and
                // can fire a label callback.
                if (event.x < labelWidth || event.x > width - labelWidth) {
                    return true
                }
                scrubbing = true
                moveTo(positionAt(event.x))
            }
            MotionEvent.ACTION_MOVE -> if (scrubbing) moveTo(positionAt(event.x))
            MotionEvent.ACTION_UP -> {
                if (scrubbing) {
                    scrubbing = false
                    listener?.onScrubbingCompleted()
                } else if (event.x < labelWidth) {
                    onLeftLabelClick?.invoke()
                } else if (event.x > width - labelWidth) {
                    onRightLabelClick?.invoke()
                }
            }
            // A cancel ends the drag without calling onScrubbingCompleted.
            MotionEvent.ACTION_CANCEL -> scrubbing = false
        }
        return true
    }

    private fun moveTo(page: Int) {
        // Skips the redraw and the listener call while the drag stays within one page's span.
        if (page != position) {
            position = page
            invalidate()
            listener?.onScrubberPositionChanged(page)
        }
    }
}
