/*
 * Shows the end-of-package footer with two buttons that both call followSectionFromNav with
 * "layout_end_of_feed". bind only decides which button and which texts are visible.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.feed.SectionItemActions
import flipboard.gui.IconButton
import flipboard.service.Section

class PackageActionsHolder(
        parent: ViewGroup,
        private val actionHandler: SectionItemActions
) : SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_actions, parent, false)) {

    private val footerTitle: TextView = itemView.findViewById(R.id.package_actions_footer_title)
    private val footerDescription: TextView = itemView.findViewById(R.id.package_actions_footer_description)
    private val largeShareButton: IconButton = itemView.findViewById(R.id.package_actions_large_share_button)
    private val smallShareButton: IconButton = itemView.findViewById(R.id.package_actions_small_share_button)

    /**
     * The listeners are set once here because the action depends on neither the bound item nor the
     * section.
     */
    init {
        smallShareButton.setOnClickListener { actionHandler.followSectionFromNav("layout_end_of_feed") }
        largeShareButton.setOnClickListener { actionHandler.followSectionFromNav("layout_end_of_feed") }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val context = itemView.context
        // A today-dynamic section shows the footer title, the description and the small button.
        // Any other section hides both texts and shows only the large button. Both branches set
        // all four visibilities, so a reused holder never keeps the other branch's state.
        if (section.isTodayDynamic()) {
            footerTitle.text = context.getString(R.string.end_of_package_title_actions_no_mute)
            footerDescription.text = context.getString(R.string.end_of_package_description_actions_no_mute)
            footerTitle.visibility = View.VISIBLE
            footerDescription.visibility = View.VISIBLE
            largeShareButton.visibility = View.GONE
            smallShareButton.visibility = View.VISIBLE
        } else {
            largeShareButton.visibility = View.VISIBLE
            smallShareButton.visibility = View.GONE
            footerTitle.visibility = View.GONE
            footerDescription.visibility = View.GONE
        }
    }
}
