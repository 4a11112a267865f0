/*
 * Renders a franchise group header row: bind casts the item to FranchiseGroupHeaderItem, fills the
 * title and subtitle, and decides whether the opt-out control shows. The opt-out click listener is
 * set once in init and reads the most recently bound item, so bind must run before any tap can
 * reach it.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.feed.SectionItemActions
import util.setTextOrGone
import flipboard.service.Section

class PackageGroupHeaderHolder(parent: ViewGroup, private val actionHandler: SectionItemActions) : SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(
        R.layout.package_group_header, parent, false)) {

    private lateinit var groupHeaderItem: FranchiseGroupHeaderItem
    private val titleView = itemView.findViewById<TextView>(R.id.package_group_header_title)
    private val subtitleView = itemView.findViewById<TextView>(R.id.package_group_header_subtitle)
    private val optOutView = itemView.findViewById<View>(R.id.package_group_header_opt_out)

    init {
        optOutView.setOnClickListener {
            actionHandler.onOptOut(groupHeaderItem.franchiseItem)
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // A PackageItem of any other type makes this cast throw ClassCastException.
        groupHeaderItem = packageItem as FranchiseGroupHeaderItem
        titleView.text = groupHeaderItem.title
        // When expanded, the subtitle shows a fixed resource string instead of the group
        // description.
        val text = if (groupHeaderItem.isExpanded) {
            itemView.context.getString(R.string.franchise_group_see_fewer_posts)
        } else {
            groupHeaderItem.description
        }
        subtitleView.setTextOrGone(text)
        // Opt-out appears only when there is a title and the franchise's legacy item has an
        // opt-out section link.
        optOutView.visibility = if (groupHeaderItem.title != null && groupHeaderItem.franchiseItem.legacyItem.getOptOutSectionLink() != null) View.VISIBLE else View.GONE
    }
}
