package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import res.R

/**
 * Even gaps between the cells of a grid of [columnCount] columns: every cell gets the same share
 * of the gaps between columns, and rows are separated by the same gap. Items spanning the full
 * width get no side gaps.
 */
class GridSpacingDecoration(context: Context, private val columnCount: Int) : RecyclerView.ItemDecoration() {

    private val spacing = context.resources.getDimensionPixelSize(R.dimen.grid_padding)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION || columnCount <= 0) return
        val layoutManager = parent.layoutManager as? GridLayoutManager
        val lookup = layoutManager?.spanSizeLookup
        val spanSize = lookup?.getSpanSize(position) ?: 1
        if (spanSize >= columnCount) {
            outRect.set(0, spacing, 0, 0)
            return
        }
        val column = lookup?.getSpanIndex(position, columnCount) ?: (position % columnCount)
        // Each column keeps the same width: the left offsets grow by spacing / columnCount per
        // column while the right offsets shrink by as much.
        outRect.left = column * spacing / columnCount
        outRect.right = spacing - (column + 1) * spacing / columnCount
        outRect.top = spacing
    }
}
