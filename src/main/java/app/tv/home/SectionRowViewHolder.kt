/*
 * Binds a single-section row, made of an avatar image, a title and a follow button tied to the
 * current user's matching Section. A click anywhere on the row is reported to the listener as a
 * section-link click. bind stores the row item and the click handler reads it later, so bind must
 * run before any click.
 */
package app.tv.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import res.IdRes
import res.LayoutRes

class SectionRowViewHolder(parent: ViewGroup, eventHandler: HomeScreen.ItemListener) : RowViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.flipboard_tv_home_section_row, parent, false)) {
    private val avatarView = itemView.findViewById<FLMediaView>(IdRes.flipboard_tv_home_section_row_avatar)
    private val titleView = itemView.findViewById<TextView>(IdRes.flipboard_tv_home_section_row_title)
    private val followButton = itemView.findViewById<FollowButton>(IdRes.flipboard_tv_home_section_row_follow_button).apply {
        setFollowingAlignment(true)
    }

    init {
        itemView.setOnClickListener { onRowClick(eventHandler) }
    }

    private lateinit var sectionRowItem: SectionRowItem

    override fun bind(item: TvRow) {
        this.sectionRowItem = item as SectionRowItem

        val image = sectionRowItem.sectionLink.image
        // A link without an image collapses the avatar with GONE rather than leaving an empty view
        // in place.
        if (image != null) {
            avatarView.visibility = View.VISIBLE
            ImageManager.with(itemView.context).load(image).into(avatarView)
        } else {
            avatarView.visibility = View.GONE
        }
        val title = sectionRowItem.sectionLink.title
        titleView.text = title

        // The follow button gets whatever Section the current user's lookup returns for the link's
        // remote id and title.
        val section: Section = FlipboardManager.instance.user.getSectionById(
            sectionRowItem.sectionLink.remoteId, null, title, null, null, false)
        followButton.from = "flipboard_tv_home"
        followButton.section = section
    }

    private fun onRowClick(eventHandler: HomeScreen.ItemListener) {
        // Reads the item stored by the latest bind, so the reported link belongs to the row
        // currently shown.
        eventHandler.onSectionLinkClick(sectionRowItem.sectionLink)
    }
}
