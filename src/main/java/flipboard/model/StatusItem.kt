package flipboard.model

/**
 * A status (a short post of text) with the section links found in its text.
 */
data class StatusItem<out T : FeedItem>(
        override val core: ItemCore<T>,
        @get:JvmName("text") val text: String?,
        val sectionLinks: List<ValidSectionLink>,
        val style: String?,
        val author: AuthorCore,
) : ValidItem<T>(core), AuthorInterface by author {
    fun getText(): String? = text
}
