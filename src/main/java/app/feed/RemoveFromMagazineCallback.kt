/*
 * Handles the reply to a remove-from-magazine request. An error is logged and then shown in a
 * MessageBar through runOnUi. A success is logged and marks the section modified. It then posts a
 * RemoveEvent through runOnUi and clears the user's force-refresh flag.
 */
package app.feed

import android.util.Log
import flipboard.activities.FlipboardActivity
import flipboard.gui.MessageBar
import flipboard.model.FeedItem
import flipboard.service.FlapApi
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.util.Logger
import uh.StringRes

class RemoveFromMagazineCallback internal constructor(private val section: Section,
                                          private val item: FeedItem,
                                          private val activity: FlipboardActivity) : FlapApi.ResultCallback<Map<String, Any?>> {
    override fun onError(message: String) {
        val log = Feed.log
        if (log.isEnabled) {
            Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "failure removing item from magazine: $message")
        }
        // Building and showing a MessageBar touches views, so it is posted through runOnUi instead
        // of running directly in the callback.
        SocialHelper.manager.runOnUi { showRemoveError(activity) }
    }

    override fun onSuccess(result: Map<String, Any?>) {
        val log = Feed.log
        if (log.isEnabled) {
            Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "item succesfully removed from magazine: $result")
        }
        section.markModified()
        FlipboardManager.instance.runOnUi { showRemoveSuccess(item) }
        // Runs without waiting for the posted UI work, so it can happen before the RemoveEvent is
        // posted.
        FlipboardManager.instance.currentUser.setForceRefresh(false)
    }

    private fun showRemoveError(activity: FlipboardActivity) {
        MessageBar(activity).showError(activity.resources.getString(StringRes.remove_from_magazine_error))
    }

    private fun showRemoveSuccess(item: FeedItem) {
        FlipboardManager.instance.currentUser.itemEventStream.post(User.RemoveEvent(item, StringRes.removed_from_magazine))
    }
}
