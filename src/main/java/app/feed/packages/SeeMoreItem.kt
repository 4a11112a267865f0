/*
 * Represents a franchise's see-more entry in a package list. It holds the franchise and an
 * expanded flag that the Collapsible methods read and write.
 */
package app.feed.packages

import app.feed.packages.PackageAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

/**
 * Starts collapsed; it always reports being part of a
 * group.
 */
internal class SeeMoreItem(val franchiseItem: FranchiseItem<FeedItem>) : PackageItem(ViewType.SEE_MORE, false, true, true), Collapsible, GroupedItem {
    private var expanded = false

    override fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
    }

    override fun isExpanded(): Boolean = expanded

    override fun isInGroup(): Boolean = true
}
