/*
 * Album item: a title, a description, a list of images and an author whose AuthorInterface getters
 * forward to author.
 */
package flipboard.model

/**
 * A set of images.
 */
data class AlbumItem<out T : FeedItem>(
        override val core: ItemCore<T>,
        @get:JvmName("title") val title: String?,
        val description: String?,
        @get:JvmName("images") val images: List<ValidImage>,
        val author: AuthorCore,
) : ValidItem<T>(core), AuthorInterface by author {
    /**
     * The property getters are renamed title() and images(), so these give Java the getTitle and
     * getImages names as well.
     */
    fun getTitle(): String? = title
    fun getImages(): List<ValidImage> = images
}
