package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * Base view group for the hand-laid-out item views. Children carry margin layout params; the
 * companion holds the measure and layout helpers that subclasses (and other view groups) call.
 *
 * Every helper skips a null or GONE view: it is neither measured nor laid out and counts as 0.
 * The "from top/bottom" helpers return the height a view used, margins included; the "from
 * left/right" helpers return the width used. The start/end helpers that take an rtl flag return
 * a signed offset to add to the running coordinate (a start view moves it towards the end edge,
 * an end view towards the start edge).
 */
abstract class ItemLayout : ViewGroup {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /** The companion's helpers, for `layoutHelper.run { ... }`. */
    val layoutHelper: Companion
        get() = Companion

    /** Same as [layoutHelper]. */
    val helper: Companion
        get() = Companion

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = when (p) {
        null -> generateDefaultLayoutParams()
        is MarginLayoutParams -> MarginLayoutParams(p)
        else -> MarginLayoutParams(p)
    }

    override fun shouldDelayChildPressedState(): Boolean = false

    /** Lays this view out with its top at [top]; returns the height used. */
    @JvmName("layoutTopOf")
    fun View.layoutTop(top: Int, left: Int, right: Int, gravity: Int): Int = layoutFromTop(this, top, left, right, gravity)

    /** Lays this view out with its bottom at [bottom]; returns the height used. */
    @JvmName("layoutBottomOf")
    fun View.layoutBottom(bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutFromBottom(this, bottom, left, right, gravity)

    /** Centres this view in the given bounds. */
    fun View.layoutCenter(left: Int, top: Int, right: Int, bottom: Int) = layoutBounds(this, left, top, right, bottom)

    @JvmName("heightWithMarginsOf")
    fun View.heightWithMargins(): Int = Companion.heightWithMargins(this)

    @JvmName("widthWithMarginsOf")
    fun View.widthWithMargins(): Int = Companion.widthWithMargins(this)

    @JvmName("measureChildViewOf")
    fun View.measureChildView(widthMeasureSpec: Int, heightMeasureSpec: Int) = measureView(this, widthMeasureSpec, heightMeasureSpec)

    companion object {

        private fun isGone(view: View?): Boolean = view == null || view.visibility == View.GONE

        private fun margins(view: View): MarginLayoutParams? = view.layoutParams as? MarginLayoutParams

        // ---- measuring ----

        /**
         * Measures [view] the way [ViewGroup.measureChildWithMargins] does: the parent's padding,
         * the view's margins and the space already used are taken from the specs.
         */
        @JvmStatic
        fun measureViewWithUsed(view: View?, widthMeasureSpec: Int, widthUsed: Int, heightMeasureSpec: Int, heightUsed: Int) {
            if (view == null || isGone(view)) return
            val lp = view.layoutParams ?: LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            val mlp = lp as? MarginLayoutParams
            val parent = view.parent as? View
            val horizontal = (parent?.paddingLeft ?: 0) + (parent?.paddingRight ?: 0) +
                (mlp?.leftMargin ?: 0) + (mlp?.rightMargin ?: 0) + widthUsed
            val vertical = (parent?.paddingTop ?: 0) + (parent?.paddingBottom ?: 0) +
                (mlp?.topMargin ?: 0) + (mlp?.bottomMargin ?: 0) + heightUsed
            val childWidthSpec = getChildMeasureSpec(widthMeasureSpec, horizontal, lp.width)
            val childHeightSpec = getChildMeasureSpec(heightMeasureSpec, vertical, lp.height)
            view.measure(childWidthSpec, childHeightSpec)
        }

        @JvmStatic
        fun measureView(view: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) =
            measureViewWithUsed(view, widthMeasureSpec, 0, heightMeasureSpec, 0)

        @JvmStatic
        fun measureChildView(view: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) =
            measureView(view, widthMeasureSpec, heightMeasureSpec)

        @JvmStatic
        fun measureWithMargins(view: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) =
            measureView(view, widthMeasureSpec, heightMeasureSpec)

        @JvmStatic
        fun measureChildWidth(view: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) =
            measureView(view, widthMeasureSpec, heightMeasureSpec)

        // ---- sizes ----

        /** Measured width, or 0 for a null or GONE view. */
        @JvmStatic
        fun measuredWidth(view: View?): Int = if (view == null || isGone(view)) 0 else view.measuredWidth

        /** Measured height, or 0 for a null or GONE view. */
        @JvmStatic
        fun measuredHeight(view: View?): Int = if (view == null || isGone(view)) 0 else view.measuredHeight

        /** Measured width plus horizontal margins, or 0 for a null or GONE view. */
        @JvmStatic
        fun widthWithMargins(view: View?): Int {
            if (view == null || isGone(view)) return 0
            val lp = margins(view)
            return view.measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
        }

        /** Measured height plus vertical margins, or 0 for a null or GONE view. */
        @JvmStatic
        fun heightWithMargins(view: View?): Int {
            if (view == null || isGone(view)) return 0
            val lp = margins(view)
            return view.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
        }

        @JvmStatic
        fun getWidthWithMargins(view: View?): Int = widthWithMargins(view)

        @JvmStatic
        fun getHeightWithMargins(view: View?): Int = heightWithMargins(view)

        @JvmStatic
        fun measuredWidthWithMargins(view: View?): Int = widthWithMargins(view)

        @JvmStatic
        fun measuredHeightWithMargins(view: View?): Int = heightWithMargins(view)

        @JvmStatic
        fun getMeasuredWidthWithMargins(view: View?): Int = widthWithMargins(view)

        @JvmStatic
        fun getMeasuredHeightWithMargins(view: View?): Int = heightWithMargins(view)

        @JvmStatic
        fun getWidthUsed(view: View?): Int = widthWithMargins(view)

        @JvmStatic
        fun getHeightUsed(view: View?): Int = heightWithMargins(view)

        @JvmStatic
        fun widthOf(view: View?): Int = widthWithMargins(view)

        @JvmStatic
        fun heightOf(view: View?): Int = heightWithMargins(view)

        @JvmStatic
        fun viewWidth(view: View?): Int = widthWithMargins(view)

        @JvmStatic
        fun viewHeight(view: View?): Int = heightWithMargins(view)

        @JvmStatic
        fun horizontalUsed(view: View?): Int = widthWithMargins(view)

        // ---- placing ----

        /** Left edge for [view] placed in [left]..[right] by the horizontal part of [gravity]. */
        private fun horizontalPosition(view: View, left: Int, right: Int, gravity: Int): Int {
            val lp = margins(view)
            val leftMargin = lp?.leftMargin ?: 0
            val rightMargin = lp?.rightMargin ?: 0
            val width = view.measuredWidth
            return when (Gravity.getAbsoluteGravity(gravity, view.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.RIGHT -> right - rightMargin - width
                Gravity.CENTER_HORIZONTAL -> left + leftMargin + (right - left - leftMargin - rightMargin - width) / 2
                else -> left + leftMargin
            }
        }

        /** Top edge for [view] placed in [top]..[bottom] by the vertical part of [gravity]. */
        private fun verticalPosition(view: View, top: Int, bottom: Int, gravity: Int): Int {
            val lp = margins(view)
            val topMargin = lp?.topMargin ?: 0
            val bottomMargin = lp?.bottomMargin ?: 0
            val height = view.measuredHeight
            return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.BOTTOM -> bottom - bottomMargin - height
                Gravity.CENTER_VERTICAL -> top + topMargin + (bottom - top - topMargin - bottomMargin - height) / 2
                else -> top + topMargin
            }
        }

        /** Places [view] with its top margin at [top], aligned in [left]..[right]; returns the height used. */
        @JvmStatic
        fun layoutFromTop(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (view == null || isGone(view)) return 0
            val x = horizontalPosition(view, left, right, gravity)
            val y = top + (margins(view)?.topMargin ?: 0)
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
            return heightWithMargins(view)
        }

        /** Places [view] with its bottom margin at [bottom], aligned in [left]..[right]; returns the height used. */
        @JvmStatic
        fun layoutFromBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int {
            if (view == null || isGone(view)) return 0
            val x = horizontalPosition(view, left, right, gravity)
            val y = bottom - (margins(view)?.bottomMargin ?: 0) - view.measuredHeight
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
            return heightWithMargins(view)
        }

        /** Places [view] with its left margin at [left], aligned in [top]..[bottom]; returns the width used. */
        @JvmStatic
        fun layoutFromLeft(view: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (view == null || isGone(view)) return 0
            val x = left + (margins(view)?.leftMargin ?: 0)
            val y = verticalPosition(view, top, bottom, gravity)
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
            return widthWithMargins(view)
        }

        /** Places [view] with its right margin at [right], aligned in [top]..[bottom]; returns the width used. */
        @JvmStatic
        fun layoutFromRight(view: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (view == null || isGone(view)) return 0
            val x = right - (margins(view)?.rightMargin ?: 0) - view.measuredWidth
            val y = verticalPosition(view, top, bottom, gravity)
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
            return widthWithMargins(view)
        }

        /**
         * Places [view] from the start edge at [start]: its left side there, or its right side in
         * RTL. Returns the signed offset to the next start position (+width, or -width in RTL).
         */
        @JvmStatic
        fun layoutFromStart(view: View?, start: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean): Int {
            return if (rtl) -layoutFromRight(view, start, top, bottom, gravity) else layoutFromLeft(view, start, top, bottom, gravity)
        }

        /**
         * Places [view] from the end edge at [end]: its right side there, or its left side in RTL.
         * Returns the signed offset to the next end position (-width, or +width in RTL).
         */
        @JvmStatic
        fun layoutFromEnd(view: View?, end: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean): Int {
            return if (rtl) layoutFromLeft(view, end, top, bottom, gravity) else -layoutFromRight(view, end, top, bottom, gravity)
        }

        /** Centres [view] (with its margins) inside the given bounds, at its measured size. */
        @JvmStatic
        fun layoutBounds(view: View?, left: Int, top: Int, right: Int, bottom: Int) {
            if (view == null || isGone(view)) return
            val x = horizontalPosition(view, left, right, Gravity.CENTER_HORIZONTAL)
            val y = verticalPosition(view, top, bottom, Gravity.CENTER_VERTICAL)
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        }

        /** Lays [view] out exactly over the given bounds less its margins. */
        @JvmStatic
        fun fillView(view: View?, left: Int, top: Int, right: Int, bottom: Int) {
            if (view == null || isGone(view)) return
            val lp = margins(view)
            view.layout(left + (lp?.leftMargin ?: 0), top + (lp?.topMargin ?: 0),
                right - (lp?.rightMargin ?: 0), bottom - (lp?.bottomMargin ?: 0))
        }

        // Names the callers use for the placements above.

        @JvmStatic
        fun layoutTop(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutFromTop(view, top, left, right, gravity)

        @JvmStatic
        fun layoutBlock(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutFromTop(view, top, left, right, gravity)

        @JvmStatic
        fun layoutRow(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutFromTop(view, top, left, right, gravity)

        @JvmStatic
        fun layoutInline(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutFromTop(view, top, left, right, gravity)

        @JvmStatic
        fun layoutText(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutFromTop(view, top, left, right, gravity)

        @JvmStatic
        fun layoutView(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutFromTop(view, top, left, right, gravity)

        @JvmStatic
        fun placeView(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutFromTop(view, top, left, right, gravity)

        @JvmStatic
        fun layoutChildFromTop(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutFromTop(view, top, left, right, gravity)

        @JvmStatic
        fun layoutChild(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutFromTop(view, top, left, right, gravity)

        @JvmStatic
        fun layoutBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutFromBottom(view, bottom, left, right, gravity)

        @JvmStatic
        fun layoutColumn(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutFromBottom(view, bottom, left, right, gravity)

        @JvmStatic
        fun layoutWithin(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutFromBottom(view, bottom, left, right, gravity)

        @JvmStatic
        fun placeEndView(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutFromBottom(view, bottom, left, right, gravity)

        @JvmStatic
        fun layoutChildFromBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutFromBottom(view, bottom, left, right, gravity)

        @JvmStatic
        fun layoutLeft(view: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int = layoutFromLeft(view, left, top, bottom, gravity)

        @JvmStatic
        fun layoutStart(view: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int = layoutFromLeft(view, left, top, bottom, gravity)

        @JvmStatic
        fun layoutChildFromLeft(view: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int = layoutFromLeft(view, left, top, bottom, gravity)

        @JvmStatic
        fun layoutEnd(view: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int = layoutFromRight(view, right, top, bottom, gravity)

        @JvmStatic
        fun layoutChildFromRight(view: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int = layoutFromRight(view, right, top, bottom, gravity)

        @JvmStatic
        fun layoutStart(view: View?, start: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean): Int = layoutFromStart(view, start, top, bottom, gravity, rtl)

        @JvmStatic
        fun layoutChildFromStart(view: View?, start: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean): Int = layoutFromStart(view, start, top, bottom, gravity, rtl)

        @JvmStatic
        fun layoutSide(view: View?, start: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean): Int = layoutFromStart(view, start, top, bottom, gravity, rtl)

        @JvmStatic
        fun positionView(view: View?, start: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean): Int = layoutFromStart(view, start, top, bottom, gravity, rtl)

        @JvmStatic
        fun layoutEnd(view: View?, end: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean): Int = layoutFromEnd(view, end, top, bottom, gravity, rtl)

        @JvmStatic
        fun layoutChildFromEnd(view: View?, end: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean): Int = layoutFromEnd(view, end, top, bottom, gravity, rtl)

        @JvmStatic
        fun layoutChild(view: View?, end: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean): Int = layoutFromEnd(view, end, top, bottom, gravity, rtl)

        @JvmStatic
        fun positionViewWidth(view: View?, end: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean): Int = layoutFromEnd(view, end, top, bottom, gravity, rtl)

        @JvmStatic
        fun layoutChildInCenter(view: View?, left: Int, top: Int, right: Int, bottom: Int) = layoutBounds(view, left, top, right, bottom)
    }
}
