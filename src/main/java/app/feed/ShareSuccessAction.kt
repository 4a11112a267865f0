/*
 * Runs after a successful share: shows a success toast with the given title and marks the item as
 * shared.
 */
package app.feed

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem

internal class ShareSuccessAction(private val activity: FlipboardActivity, private val title: String, private val item: FeedItem) : () -> Unit {
    override fun invoke() {
        activity.toaster.showSuccess(title)
        item.setShared()
    }
}
