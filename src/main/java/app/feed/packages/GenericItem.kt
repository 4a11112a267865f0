/*
 * Adapts one post, audio, video or album item into a package row. The constructor defaults pick up
 * to three images, resolve an undefined size against the container using the first image, and map
 * the final size to an adapter view type and full-page flag for the superclass. Title, excerpt,
 * author link and source name are then taken per item type. Any other item type throws
 * IllegalStateException during construction.
 */
package app.feed.packages

import app.util.formatTitle
import app.util.toImages
import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem

/**
 * Default arguments are evaluated left to right, so images is computed before resolvedSize and its
 * first entry serves as the cover image. Passing images explicitly therefore also changes which
 * image drives the size decision.
 */
class GenericItem(
        item: ValidItem<FeedItem>,
        size: ValidItem.Size,
        val index: Int?,
        selectable: Boolean,
        containerWidth: Int,
        containerHeight: Int,
        val images: List<ValidImage>? = imagesOf(item),
        resolvedSize: ValidItem.Size = resolveSize(item, images?.firstOrNull(), size, containerWidth, containerHeight)
):
        ContentPackageItem<ValidItem<FeedItem>>(
                toViewType(resolvedSize),
                item,
                selectable,
                resolvedSize == ValidItem.Size.FullPage
        ) {

    /**
     * Audio titles join artist and title, so artist "A" and title "B" give "A - B".
     */
    val title = when (item) {
        is PostItem -> item.title
        is AudioItem -> listOf(item.artist, item.title).joinToString(" - ")
        is VideoItem -> item.title
        is AlbumItem -> item.title
        else -> throw IllegalStateException("Invalid item type for ${GenericItem::class.java.simpleName}")
    }

    val excerpt = when (item) {
        is PostItem -> item.excerpt
        is AudioItem -> item.description
        is VideoItem -> null
        is AlbumItem -> item.description
        else -> throw IllegalStateException("Invalid item type for ${GenericItem::class.java.simpleName}")
    }

    /**
     * Exact, case-sensitive comparison: only the string "high" sets the flag.
     */
    val highQuality = item.contentQuality == "high"

    val authorSectionLink: ValidSectionLink? = when (item) {
        is PostItem -> item.authorSectionLink
        is AudioItem -> item.authorSectionLink
        is VideoItem -> item.authorSectionLink
        is AlbumItem -> item.authorSectionLink
        else -> throw IllegalStateException("Invalid item type for ${GenericItem::class.java.simpleName}")
    }

    // Falls back to the source domain when there is no author title
    val sourceName = authorSectionLink?.title?.formatTitle() ?: item.sourceDomain?.formatTitle()

    override var selected = false

    companion object {

        /**
         * Post and album images are capped at the first three. A video image flagged noCrop yields
         * null, so such a video counts as having no images.
         */
        private fun imagesOf(item: ValidItem<FeedItem>): List<ValidImage>? = when (item) {
            is PostItem -> item.images?.take(3)?.toImages()
            is AudioItem -> item.albumArtImage?.let { listOf(it) }
            is VideoItem -> item.image?.takeIf { !it.noCrop }?.let { listOf(it) }
            is AlbumItem -> item.images.take(3)
            else -> throw IllegalStateException("Invalid item type for ${GenericItem::class.java.simpleName}")
        }

        /**
         * Undefined must already have been resolved, as resolveSize does in the constructor, or
         * this throws.
         */
        fun toViewType(size: ValidItem.Size): PackageAdapter.Companion.ViewType = when (size) {
            ValidItem.Size.Small -> PackageAdapter.Companion.ViewType.ITEM_POST_SMALL
            ValidItem.Size.Medium -> PackageAdapter.Companion.ViewType.ITEM_POST_MEDIUM
            ValidItem.Size.Large -> PackageAdapter.Companion.ViewType.ITEM_POST_LARGE
            ValidItem.Size.FullPage -> PackageAdapter.Companion.ViewType.ITEM_POST_FULL_PAGE
            else -> throw IllegalStateException("Undefined size not handled!")
        }

    }
}
