/*
 * Gives adapter positions below topSpacing a top offset of spacing pixels; for example, topSpacing
 * 2 offsets positions 0 and 1 only.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(private val topSpacing: Int, private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, if (parent.getChildAdapterPosition(view) < topSpacing) spacing else 0, 0, 0)
    }
}
