/*
 * Stacks an image above a header and a subhead inside the view's padding. The two text views are
 * bottom-aligned first, one on top of the other, and the image fills whatever height remains above
 * them. Measuring follows the same plan by counting the text heights as used space before
 * measuring the image. The view itself always takes the full sizes from its measure specs.
 */
package flipboard.gui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import res.R

class CurationEduPageView(context: Context) : ItemLayout(context) {
    val imageView: ImageView
    val headerTextView: TextView
    val subheadTextView: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.curation_edu_page_view, this)
        imageView = findViewById(R.id.curation_edu_page_image)
        headerTextView = findViewById(R.id.curation_edu_page_header)
        subheadTextView = findViewById(R.id.curation_edu_page_subhead)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingRight = paddingRight
        val contentRight = right - left - paddingRight
        val contentLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingBottom = paddingBottom
        val contentTop = paddingTop
        val contentBottom = bottom - top - paddingBottom

        var y = contentBottom

        // The subhead sits on the content bottom, and the header is placed against the y left
        // after subtracting what the subhead call returns, so these two calls must stay in this
        // order.
        y -= ItemLayout.layoutBottom(subheadTextView, contentBottom, contentLeft, contentRight, 1)
        y -= ItemLayout.layoutBottom(headerTextView, y, contentLeft, contentRight, 1)

        ItemLayout.layoutBounds(imageView, contentLeft, contentTop, contentRight, y)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height = 0
        measureWithMargins(subheadTextView, widthMeasureSpec, heightMeasureSpec)
        height += ItemLayout.heightWithMargins(subheadTextView)
        measureWithMargins(headerTextView, widthMeasureSpec, heightMeasureSpec)
        height += ItemLayout.heightWithMargins(headerTextView)
        measureChildWithMargins(imageView, widthMeasureSpec, 0, heightMeasureSpec, height)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        height = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
    }
}
