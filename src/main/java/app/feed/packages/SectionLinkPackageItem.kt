/*
 * Wraps a section link as an ITEM_SECTION_STORYBOARD package item, exposing the section's tile
 * image and the feed item to render.
 */
package app.feed.packages

import app.feed.packages.PackageAdapter.Companion.ViewType
import app.feed.prependHashtag
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem

class SectionLinkPackageItem(item: SectionLinkItem<FeedItem>, inGroup: Boolean) : ContentPackageItem<SectionLinkItem<FeedItem>>(ViewType.ITEM_SECTION_STORYBOARD, item, inGroup, false) {

    init {
        // Values are read but not kept.
        item.image
        if (item.feedType == "topic") item.title?.prependHashtag() else item.title
        item.authorDisplayName
        item.authorImage
    }
    val image = item.legacyItem.section?.tileImage
    /**
     * Uses the item that the legacy item refers to when present, otherwise the legacy item itself.
     * The tile image is null when there is no section.
     */
    val feedItem: FeedItem = item.legacyItem.refersTo ?: item.legacyItem
}
