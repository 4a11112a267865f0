/*
 * Exposes a read-only list of validated feed items to whatever consumes this interface.
 */
package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.ValidItem

interface ItemListProvider {
    val items: List<ValidItem<FeedItem>>
}
