/*
 * Holds an item's author fields as public fields and implements AuthorInterface by returning them;
 * AlbumItem and AudioItem delegate their author getters to it.
 */
package flipboard.model

/**
 * The author of an item.
 */
data class AuthorCore(
        @JvmField val authorDisplayName: String?,
        @JvmField val authorSectionLink: ValidSectionLink?,
        @JvmField val authorImage: ValidImage?,
        @JvmField val authorUsername: String?,
) : AuthorInterface {
    override fun getAuthorDisplayName(): String? = authorDisplayName
    override fun getAuthorSectionLink(): ValidSectionLink? = authorSectionLink
    override fun getAuthorImage(): ValidImage? = authorImage
    override fun getAuthorUsername(): String? = authorUsername
}
