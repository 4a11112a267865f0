package flipboard.service

import android.util.LruCache
import flipboard.model.CommentaryResult
import reporting.logException

/**
 * Commentary (likes, comments, shares) fetched for lists of item ids, kept for reuse while the
 * process runs so repeated binds of the same items don't refetch it.
 */
class CommentaryCache {

    private val results = LruCache<String, CommentaryResult>(MAX_ENTRIES)

    /**
     * Calls [onFetchSuccess] with the commentary for [ids]: the kept result when there is one, else
     * a fresh fetch that is then kept. A failed fetch calls nothing.
     */
    fun fetch(ids: List<String>, onFetchSuccess: (CommentaryResult) -> Unit) {
        if (ids.isEmpty()) return
        val key = ids.sorted().joinToString(",")
        results.get(key)?.let {
            onFetchSuccess(it)
            return
        }
        val manager = FlipboardManager.instance
        manager.flap.fetchCommentary(manager.user, ids, object : FlapApi.CommentaryCallback {
            override fun onSuccess(result: CommentaryResult?) {
                if (result == null) return
                results.put(key, result)
                manager.postOnMain { onFetchSuccess(result) }
            }

            override fun onError(errorMessage: String?) {
                logException(IllegalStateException("commentary fetch failed: $errorMessage"))
            }
        })
    }

    private companion object {
        const val MAX_ENTRIES = 64
    }
}
