package app.feed.packages

import app.feed.packages.PackageAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

/**
 * Starts collapsed, and only this class can change isExpanded; it always reports being part of a
 * group.
 */
internal class SeeMoreItem(val franchiseItem: FranchiseItem<FeedItem>) : PackageItem(ViewType.SEE_MORE, false, true, true), Collapsible, GroupedItem {
    override var isExpanded = false
        private set
    override val isInGroup = true
}
