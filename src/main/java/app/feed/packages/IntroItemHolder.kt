/*
 * Shows an intro package item's text along with an author name and description, and opens the
 * item's section link when the author name is tapped.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.feed.SectionItemActions
import flipboard.service.Section
import util.ViewUtils

/**
 * A package view holder that displays an introduction element.
 */
class IntroItemHolder(parent: ViewGroup,
                      actionHandler: SectionItemActions) : SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_item_intro, parent, false)) {
    private lateinit var introItem: IntroItem
    private val introText: TextView = itemView.findViewById(R.id.package_item_intro_text)
    private val authorName: TextView = itemView.findViewById(R.id.package_item_intro_author_name)
    private val authorDescription: TextView = itemView.findViewById(R.id.package_item_intro_author_description)

    /**
     * The listener reads introItem at tap time, so it follows the latest bind. A null sectionLink
     * makes the tap do nothing, and a tap before any bind would throw because introItem is
     * lateinit.
     */
    init {
        authorName.setOnClickListener {
            introItem.sectionLink?.let {
                actionHandler.openSectionLink(it)
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        introItem = packageItem as IntroItem
        // The intro text is assigned directly and never hidden, unlike the two author fields.
        introText.text = introItem.introText
        ViewUtils.setTextOrHide(authorName, introItem.authorName)
        ViewUtils.setTextOrHide(authorDescription, introItem.authorDescription)
    }
}
