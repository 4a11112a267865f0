/*
 * Base for view holders that bind a PlayerItem to a view.
 */
package account

import android.view.View
import androidx.recyclerview.widget.RecyclerView

sealed class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(playerItem: PlayerItem)
}
