package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * [AttributionTablet] observer when the commentary for a [FeedItem] changes.
 */
class AttributionTabletCommentaryObserver(private val tablet: AttributionTablet) :
        FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        // updateSubtitle touches views, so it is handed to the main thread through postToMain.
        FlipboardManager.instance.postOnMain { AttributionTablet.updateSubtitle(tablet) }
    }
}
