/*
 * A full-page Today header row holding the title and description of a section cover item.
 */
package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

class SectionHeaderItem(sectionCoverItem: SectionCoverItem<FeedItem>) : PackageItem(PackageAdapter.Companion.ViewType.FEED_HEADER_TODAY, false, false, true) {
    val title = sectionCoverItem.title
    val description = sectionCoverItem.description
}
