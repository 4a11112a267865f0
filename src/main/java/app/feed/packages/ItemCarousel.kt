/*
 * Groups carousel-eligible feed items into one carousel package item. Construction turns each item
 * into a PackageItemSummary and sorts those summaries by image area, largest first, while the
 * items list keeps its given order. The companion check decides which item kinds may enter, and
 * the expanded flag is held locally and starts false.
 */
package app.feed.packages

import app.feed.packages.PackageAdapter.Companion.ViewType
import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem

/**
 * Items to be displayed in an image carousel. Their summaries are ordered by image area,
 * largest first.
 */
class ItemCarousel(override val items: List<ValidItem<FeedItem>>) : PackageItem(ViewType.ITEM_HOME_CAROUSEL_COVER, true, false, false), PackageMarker, ItemListProvider, Collapsible {
    val carouselItems: List<PackageItemSummary>

    class ImageAreaComparator<T> : Comparator<T> {
        // Works only on PackageItemSummary values, because any other type fails the cast in
        // encompassingArea. Example: a 100x50 image (area 5000) against a 200x10 image (area 2000)
        // gives 2000.compareTo(5000), a negative result, so the 5000 image sorts first.
        override fun compare(o1: T, o2: T): Int {
            val leftArea = encompassingArea(o1)
            val rightArea = encompassingArea(o2)
            // Larger images come first
            return rightArea.compareTo(leftArea)
        }

        private fun encompassingArea(item: T): Int {
            val image = (item as PackageItemSummary).image
            // A summary without an image counts as area 0, so it sorts after every image with a
            // positive area.
            return image?.let {
                it.originalWidth * it.originalHeight
            } ?: 0
        }
    }
    private var selected = false

    override fun setExpanded(expanded: Boolean) {
        selected = expanded
    }

    override fun isExpanded(): Boolean {
        return selected
    }


    companion object {
        /**
         * Whether the item is eligible to be displayed in the image carousel.
         */
        fun isCarouselEligible(item: ValidItem<FeedItem>): Boolean {
            return item is PostItem<*> ||
                    item is AudioItem<*> ||
                    item is VideoItem<*> ||
                    item is AlbumItem<*> ||
                    item is ImageItem<*> ||
                    item is StatusItem<*> ||
                    item is SectionLinkItem<*>
        }
    }

    init {
        val carouselItems = items.map { i: ValidItem<FeedItem> -> PackageItemSummary(i) }
        // sortedWith is stable, so summaries with equal area keep the order they had in items.
        this.carouselItems = carouselItems.sortedWith(ImageAreaComparator())
    }
}
