/*
 * Binds a GroupHeaderRow to an inflated header layout. The title is always shown, while the
 * view-all control appears only when the row has a link, which a click hands to the listener.
 */
package app.tv.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R

class GroupHeaderViewHolder(parent: ViewGroup, eventHandler: HomeScreen.ItemListener) :
    RowViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flipboard_tv_home_group_header, parent, false)) {

    private val titleView: TextView = itemView.findViewById(R.id.flipboard_tv_home_group_header_title)
    /**
     * The listener is attached once at construction and reads headerItem when clicked, so it
     * follows whichever row was bound last.
     */
    private val viewAllView: View = itemView.findViewById<View>(R.id.flipboard_tv_home_group_header_view_all).apply {
        setOnClickListener { onViewAllClick(eventHandler) }
    }
    private lateinit var headerItem: GroupHeaderRow

    private fun onViewAllClick(eventHandler: HomeScreen.ItemListener) {
        headerItem.link?.apply {
            eventHandler.onSectionLinkClick(this)
        }
    }

    override fun bind(item: TvRow) {
        val row = item as GroupHeaderRow
        headerItem = row
        titleView.text = row.title
        viewAllView.visibility = if (headerItem.link != null) View.VISIBLE else View.GONE
    }

}
