/*
 * Lays out one row of a reorderable list, mirrored for right-to-left layouts. The row has an image
 * at the start, a title with a trailing icon above a personalize button in the middle, and a
 * remove button and drag handle at the end. onMeasure sizes the fixed-width children first, and
 * the personalize button and title get only the width those leave. onLayout then places children
 * from both edges using those measured sizes, so it relies on onMeasure having run.
 */
package ads

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.ItemLayout
import flipboard.gui.bindView
import extensions.getThemeColor
import uh.ColorRes
import uh.IdRes
import uh.LayoutRes

class ReorderItemView(context: Context) : ItemLayout(context) {

    val itemImageView by bindView<ImageView>(IdRes.reorder_item_image)
    val titleTextView by bindView<TextView>(IdRes.reorder_item_title)
    val titleIconView by bindView<View>(IdRes.reorder_item_title_icon)
    val personalizeButton by bindView<View>(IdRes.reorder_item_personalize)
    val removeButton by bindView<ImageView>(IdRes.reorder_item_remove)
    val reorderHandleView by bindView<View>(IdRes.reorder_item_handle)

    init {
        View.inflate(context, LayoutRes.reorder_item_view, this)
        setBackgroundColor(context.getThemeColor(ColorRes.reorder_item_background))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentWidth = right - left
        val contentHeight = bottom - top

        var offsetLeft = 0
        var offsetRight = contentWidth
        // In right-to-left layouts start is the right edge and end the left edge, so the same
        // start/end calls mirror the row.
        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val start = if (rtl) offsetRight else offsetLeft
        val end = if (rtl) offsetLeft else offsetRight

        offsetLeft = ItemLayout.layoutChildFromStart(itemImageView, start, 0, contentHeight, Gravity.CENTER_VERTICAL, rtl) + start

        val titleTextHeight = ItemLayout.getMeasuredHeightWithMargins(titleTextView)
        val titleIconHeight = ItemLayout.getMeasuredHeightWithMargins(titleIconView)
        // The title row is as tall as its taller child, and each child is later raised by half its
        // shortfall so both share a centre line.
        val titleRowHeight = titleTextHeight.coerceAtLeast(titleIconHeight)
        val personalizeButtonLayoutHeight = ItemLayout.getMeasuredHeightWithMargins(personalizeButton)
        // The title row and the personalize button below it are centred vertically as one block
        val personalizeButtonBottom = (contentHeight - (contentHeight - titleRowHeight - personalizeButtonLayoutHeight) / 2)
        // With height 100, a title row of 30 and a button of 20, the bottom is 100 - 25 = 75, so
        // the block spans 25 to 75 and bottomY becomes 55.
        ItemLayout.layoutChildFromStart(personalizeButton, offsetLeft, 0, personalizeButtonBottom, Gravity.BOTTOM, rtl)
        var bottomY = personalizeButtonBottom - personalizeButtonLayoutHeight
        // The value returned for the text advances offsetLeft, so the icon is placed after the
        // text.
        offsetLeft += ItemLayout.layoutChildFromStart(titleTextView, offsetLeft, 0, bottomY - (titleRowHeight - titleTextHeight) / 2, Gravity.BOTTOM, rtl)
        ItemLayout.layoutChildFromStart(titleIconView, offsetLeft, 0, bottomY - (titleRowHeight - titleIconHeight) / 2, Gravity.BOTTOM, rtl)

        // The end side starts again from the far edge, with the handle outermost and the remove
        // button inward of it.
        offsetRight = end
        offsetRight += ItemLayout.layoutChildFromEnd(reorderHandleView, offsetRight, 0, contentHeight, Gravity.CENTER_VERTICAL, rtl)
        ItemLayout.layoutChildFromEnd(removeButton, offsetRight, 0, contentHeight, Gravity.CENTER_VERTICAL, rtl)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        var measuredWidth = 0

        // The summed widths of the image, remove button and handle are passed as used width, so
        // the flexible children only share what remains.
        measureChildView(itemImageView, widthMeasureSpec, heightMeasureSpec)
        measuredWidth += ItemLayout.getMeasuredWidthWithMargins(itemImageView)

        measureChildView(removeButton, widthMeasureSpec, heightMeasureSpec)
        measuredWidth += ItemLayout.getMeasuredWidthWithMargins(removeButton)

        measureChildView(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        measuredWidth += ItemLayout.getMeasuredWidthWithMargins(reorderHandleView)

        // The personalize button is measured before the icon's width is added, so it may extend
        // under the icon, while the title text below also leaves room for the icon.
        measureChildWithMargins(personalizeButton, widthMeasureSpec, measuredWidth, heightMeasureSpec, 0)

        measureChildView(titleIconView, widthMeasureSpec, heightMeasureSpec)
        measuredWidth += ItemLayout.getMeasuredWidthWithMargins(titleIconView)
        measureChildWithMargins(titleTextView, widthMeasureSpec, measuredWidth, heightMeasureSpec, 0)
    }
}
