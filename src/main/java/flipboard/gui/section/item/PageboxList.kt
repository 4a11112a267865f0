/*
 * Stacks a page box's tiles vertically below the title that PageboxView adds first, with each tile
 * as wide as the box. Each showTiles call empties the list before adding the new tiles.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/** A page box whose sections are listed one under another. */
open class PageboxList @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    PageboxView(context, attrs) {

    private val list = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        addView(list, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun showTiles(tiles: List<View>) {
        // Clearing first keeps the previous entries' tiles from staying in the list when the box
        // is shown again.
        list.removeAllViews()
        tiles.forEach { list.addView(it, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
    }
}
