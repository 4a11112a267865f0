/*
 * Precomputes display fields from a video item and picks its view type from the requested size.
 */
package app.feed.packages

import app.feed.packages.PackageAdapter.Companion.ViewType
import app.util.toDisplayName
import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidItem.Size
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem

class VideoItemModel(item: VideoItem<FeedItem>, size: Size, isFirstInPage: Boolean) : ContentPackageItem<VideoItem<FeedItem>>(viewTypeFor(size), item, isFirstInPage, false) {
    /**
     * An image flagged noCrop is dropped and leaves null rather than an empty list; a usable image
     * becomes a one-element list.
     */
    val images: List<ValidImage>? = item.image?.takeUnless { it.noCrop }?.let { listOf(it) }
    val title: String? = item.title
    val isHighQuality: Boolean = item.contentQuality == "high"
    val sectionLink: ValidSectionLink? = item.authorSectionLink
    /**
     * Prefers the author section link's title and falls back to the source domain; either value
     * passes through toDisplayName.
     */
    val sourceName: String? = sectionLink?.title?.toDisplayName() ?: item.sourceDomain?.toDisplayName()

    companion object {
        private fun viewTypeFor(size: Size): ViewType {
            // Undefined is first replaced by PackageAdapter.defaultSize. For example, Small maps
            // to the small video type and Large to the medium one. The throw is reached for any
            // size not listed.
            return when (if (size == ValidItem.Size.Undefined) PackageAdapter.defaultSize else size) {
                Size.Small -> ViewType.ITEM_VIDEO_SMALL
                Size.Medium, Size.Large, Size.FullPage -> ViewType.ITEM_VIDEO_MEDIUM
                else -> throw IllegalStateException("Undefined size not handled!")
            }
        }
    }
}
