package flipboard.model

/**
 * Commentary (comments, likes, shares) of items, one [Item] per item asked for.
 */
class CommentaryResult {
    @JvmField var items: List<Item> = emptyList()

    /** The profile metrics of the first item (a profile asks about one item). */
    val profileMetrics: List<Metric>?
        get() = items.firstOrNull()?.profileMetrics

    /** The commentary of one item. */
    class Item {
        @JvmField var id: String? = null
        @JvmField var commentary: MutableList<Commentary> = mutableListOf()
        @JvmField var commentCount: Int = 0
        @JvmField var profileMetrics: List<Metric>? = null
        @JvmField var item: FeedItem? = null

        /** When this commentary was fetched, in milliseconds; 0 when not yet. */
        @Transient
        private var dateFetched: Long = 0

        fun getDateFetched(): Long = dateFetched

        fun setDateFetched(time: Long) {
            dateFetched = time
        }

        fun getProfileMetrics(): List<Metric>? = profileMetrics

        /** Removes a comment; the count follows when it was there. */
        fun removeComment(comment: Commentary) {
            if (commentary.remove(comment) && commentCount > 0) commentCount--
        }

        /** How many commentaries are of the given type. */
        fun getCountForType(type: String): Int = commentary.count { it.type == type }
    }
}
