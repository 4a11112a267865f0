package flipboard.model

/**
 * A video. A video the app can play itself is a [VideoUrlItem].
 */
open class VideoItem<out T : FeedItem>(
        override val core: ItemCore<T>,
        @get:JvmName("title") val title: String?,
        val description: String?,
        @get:JvmName("image") val image: ValidImage?,
        @get:JvmName("duration") val duration: Int?,
        val author: AuthorCore,
) : ValidItem<T>(core), AuthorInterface by author {
    fun getTitle(): String? = title
    fun getImage(): ValidImage? = image
    fun getDuration(): Int? = duration
}
