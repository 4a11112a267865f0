/*
 * Builds model objects from other model objects. It makes a FeedSectionLink from a Section, and a
 * list of Magazine objects from feed items. For magazines, each field is taken from the item first
 * and from its nested section when the item lacks it.
 */
package flipboard.model.utils

import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.service.Section

/**
 * Conversions between model types.
 */
object ConversionHelper {

    /** A section link pointing at the section. */
    @JvmStatic
    fun sectionToFeedSectionLink(section: Section, feedType: String?): FeedSectionLink =
            FeedSectionLink(section.remoteId, "section", section.title).apply {
                // The feed type comes from the caller rather than from the section. The other
                // fields are copied from the section.
                this.feedType = feedType
                this.service = section.service
                this.description = section.description
                this.image = section.image
            }

    /** The magazines the items stand for; items without a remote id are skipped. */
    @JvmStatic
    fun feedItemListToMagazineList(items: List<FeedItem>?): List<Magazine> =
            items?.mapNotNull { item ->
                val remoteId = item.remoteid ?: item.section?.remoteid ?: return@mapNotNull null
                // Reached only when the item or its section has a remote id. For example, two
                // items where one has neither id give a one-element list, and a null list gives an
                // empty one.
                Magazine().apply {
                    remoteid = remoteId
                    title = item.title ?: item.section?.title
                    description = item.description
                    service = item.service
                    feedType = item.feedType ?: item.section?.feedType
                    // When the item has no image, the section's tile image stands in for it.
                    image = item.image ?: item.section?.tileImage
                }
            } ?: emptyList()
}
