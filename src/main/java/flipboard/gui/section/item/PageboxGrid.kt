/*
 * Lays a page box's tiles out in a two-column grid below the title that PageboxView adds first.
 * Each showTiles call replaces every tile in the grid.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout

/** A page box whose sections are tiles in two columns. */
class PageboxGrid @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    PageboxView(context, attrs) {

    private val grid = GridLayout(context).apply { columnCount = 2 }

    init {
        addView(grid, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun showTiles(tiles: List<View>) {
        grid.removeAllViews()
        tiles.forEach { tile ->
            grid.addView(tile, GridLayout.LayoutParams().apply {
                // A width of 0 with a column weight of 1 makes both columns share the row equally,
                // whatever width each tile would measure on its own.
                width = 0
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
            })
        }
    }
}
