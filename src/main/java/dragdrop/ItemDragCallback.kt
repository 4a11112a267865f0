package dragdrop

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Lets the rows of a list be dragged to new places. The [listener] says which rows may be dragged
 * (a row can only be moved over another draggable row), moves them as the drag goes, and is told
 * where a drag ended. A grid drags in all directions, a list along its orientation. With
 * [longPressDragEnabled] a long press starts a drag; otherwise the owner starts it
 * (ItemTouchHelper.startDrag). Rows are not swiped away.
 */
open class ItemDragCallback(
    private val listener: Listener,
    private val layoutManager: RecyclerView.LayoutManager,
    private val longPressDragEnabled: Boolean
) : ItemTouchHelper.Callback() {

    interface Listener {
        fun isDraggable(viewHolder: RecyclerView.ViewHolder): Boolean

        /** The dragged row is over [targetViewHolder]'s place: the row is to move there. */
        fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder)

        fun onItemSwiped(position: Int)

        /** The drag ended at [targetPosition], having started at [draggedFromPosition]. */
        fun onItemDropped(draggedFromPosition: Int, draggedViewHolder: RecyclerView.ViewHolder, targetPosition: Int, targetViewHolder: RecyclerView.ViewHolder)
    }

    private var dragFromPosition = RecyclerView.NO_POSITION
    private var lastTarget: RecyclerView.ViewHolder? = null

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (!listener.isDraggable(viewHolder)) {
            return 0
        }
        val dragFlags = when {
            layoutManager is GridLayoutManager || layoutManager is StaggeredGridLayoutManager ->
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            layoutManager is LinearLayoutManager && layoutManager.orientation == RecyclerView.HORIZONTAL ->
                ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            else -> ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        if (!listener.isDraggable(target)) {
            return false
        }
        listener.onItemMoved(viewHolder, target)
        lastTarget = target
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        listener.onItemSwiped(viewHolder.adapterPosition)
    }

    override fun isLongPressDragEnabled(): Boolean = longPressDragEnabled

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            dragFromPosition = viewHolder.adapterPosition
            lastTarget = null
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val target = lastTarget
        val from = dragFromPosition
        dragFromPosition = RecyclerView.NO_POSITION
        lastTarget = null
        val to = viewHolder.adapterPosition
        if (target != null && from != RecyclerView.NO_POSITION && to != RecyclerView.NO_POSITION && from != to) {
            listener.onItemDropped(from, viewHolder, to, target)
        }
    }
}
