package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A part of an item view that shows something about the item (attribution, publisher) and that
 * switches to light-on-dark colours over full-bleed images.
 */
interface SectionItemBinder {
    fun bind(section: Section, item: FeedItem)

    fun setInverted(inverted: Boolean)
}
