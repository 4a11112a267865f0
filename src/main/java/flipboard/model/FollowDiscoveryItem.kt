package flipboard.model

/**
 * Sections offered to follow.
 */
data class FollowDiscoveryItem<out T : FeedItem>(
        override val core: ItemCore<T>,
        val items: List<SectionLinkItem<T>>,
) : ValidItem<T>(core)
