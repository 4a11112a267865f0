/*
 * Nothing is built until show(), which builds the whole popup again on each call. It finds the
 * anchor's position in the window, picks the side with more room, and stacks the message and an
 * optional arrow into a bubble. When the background is dimmed, the bubble is wrapped in a
 * full-screen frame. It then measures the bubble to work out where to place it and shows the
 * popup. The setters only change flags that later shows or taps read. Closing the popup in any
 * way, including through dismiss(), runs onDismiss through the popup's dismiss listener.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

/**
 * A short message in a bubble next to an anchor view: above or below it ([Orientation.VERTICAL])
 * or beside it ([Orientation.HORIZONTAL]), whichever side has more room, with an optional arrow
 * pointing at the anchor. [onDismiss] runs when it goes away.
 *
 * @param dimBackground when true, the rest of the screen is covered with [backgroundColor].
 */
class Tooltip(
    private val context: Context,
    private val anchorView: View,
    private val orientation: Orientation,
    private val dimBackground: Boolean,
    private val backgroundColor: Int,
    private val messageRes: Int,
    private val showArrow: Boolean = true,
    private val onDismiss: () -> Unit = {}
) {
    enum class Orientation { VERTICAL, HORIZONTAL }

    private val density = context.resources.displayMetrics.density
    private val arrowSize = (ARROW_SIZE_DP * density).toInt()
    private val popup = PopupWindow(context)
    private var dismissOnTap = false

    // Both popup flags are set together, and they take effect for the next show().
    fun setOutsideTouchable(touchable: Boolean) {
        popup.isOutsideTouchable = touchable
        popup.isFocusable = touchable
    }

    fun setDismissOnTap(dismiss: Boolean) {
        dismissOnTap = dismiss
    }

    fun show() {
        // Without a window token the anchor is not attached, so show() returns and nothing is
        // shown.
        if (anchorView.windowToken == null) return
        val location = IntArray(2)
        anchorView.getLocationInWindow(location)
        val root = anchorView.rootView
        // The flag is true when there is more room after the anchor than before it. For example,
        // with a root height of 1000 and an anchor at y=300 that is 100 high, 300 < 600, so the
        // bubble goes below. In the horizontal case, true means to the right.
        val below = if (orientation == Orientation.VERTICAL) location[1] < root.height - location[1] - anchorView.height
        else location[0] < root.width - location[0] - anchorView.width

        val message = TextView(context)
        message.setText(messageRes)
        message.setTextColor(TEXT_COLOR)
        val padding = (PADDING_DP * density).toInt()
        message.setPadding(padding, padding, padding, padding)
        message.background = ColorDrawable(BUBBLE_COLOR)

        val bubble = LinearLayout(context)
        bubble.orientation = if (orientation == Orientation.VERTICAL) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        // The arrow sits between the anchor and the message. It goes first when the bubble is
        // below or to the right, where it points back (up or left), and it goes last otherwise.
        val arrow = ArrowView(context, orientation, pointsBack = below)
        if (showArrow && below) bubble.addView(arrow, arrowSize, arrowSize)
        bubble.addView(message, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        if (showArrow && !below) bubble.addView(arrow, arrowSize, arrowSize)

        val content: View = if (dimBackground) {
            FrameLayout(context).apply {
                setBackgroundColor(backgroundColor)
                addView(bubble, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        } else {
            bubble
        }
        // The flag is read at tap time, so calling setDismissOnTap after show() still applies.
        content.setOnClickListener { if (dismissOnTap) popup.dismiss() }
        popup.contentView = content
        popup.setBackgroundDrawable(ColorDrawable(0))
        popup.width = if (dimBackground) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        popup.height = if (dimBackground) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        popup.setOnDismissListener { onDismiss() }

        // The bubble is measured here, bounded by the root's size, because x and y need its size
        // before it is laid out.
        bubble.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.AT_MOST))
        val x: Int
        val y: Int
        if (orientation == Orientation.VERTICAL) {
            // The bubble is centred on the anchor and clamped to the screen. For example, an
            // anchor at x=10 that is 40 wide with a 200-wide bubble gives 10+20-100=-70, which is
            // clamped to 0.
            x = (location[0] + anchorView.width / 2 - bubble.measuredWidth / 2).coerceIn(0, maxOf(root.width - bubble.measuredWidth, 0))
            y = if (below) location[1] + anchorView.height else location[1] - bubble.measuredHeight
        } else {
            x = if (below) location[0] + anchorView.width else location[0] - bubble.measuredWidth
            // In the horizontal case the bubble is centred on the anchor vertically, with no
            // clamping.
            y = location[1] + anchorView.height / 2 - bubble.measuredHeight / 2
        }
        // When dimmed, the popup fills the screen from 0,0 and margins place the bubble inside the
        // frame. Otherwise the popup itself is placed at x,y.
        if (dimBackground) {
            (bubble.layoutParams as FrameLayout.LayoutParams).setMargins(x, y, 0, 0)
            popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)
        } else {
            popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y)
        }
    }

    fun dismiss() = popup.dismiss()

    /** A triangle pointing at the anchor: up (or left) when [pointsBack], down (or right) otherwise. */
    private class ArrowView(context: Context, private val orientation: Orientation, private val pointsBack: Boolean) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BUBBLE_COLOR }
        private val path = Path()

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            path.reset()
            // The triangle fills the view's square, which is arrowSize on each side. The tip is at
            // the middle of the edge facing the anchor.
            if (orientation == Orientation.VERTICAL) {
                if (pointsBack) {
                    path.moveTo(w / 2, 0f); path.lineTo(w, h); path.lineTo(0f, h)
                } else {
                    path.moveTo(0f, 0f); path.lineTo(w, 0f); path.lineTo(w / 2, h)
                }
            } else {
                if (pointsBack) {
                    path.moveTo(0f, h / 2); path.lineTo(w, 0f); path.lineTo(w, h)
                } else {
                    path.moveTo(0f, 0f); path.lineTo(w, h / 2); path.lineTo(0f, h)
                }
            }
            path.close()
            canvas.drawPath(path, paint)
        }
    }

    companion object {
        /**
         * The dp sizes are multiplied by the screen density to get pixels.
         */
        private const val ARROW_SIZE_DP = 8
        private const val PADDING_DP = 12
        /**
         * The message background and the arrow share this colour, so they read as one shape.
         */
        private const val BUBBLE_COLOR = 0xF0212121.toInt()
        private const val TEXT_COLOR = 0xFFFFFFFF.toInt()
    }
}
