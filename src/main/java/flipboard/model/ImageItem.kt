package flipboard.model

/**
 * A single image.
 */
data class ImageItem<out T : FeedItem>(
        override val core: ItemCore<T>,
        @get:JvmName("title") val title: String?,
        @get:JvmName("image") val image: ValidImage,
        val author: AuthorCore,
) : ValidItem<T>(core), AuthorInterface by author {
    fun getTitle(): String? = title
    fun getImage(): ValidImage = image

    /** Ad metrics of the raw item, when it is promoted. */
    val adMetricValues: AdMetricValues?
        get() = legacyItem.adMetricValues
}
