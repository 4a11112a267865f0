package flipboard.model

/**
 * A native ad wrapped around the item it shows.
 */
data class NativeAdItem<out T : FeedItem>(
        override val core: ItemCore<T>,
        val item: ValidItem<T>,
        val flintAd: Ad?,
        val clickValue: String?,
        val clickTrackingUrls: List<String>?,
        val sourceUrl: String?,
) : ValidItem<T>(core)
