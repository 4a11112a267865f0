package flipboard.service

import flipboard.model.FeedItem

/** What a tap on an item of a section does before the item opens. */
object SectionItemClickHelper {

    /** The tapped item counts as read in its section. */
    fun onItemClick(section: Section, item: FeedItem) {
        FlipboardManager.instance.markItemsRead(section, listOf(item))
    }
}
