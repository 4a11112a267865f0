/*
 * Audio item: a title, an artist, a description, optional album art and an author whose
 * AuthorInterface getters forward to author.
 */
package flipboard.model

/**
 * A piece of audio.
 */
data class AudioItem<out T : FeedItem>(
        override val core: ItemCore<T>,
        @get:JvmName("title") val title: String?,
        @get:JvmName("artist") val artist: String?,
        val description: String?,
        val albumArtImage: ValidImage?,
        val author: AuthorCore,
) : ValidItem<T>(core), AuthorInterface by author {
    /**
     * The getters are renamed title() and artist(), so these add the getTitle and getArtist names
     * for Java.
     */
    fun getTitle(): String? = title
    fun getArtist(): String? = artist
}
