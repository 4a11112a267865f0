package flipboard.model

/**
 * Activity on another item (a like, a flip...); [refersTo] is that item.
 */
data class ActivityItem<out T : FeedItem>(
        override val core: ItemCore<T>,
        val refersTo: ValidItem<T>,
) : ValidItem<T>(core)
