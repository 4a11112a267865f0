/*
 * Adapts a Listener with this package's method names to ItemDragCallback. Each call the base class
 * makes on its own listener is passed unchanged to the matching method here, so the drag rules all
 * stay in ItemDragCallback.
 */
package drag

import androidx.recyclerview.widget.RecyclerView
import dragdrop.ItemDragCallback

/** An [ItemDragCallback] for a [Listener] with this package's names. */
class DragCallback(listener: Listener, layoutManager: RecyclerView.LayoutManager, longPressDragEnabled: Boolean) :
    ItemDragCallback(ListenerAdapter(listener), layoutManager, longPressDragEnabled) {

    interface Listener {
        fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean
        fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder)
        fun onItemDismiss(position: Int)
        fun onMoveItem(draggedPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder)
    }

    /**
     * Wraps the listener given to the constructor and holds no state of its own.
     */
    private class ListenerAdapter(private val listener: Listener) : ItemDragCallback.Listener {
        override fun isDraggable(viewHolder: RecyclerView.ViewHolder): Boolean = listener.canDrag(viewHolder)

        override fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) =
            listener.onItemMoved(draggedViewHolder, targetViewHolder)

        override fun onItemSwiped(position: Int) = listener.onItemDismiss(position)

        /**
         * Reached when a drag ends at a new position after moving over a draggable row, with the
         * start position first.
         */
        override fun onItemDropped(draggedFromPosition: Int, draggedViewHolder: RecyclerView.ViewHolder, targetPosition: Int, targetViewHolder: RecyclerView.ViewHolder) =
            listener.onMoveItem(draggedFromPosition, draggedViewHolder, targetPosition, targetViewHolder)
    }
}
