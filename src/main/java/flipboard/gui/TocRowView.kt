/*
 * The tile is laid out once when it is created, with the picture filling the frame and the title
 * pinned to its bottom edge. Each call to bind then resets the colour, the title and the picture,
 * so one tile can be reused for any section.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import flipboard.model.TocSection
import flipboard.util.ImageManager
import res.R

/** One tile of the sections grid: the section's picture over a tile colour, and its title. */
class TocRowView(context: Context) : FrameLayout(context) {

    private val imageView = FLMediaView(context)
    private val titleView = TextView(context)

    init {
        val tileSize = resources.getDimensionPixelSize(R.dimen.grid_item_width)
        // The tile's height comes from the grid item width dimension, and its width fills the
        // parent.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, tileSize)
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val padding = resources.getDimensionPixelSize(R.dimen.grid_padding)
        titleView.setPadding(padding, padding, padding, padding)
        titleView.setTextColor(TITLE_COLOR)
        // The title is added after the picture, so it is drawn over it.
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    /** Shows [section] on the tile colour [colorRes]. */
    fun bind(section: TocSection, colorRes: Int) {
        setBackgroundColor(ContextCompat.getColor(context, colorRes))
        titleView.text = section.title
        // The picture is cleared first, so a reused tile never keeps the previous section's
        // picture while the new one loads, or when this section has no image URL.
        imageView.clear()
        section.imageUrl?.let { ImageManager.create(context).loadUrl(it).intoMediaView(imageView) }
    }

    companion object {
        private const val TITLE_COLOR = 0xFFFFFFFF.toInt()
    }
}
