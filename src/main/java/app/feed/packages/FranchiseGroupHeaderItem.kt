/*
 * Wraps a franchise item as a group-header package row, keeping its title, a one-line copy of its
 * description, and whether the group is expanded.
 */
package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

internal class FranchiseGroupHeaderItem(
    val franchiseItem: FranchiseItem<FeedItem>,
    val isExpanded: Boolean
) : PackageItem(PackageAdapter.Companion.ViewType.GROUP_HEADER, false, true, false) {
    /**
     * Both are fixed at construction and stay null when the franchise item has no value.
     */
    val title: String?
    val description: String?

    init {
        title = franchiseItem.title
        // Collapse line breaks in the description into single spaces.
        description = franchiseItem.description?.replace("\\R+".toRegex(), " ")
        franchiseItem.sectionLink
    }
}
