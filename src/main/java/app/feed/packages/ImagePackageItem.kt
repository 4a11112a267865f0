/*
 * Adapts an image model item into a package entry, copying the fields the image view holder shows.
 * A resolved size decides both the view type and whether the entry is full-page.
 */
package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

/**
 * Default arguments are evaluated in order, so image is set before resolveSize uses it; callers
 * may pass their own image or resolvedSize instead of the defaults.
 */
class ImagePackageItem(
    item: ImageItem<FeedItem>,
    size: ValidItem.Size,
    inGroup: Boolean,
    contentWidth: Int,
    contentHeight: Int,
    val image: ValidImage = item.image,
    resolvedSize: ValidItem.Size = resolveSize(item, image, size, contentWidth, contentHeight)
) : ContentPackageItem<ImageItem<FeedItem>>(
    viewTypeFor(resolvedSize),
    item,
    inGroup,
    resolvedSize == ValidItem.Size.FullPage
) {
    val title: String? = item.title
    val authorSectionLink: ValidSectionLink? = item.authorSectionLink
    val authorDisplayName: String? = item.authorDisplayName
    val sourceDomain: String? = item.sourceDomain

    companion object ImagePackageItemCompanion {
        /**
         * Small, Medium and Large all share the regular image layout, and only FullPage gets the
         * full-page one. Any other size, such as Undefined, throws, so resolvedSize must never be
         * left undefined.
         */
        fun viewTypeFor(size: ValidItem.Size): PackageAdapter.Companion.ViewType {
            return when (size) {
                ValidItem.Size.Small, ValidItem.Size.Medium, ValidItem.Size.Large ->
                    PackageAdapter.Companion.ViewType.ITEM_IMAGE
                ValidItem.Size.FullPage ->
                    PackageAdapter.Companion.ViewType.ITEM_IMAGE_FULL_PAGE

                else -> throw IllegalStateException("Undefined size not handled!")
            }
        }
    }
}
