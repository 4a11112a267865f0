/*
 * Wraps a list of items as a full-page, small, ungrouped franchise-carousel package entry, taking
 * its heading strings from the franchise's legacy item.
 */
package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem

class FranchiseCarouselItem(franchiseItem: FranchiseItem<FeedItem>, items: List<ValidItem<FeedItem>>) : PackageItem(PackageAdapter.Companion.ViewType.FRANCHISE_CAROUSEL, inGroup = false, small = true, fullPage = true), ItemListProvider {
    override val items: List<ValidItem<FeedItem>> = items
    val title: String?
    val text: String?

    init {
        // Title and text are each null when the customizer or its customizations are absent; the
        // cast throws if legacyItem is not a FeedItem.
        title = (franchiseItem.core.legacyItem as FeedItem).customizer?.customizations?.title
        text = (franchiseItem.core.legacyItem as FeedItem).customizer?.customizations?.text
    }

}
