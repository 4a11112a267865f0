package flipboard.service

import flipboard.model.FeedItem

/**
 * Fetches commentary for items keyed by their social id and merges it into those items.
 */
class CommentaryFetcher(private val manager: FlipboardManager) {

    /** An empty map sends no request. */
    fun fetchCommentary(itemsBySocialId: Map<String, FeedItem>) {
        if (itemsBySocialId.isEmpty()) return
        val ids = ArrayList(itemsBySocialId.keys)
        manager.flap.fetchCommentary(manager.user, ids, CommentaryMergeObserver(HashMap(itemsBySocialId), manager, null, ids))
    }
}
