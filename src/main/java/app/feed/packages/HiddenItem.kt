/*
 * Stands in for a hidden content item and keeps the original item and a message string resource
 * id. Its group, size and full-page flags come from the original at construction. Its expanded
 * state starts false and is held only here.
 */
package app.feed.packages

import app.feed.packages.PackageAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.ValidItem

/**
 * Placeholder for an item that has been hidden from the user, showing a message in its place.
 */
class HiddenItem(private val originalItem: ContentPackageItem<ValidItem<FeedItem>>, private val messageResId: Int) :
    PackageItem(ViewType.HIDDEN_ITEM, originalItem.isInGroup(), originalItem.isSmall(), originalItem.isFullPage()), GroupedItem, Collapsible {
    private val inGroup: Boolean = originalItem.isInGroup()
    private var selected = false
    override fun isInGroup(): Boolean {
        return inGroup
    }

    override fun setExpanded(expanded: Boolean) {
        selected = expanded
    }

    override fun isExpanded(): Boolean {
        return selected
    }

    fun getMessageResId(): Int {
        return messageResId
    }

    fun getOriginalItem(): ContentPackageItem<ValidItem<FeedItem>> {
        return originalItem
    }
}
