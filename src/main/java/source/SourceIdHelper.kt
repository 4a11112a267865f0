package source

import flipboard.model.FeedItem
import flipboard.model.ValidItem

/** The id by which an item's source page is known when it is opened outside the app's reader. */
object SourceIdHelper {
    @JvmStatic
    fun getSourceId(item: ValidItem<FeedItem>): String? = item.id
}
