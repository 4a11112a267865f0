package flipboard.model

/**
 * A group of items shown together, optionally under a title and with a link to more.
 */
data class FranchiseItem<out T : FeedItem>(
        override val core: ItemCore<T>,
        val title: String?,
        val description: String?,
        val items: List<ValidItem<T>>,
        val numbered: Boolean,
        val style: String?,
        val sectionLink: ValidSectionLink?,
) : ValidItem<T>(core)
