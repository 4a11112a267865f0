/*
 * Rewrites a feed item's child list so that images sharing a gallery key collapse into one "album"
 * item, placed where the first of them appeared, while other children keep their order. The key
 * comes from resolveGalleryTitle, which prefers the render hints' galleryId and falls back to
 * galleryTitle. In the same pass, video children without a customizer video URL are pointed at
 * their H.264 URL. The new list replaces items only after the loop.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.FeedItemCustomizer

object FeedItemGalleries {
    /** Groups the gallery images of [item] into albums; see [FeedItem.groupGalleryItems]. */
    fun groupGalleryItems(item: FeedItem) = item.groupGalleryItems()
}

/**
 * Replaces the child items: images that share a gallery are merged into one "album" item,
 * and videos get a customizer pointing at their H.264 URL.
 */
fun FeedItem.groupGalleryItems() {
    val processedAlbumItems = mutableListOf<FeedItem>()
    val processedGalleries = mutableListOf<String?>()

    items?.forEach { item ->
        val galleryId = item.resolveGalleryTitle()
        // Once a gallery has its album, later images of that gallery are skipped here because the
        // album already holds them; for example [A(g1), V, B(g1)] becomes [album(A, B), V].
        if (!processedGalleries.contains(galleryId)) {
            if (!item.isImage || galleryId == null) {
                processedAlbumItems += item
            } else {
                val albumItem = FeedItem("album").apply {
                    adHolder = this@groupGalleryItems.adHolder
                    // This reads the receiver's original children, since they are replaced only at
                    // the end, so images later in the list join this album too.
                    items = this@groupGalleryItems.items?.filter { it.isImage && it.resolveGalleryTitle() == galleryId }
                    items?.forEach { item ->
                        item.customizer?.customizations?.let { custs ->
                            custs.itemRenderHints?.let { hints ->
                                hints.galleryLayout = hints.galleryLayout?.filterIndexed { index, _ -> index == hints.galleryLayoutBoxIndex }
                            }
                        }
                        item.adHolder = this@groupGalleryItems.adHolder
                    }
                }

                processedAlbumItems += albumItem
                processedGalleries += galleryId
            }
        }

        // This runs for every child, including images skipped as album members.
        if (item.isVideo && item.customizerVideoUrl == null) {
            item.customizer?.let {
                it.url = item.h264URL
            } ?: run {
                item.customizer = FeedItemCustomizer(item.h264URL, null, null)
            }
        }
    }
    items = processedAlbumItems
}

fun FeedItem.resolveGalleryTitle(): String? =
    customizer?.customizations?.itemRenderHints?.galleryId ?: customizer?.customizations?.itemRenderHints?.galleryTitle
