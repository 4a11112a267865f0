/*
 * Shows a fixed see-more row. Bind stores the franchise, and a click on the row opens that
 * franchise's section link through the action handler.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.SectionItemActions
import app.feed.joinWords
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.service.Section

class SeeMoreViewHolder(parent: ViewGroup, private val actionHandler: SectionItemActions) : SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_see_more, parent, false)) {
    /**
     * Assigned in bind and read by the click handler.
     */
    private lateinit var franchiseItem: FranchiseItem<FeedItem>

    private val seeMoreTextView: TextView = itemView.findViewById(R.id.package_see_more_text)

    init {
        // If the bound franchise has no section link, the click does nothing.
        itemView.setOnClickListener { onSeeMoreClick(it) }
        // The layout's text is passed through joinWords once, at construction, not on each bind.
        seeMoreTextView.text = seeMoreTextView.text.joinWords()
    }

    private fun onSeeMoreClick(view: View) {
        franchiseItem.sectionLink?.let { sectionLink ->
            actionHandler.openSectionLink(sectionLink)
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        franchiseItem = (packageItem as SeeMoreItem).franchiseItem
    }
}
