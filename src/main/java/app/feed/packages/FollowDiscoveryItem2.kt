/*
 * Wraps a FollowDiscoveryItem as a follow-discovery package row and exposes its items.
 */
package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.FollowDiscoveryItem

class FollowDiscoveryItem2(
        item: FollowDiscoveryItem<FeedItem>
) : ContentPackageItem<FollowDiscoveryItem<FeedItem>>(PackageAdapter.Companion.ViewType.FOLLOW_DISCOVERY, item, false, false) {
    val items = item.items
}
