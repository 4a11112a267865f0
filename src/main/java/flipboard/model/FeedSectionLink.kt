package flipboard.model

/**
 * A link from an item to a section (author, magazine, topic, text link...) as the server sends it.
 * Field names are the JSON keys.
 */
open class FeedSectionLink @JvmOverloads constructor(
        @JvmField var remoteid: String = "",
        @JvmField var type: String? = null,
        @JvmField var title: String? = null,
) {
    @JvmField var feedType: String? = null
    @JvmField var service: String? = null
    @JvmField var description: String? = null
    @JvmField var image: Image? = null
    @JvmField var tileImage: Image? = null
    @JvmField var authorDisplayName: String? = null
    @JvmField var authorUsername: String? = null
    @JvmField var authorImage: Image? = null
    @JvmField var userID: String? = null
    @JvmField var username: String? = null
    @JvmField var verifiedType: String? = null
    @JvmField var topicTag: String? = null
    @JvmField var referringText: String? = null
    @JvmField var referringTextLoc: IntArray? = null
    @JvmField var shortSummary: String? = null
    @JvmField var _private: Boolean = false
    @JvmField var sourceURL: String? = null

    val isMagazine: Boolean
        get() = type == "magazine" || feedType == "magazine"

    /** The valid form of this link; null when it has no remote id. */
    fun toValidSectionLink(): ValidSectionLink? {
        val id: String? = remoteid
        if (id.isNullOrEmpty()) return null
        return ValidSectionLink(remoteid, type, feedType, title, description, image?.toValidImage(), service, _private,
                authorDisplayName, authorUsername, authorImage?.toValidImage(), verifiedType, topicTag, referringText,
                referringTextLoc)
    }
}
