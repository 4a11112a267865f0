/*
 * Base for package rows built from a SectionCoverItem; it copies the image, text and author fields
 * into properties when the item is constructed.
 */
package app.feed.packages

import app.feed.imageAttributionDomain
import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

abstract class CoverItem(
        viewType: PackageAdapter.Companion.ViewType,
        val coverItem: SectionCoverItem<FeedItem>
) : PackageItem(viewType, false, false, false), PackageMarker {
    val image = coverItem.image
    /**
     * Uses the item's own attribution first, then the image's attribution, then the domain of the
     * image's original URL; it is null if all three are missing.
     */
    val attribution: String? = coverItem.imageAttribution ?: coverItem.image?.attribution
    ?: coverItem.image?.originalURL?.imageAttributionDomain()
    val title = coverItem.title
    val description = coverItem.description
    val authorSectionLink = coverItem.authorSectionLink
    val authorImage = coverItem.authorImage
}
