/*
 * Derives display fields for one package item from its concrete ValidItem subtype, choosing image,
 * title, author and flags through type checks. Every value is computed once at construction, and
 * subtypes matched by no branch get a null image and title.
 */
package app.feed.packages

import android.text.format.DateUtils
import app.feed.prependHashtag
import util.cleanText
import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.AuthorInterface
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem

class PackageItemSummary(val item: ValidItem<FeedItem>) {

    /**
     * Posts and albums keep the image with the largest originalWidth times originalHeight. For
     * example, 800x600 (480000) beats 1000x400 (400000).
     */
    val image: ValidImage? = when (item) {
        is PostItem -> item.getImages()?.maxByOrNull { it.originalWidth * it.originalHeight }
        is AudioItem -> item.albumArtImage
        is VideoItem<*> -> item.getImage()
        is AlbumItem -> item.getImages().asIterable().maxByOrNull { it.originalWidth * it.originalHeight }
        is ImageItem -> item.getImage()
        is SectionLinkItem -> item.getImage()
        else -> null
    }

    val isVideo = item is VideoItem<*>

    /**
     * formatElapsedTime takes seconds, so a duration of 125 is shown as two minutes five seconds.
     */
    val duration = (item as? VideoItem<FeedItem>)?.duration?.let { DateUtils.formatElapsedTime(it.toLong()) }

    val title: CharSequence? = when (item) {
        is PostItem -> item.getTitle()
        is AudioItem -> listOf(item.getArtist(), item.getTitle()).joinToString(" - ")
        is VideoItem<*> -> item.getTitle()
        is AlbumItem -> item.getTitle()
        is ImageItem -> item.getTitle()
        is StatusItem -> item.getText()
        is SectionLinkItem -> if (item.feedType == "topic") {
            item.title?.prependHashtag()
        } else {
            item.title
        }
        else -> null
    }

    val authorSectionLink: ValidSectionLink? = (item as? AuthorInterface)?.authorSectionLink

    val authorImage = (item as? SectionLinkItem)?.let { it.authorImage }

    /**
     * Section links use their author display name. Other items take the author link title and fall
     * back to the source domain.
     */
    val authorName = if (item is SectionLinkItem) {
        item.authorDisplayName
    } else {
        authorSectionLink?.getTitle()?.cleanText() ?: item.sourceDomain?.cleanText()
    }

    /**
     * Only the exact value "high" counts.
     */
    val isHighQuality = item.contentQuality == "high"

    val isStoryboardSection = item is SectionLinkItem && item.isStoryboardSection
}
