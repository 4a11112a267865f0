package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * [ItemActionBar] observer when the commentary for a [FeedItem] changes.
 */
class ActionBarCommentaryObserver(private val actionBar: ItemActionBar) :
        FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        // updateButtons touches views, so it is run through runOnUiThread.
        FlipboardManager.instance.runOnUiThread { actionBar.updateButtons() }
    }
}
