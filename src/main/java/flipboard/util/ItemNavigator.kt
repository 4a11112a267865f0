package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/** Opens items that come from no feed. */
object ItemNavigator {
    /**
     * Opens [item] as a tap in a feed does; the item is shown in an ephemeral section of its own.
     */
    @JvmStatic
    fun openItem(activity: FlipboardActivity, item: FeedItem, navFrom: String) {
        util.openItem(activity, null, Section(item, item), item, navFrom, null)
    }
}
