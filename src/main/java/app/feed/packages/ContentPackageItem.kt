package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.ValidItem

/**
 * A row that shows one feed item. Rows that are not full page are small, so they get divider
 * bands. An ad or a follow card may be placed after any content row (it is [Collapsible] and an
 * [AdHolderItem]), but never between two rows of the same group.
 */
abstract class ContentPackageItem<out T : ValidItem<FeedItem>>(
    viewType: PackageAdapter.Companion.ViewType,
    val item: T,
    private val inGroup: Boolean,
    fullPage: Boolean = false
) : PackageItem(viewType, inGroup, !fullPage, fullPage), GroupedItem, Collapsible, AdHolderItem {

    open var selected = false

    override var isBrandSafetyEligible = false

    private var expanded = false

    override fun isInGroup(): Boolean = inGroup

    override fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
    }

    override fun isExpanded(): Boolean = expanded
}
