/*
 * Shows a link to a section as an item. Author calls are delegated to the AuthorCore, and the
 * service is read from the section link.
 */
package flipboard.model

/**
 * A link to a section shown as an item.
 */
data class SectionLinkItem<out T : FeedItem>(
        override val core: ItemCore<T>,
        val sectionLink: ValidSectionLink,
        @get:JvmName("title") val title: String?,
        val feedType: String?,
        @get:JvmName("image") val image: ValidImage?,
        val author: AuthorCore,
) : ValidItem<T>(core), AuthorInterface by author {
    fun getImage(): ValidImage? = image
    fun getTitle(): String? = title

    val service: String?
        get() = sectionLink.service

    /**
     * True only when feedType is exactly "storyboard"; null or any other value gives false.
     */
    @get:JvmName("storyboardSection")
    val isStoryboardSection: Boolean
        get() = feedType == "storyboard"

    fun isStoryboardSection(): Boolean = isStoryboardSection
}
