/*
 * Keeps a row of equal-width icon tabs in step with a ViewPager. setViewPager builds the tabs and
 * listens for page changes, and both a tab tap (through the pager) and a swipe end in select.
 * select records the position, marks the matching tab, scrolls it toward the middle and redraws
 * the strip, whose dispatchDraw paints the underline beneath that child.
 */
package flipboard.gui.tabs

import adapters.IconFragmentPagerAdapter
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager

/**
 * A scrolling strip of icon tabs kept in step with a [ViewPager]: a tap on a tab shows its page,
 * and the selected tab (underlined) follows the pager.
 */
class SlidingTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : HorizontalScrollView(context, attrs) {

    private val strip = object : LinearLayout(context) {
        override fun dispatchDraw(canvas: Canvas) {
            super.dispatchDraw(canvas)
            // If no child exists at the selected position, as before any tabs are built, no
            // underline is drawn.
            val selected = getChildAt(selectedPosition) ?: return
            canvas.drawRect(selected.left.toFloat(), (height - indicatorHeight).toFloat(), selected.right.toFloat(), height.toFloat(), indicatorPaint)
        }
    }
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val indicatorHeight = (resources.displayMetrics.density * INDICATOR_HEIGHT_DP).toInt()
    private var selectedPosition = 0
    private var viewPager: ViewPager? = null

    init {
        isHorizontalScrollBarEnabled = false
        // Filling the viewport stretches the weighted tabs across the full width when together
        // they would not overflow it.
        isFillViewport = true
        strip.orientation = LinearLayout.HORIZONTAL
        strip.setWillNotDraw(false)
        indicatorPaint.color = INDICATOR_COLOR
        addView(strip, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Builds one tab per page of [adapter] and selects [position] in [pager]. */
    fun setViewPager(position: Int, pager: ViewPager, adapter: IconFragmentPagerAdapter) {
        viewPager = pager
        strip.removeAllViews()
        val padding = (resources.displayMetrics.density * TAB_PADDING_DP).toInt()
        for (i in 0 until adapter.count) {
            val tab = ImageView(context)
            val icon = adapter.getPageIcon(i)
            // An icon id of 0 leaves the tab without an image.
            if (icon != 0) tab.setImageResource(icon)
            tab.setPadding(padding, padding, padding, padding)
            tab.setOnClickListener { pager.currentItem = i }
            strip.addView(tab, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply { gravity = Gravity.CENTER })
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                select(position)
            }
        })
        // select is also called directly, because setting the pager to the page it already shows
        // fires no page-selected callback.
        pager.currentItem = position
        select(position)
    }

    private fun select(position: Int) {
        selectedPosition = position
        for (i in 0 until strip.childCount) {
            strip.getChildAt(i).isSelected = i == position
        }
        // The tab is centred in the view. Example: with a 300-pixel-wide view and a 100-pixel tab
        // at left 500, the target is 400. HorizontalScrollView keeps the target within its scroll
        // range.
        strip.getChildAt(position)?.let { smoothScrollTo(it.left - (width - it.width) / 2, 0) }
        strip.invalidate()
    }

    companion object {
        private const val INDICATOR_HEIGHT_DP = 3
        private const val TAB_PADDING_DP = 12
        private const val INDICATOR_COLOR = 0xFFE12828.toInt()
    }
}
