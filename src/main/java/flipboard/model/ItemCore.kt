package flipboard.model

/**
 * What every [ValidItem] has, whatever its kind. [legacyItem] is the item it was made from.
 */
data class ItemCore<out T : FeedItem>(
        val type: String,
        val id: String?,
        val legacyItem: T,
        val displaySize: ValidItem.Size?,
        val inGroup: Boolean,
        val sourceDomain: String?,
        val contentQuality: String?,
        val style: String?,
        val dateCreated: Long?,
        val moreStoriesSectionLink: ValidSectionLink?,
        val captionItem: StatusItem<T>?,
        val hasPaywall: Boolean,
)
