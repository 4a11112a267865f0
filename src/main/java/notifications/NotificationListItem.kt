package notifications

import flipboard.model.FeedItem

/**
 * One row of the notifications list. [type] is the adapter's view type: 0 a notification, 1 a
 * header with [text], 2 the loading row and 4 the network error row.
 */
class NotificationListItem(val type: Int, val text: String? = null, feedItem: FeedItem? = null) {
    private val notification = feedItem

    /** The notification shown by a notification row; the other rows have none. */
    val feedItem: FeedItem
        get() = notification ?: throw IllegalStateException("A row of type $type has no notification")
}
