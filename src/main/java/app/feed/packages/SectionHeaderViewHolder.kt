/*
 * Inflates the Today header layout and binds a SectionHeaderItem into it.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.feed.SectionTextFormatter
import extensions.setTextOrHide
import flipboard.service.Section

class SectionHeaderViewHolder(parent: ViewGroup) : SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_today_tab, parent, false)) {

    private val titleView: TextView = itemView.findViewById(R.id.feed_header_today_tab_title)
    private val descriptionView: TextView = itemView.findViewById(R.id.feed_header_today_tab_description)
    private lateinit var sectionHeaderItem: SectionHeaderItem

    /**
     * The title view shows read-more text from SectionTextFormatter, and the description comes
     * from the item through setTextOrHide. Passing any other PackageItem throws ClassCastException
     * at the cast.
     */
    override fun bind(packageItem: PackageItem, section: Section) {
        sectionHeaderItem = packageItem as SectionHeaderItem
        titleView.text = SectionTextFormatter.readMoreSpannable(itemView.context)
        descriptionView.setTextOrHide(sectionHeaderItem.description)
    }
}
