/*
 * Adapts a status post and its optional attached item into a package entry. It copies the text,
 * section links and a numbered label that the status view holder renders. The attached item sets
 * the view type, and it becomes the entry's main item, with the status used when nothing is
 * attached.
 */
package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

class StatusPackageItem(
    val statusItem: StatusItem<FeedItem>,
    item: ValidItem<FeedItem>?,
    sizeHint: ValidItem.Size,
    private val itemIndex: Int?,
    inGroup: Boolean
) : ContentPackageItem<ValidItem<FeedItem>>(
    viewTypeFor(sizeHint, item),
    item ?: statusItem,
    inGroup
) {
    /**
     * Null when nothing is attached, which tells the view holder to hide the embedded block.
     */
    val embeddedItem: PackageItemSummary? = item?.let {
        PackageItemSummary(it)
    }
    val text: String? = statusItem.text
    /**
     * An index of 3 gives "3."; a null index gives null, so no number is shown.
     */
    val indexLabel: String? = itemIndex?.run { "$itemIndex." }
    val sectionLinks: List<ValidSectionLink> = statusItem.sectionLinks

    companion object StatusPackageItemCompanion {
        fun viewTypeFor(
            size: ValidItem.Size,
            item: ValidItem<FeedItem>?
        ): PackageAdapter.Companion.ViewType {
            // A section-link item always gets the section layout, whatever its size. Otherwise an
            // Undefined size is replaced by PackageAdapter.defaultSize before the comparison, so
            // Undefined goes to the small layout only if that default is Small. Every other size
            // goes to the medium layout.
            return when {
                item is SectionLinkItem -> PackageAdapter.Companion.ViewType.ITEM_STATUS_SECTION
                (if (size == ValidItem.Size.Undefined) PackageAdapter.defaultSize else size) == ValidItem.Size.Small -> {
                    PackageAdapter.Companion.ViewType.ITEM_STATUS_SMALL
                }
                else -> PackageAdapter.Companion.ViewType.ITEM_STATUS_MEDIUM
            }
        }
    }
}
