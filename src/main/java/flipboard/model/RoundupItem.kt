package flipboard.model

/**
 * A story roundup: several items about one story.
 */
data class RoundupItem<out T : FeedItem>(
        override val core: ItemCore<T>,
        val items: List<ValidItem<T>>,
) : ValidItem<T>(core)
