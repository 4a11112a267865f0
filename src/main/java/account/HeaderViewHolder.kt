/*
 * Puts a HeaderItem's title into the header through setTextOrHide. Binding any other PlayerItem
 * makes the cast throw ClassCastException.
 */
package account

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import extensions.setTextOrHide
import resources.R

class HeaderViewHolder(parent: ViewGroup) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_player_feed_header, parent, false)) {
    private val titleView = itemView.findViewById<TextView>(R.id.tv_player_feed_header_title)

    override fun bind(item: PlayerItem) {
        titleView.setTextOrHide((item as HeaderItem).title)
    }
}
