package tracking

import flipboard.model.FeedItem

/** The items the reader entered lately (the last 100), by id, most recent last. */
object ItemTracker {
    private const val MAX_ITEMS = 100
    private val enteredIds = LinkedHashSet<String>()

    @JvmStatic
    @Synchronized
    fun onItemEntered(item: FeedItem) {
        val id = item.id ?: return
        enteredIds.remove(id)
        enteredIds.add(id)
        if (enteredIds.size > MAX_ITEMS) {
            enteredIds.remove(enteredIds.first())
        }
    }
}
