/*
 * Wraps a section cover as a FEED_HEADER_PACKAGE item and exposes its constructor flags for author
 * follow and corner brackets as read-only properties.
 */
package app.feed.packages

import app.feed.packages.PackageAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

class SectionCoverPackageItem(
    coverItem: SectionCoverItem<FeedItem>,
    private val authorFollowable: Boolean,
    private val cornerBracketsVisible: Boolean,
) : CoverItem(ViewType.FEED_HEADER_PACKAGE, coverItem) {
    val isCornerBracketsVisible: Boolean
        get() = cornerBracketsVisible
    val isAuthorFollowable: Boolean
        get() = authorFollowable
}
