/*
 * Adds horizontal offsets to each RecyclerView item, splitting the configured spacing so that
 * adjacent items share it.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Horizontal spacing between items, doubled before the first and after the last item.
 */
internal class SpacingItemDecoration2(totalSpacing: Int) : RecyclerView.ItemDecoration() {
    /**
     * Example: totalSpacing 10 gives 5 on each side, so gaps between items are 10 and edges get
     * 10. An odd 11 also gives 5.
     */
    private val spacing = totalSpacing / 2

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        parent.adapter?.let { adapter ->
            val position = parent.getChildAdapterPosition(view)
            when {
                // A lone item matches position 0, so its trailing edge gets single spacing.
                position == 0 -> outRect.set(spacing * 2, 0, spacing, 0)
                position == (adapter.itemCount - 1) -> outRect.set(spacing, 0, spacing * 2, 0)
                else -> outRect.set(spacing, 0, spacing, 0)
            }
        }
    }
}
