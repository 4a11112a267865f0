package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

/** A page box whose sections sit side by side in a row that scrolls sideways. */
class PageboxPaginatedCarousel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    PageboxView(context, attrs) {

    private val row = LinearLayout(context).apply { orientation = HORIZONTAL }

    init {
        val scroller = HorizontalScrollView(context)
        scroller.addView(row, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(scroller, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun showTiles(tiles: List<View>) {
        row.removeAllViews()
        // Each tile takes most of the width, so the next one peeks in.
        val tileWidth = (resources.displayMetrics.widthPixels * 0.7f).toInt()
        tiles.forEach { row.addView(it, LayoutParams(tileWidth, ViewGroup.LayoutParams.WRAP_CONTENT)) }
    }
}
