package app.feed

import flipboard.model.FeedItem
import flipboard.service.FlapApi
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Removing an item from a magazine, and hiding an item from the user's feeds.
 */
object ItemActions {
    /** Asks the server to take [item] out of the magazine [section]; [callback] gets the answer. */
    fun remove(section: Section, item: FeedItem, callback: FlapApi.ResultCallback<Map<String, Any>>) {
        val manager = FlipboardManager.instance
        manager.flap.removeItemFromMagazine(manager.user, section.remoteId, item, callback)
    }

    /**
     * Hides [item] for this user and drops it from [section]. Hiding is kept on the device only, so
     * [onHidden] runs as soon as it is done.
     */
    fun hide(section: Section, item: FeedItem, onHidden: Runnable) {
        FlipboardManager.instance.user.hideFeedItem(item)
        section.removeItem(item)
        onHidden.run()
    }
}
