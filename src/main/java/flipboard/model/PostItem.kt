/*
 * Wraps an article's title, excerpt, images, links and author around the shared item core. Author
 * calls are delegated to the AuthorCore passed in.
 */
package flipboard.model

/**
 * An article.
 */
data class PostItem<out T : FeedItem>(
        override val core: ItemCore<T>,
        @get:JvmName("title") val title: String?,
        val excerpt: String?,
        @get:JvmName("images") val images: List<ValidImage>?,
        val sourceUrl: String?,
        val ampUrl: String?,
        val author: AuthorCore,
) : ValidItem<T>(core), AuthorInterface by author {
    fun getTitle(): String? = title
    fun getImages(): List<ValidImage>? = images
}
