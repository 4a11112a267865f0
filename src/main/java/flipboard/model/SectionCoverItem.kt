package flipboard.model

/**
 * The cover of a section: its title, image and description, and its author.
 */
data class SectionCoverItem<out T : FeedItem>(
        override val core: ItemCore<T>,
        val remoteId: String?,
        val title: String,
        val image: ValidImage?,
        val imageAttribution: String?,
        val description: String?,
        val author: AuthorCore,
) : ValidItem<T>(core), AuthorInterface by author
