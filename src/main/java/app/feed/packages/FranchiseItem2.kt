package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem

/**
 * A franchise in a Today feed with a single section link, shown as one gateway tile under the
 * franchise's title. Laid out like [FranchiseCarouselItem].
 */
class FranchiseItem2(franchiseItem: FranchiseItem<FeedItem>, val item: ValidItem<FeedItem>) :
    PackageItem(PackageAdapter.Companion.ViewType.FRANCHISE_SINGLE, false, true, true) {
    val headerText: String? = franchiseItem.title
}
