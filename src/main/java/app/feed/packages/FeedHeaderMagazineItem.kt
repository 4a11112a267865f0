/*
 * Marks a section cover item as the magazine header view type and carries a fixed flag for whether
 * its cover is shown.
 */
package app.feed.packages

import app.feed.packages.PackageAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

/**
 * Header item to the magazine
 */
class FeedHeaderMagazineItem(coverItem: SectionCoverItem<FeedItem>, private val showCover: Boolean) : CoverItem(ViewType.FEED_HEADER_MAGAZINE, coverItem) {
    fun isShowCover(): Boolean {
        return showCover
    }
}
