package flipboard.model

/**
 * A feed item checked and typed for display. Each kind is its own subclass; the raw item stays
 * reachable as [legacyItem].
 */
abstract class ValidItem<out T : FeedItem>(open val core: ItemCore<T>) {

    enum class Size { Undefined, Small, Medium, Large, FullPage }

    val type: String get() = core.type
    val id: String? get() = core.id
    val legacyItem: T get() = core.legacyItem
    val displaySize: Size? get() = core.displaySize
    val sourceDomain: String? get() = core.sourceDomain
    val contentQuality: String? get() = core.contentQuality
    val dateCreated: Long? get() = core.dateCreated
    val moreStoriesSectionLink: ValidSectionLink? get() = core.moreStoriesSectionLink
    val captionItem: StatusItem<T>? get() = core.captionItem
    val hasPaywall: Boolean get() = core.hasPaywall

    /** Position of the raw item in its feed. */
    val positionInFeed: Int? get() = (core.legacyItem as? FeedItem)?.positionInFeed

    fun isInGroup(): Boolean = core.inGroup
}
