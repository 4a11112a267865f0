package flipboard.model

/**
 * A link to a section that has a remote id, made from a [FeedSectionLink] or built by the app.
 */
data class ValidSectionLink(
        val remoteId: String,
        val type: String? = null,
        val feedType: String? = null,
        @get:JvmName("title")
        val title: String? = null,
        val description: String? = null,
        val image: ValidImage? = null,
        val service: String? = null,
        val isPrivate: Boolean = false,
        val authorDisplayName: String? = null,
        val authorUsername: String? = null,
        val authorImage: ValidImage? = null,
        val verifiedType: String? = null,
        val topicTag: String? = null,
        val referringText: String? = null,
        val referringTextLoc: IntArray? = null,
) {
    fun getTitle(): String? = title
}
