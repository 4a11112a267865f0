package app.feed

import flipboard.model.FeedItem

/** [FeedItem.canSaveImage], for callers that name it through the object. */
object ImageSaveChecker {
    @JvmStatic
    fun canSaveImage(item: FeedItem): Boolean = item.canSaveImage()
}
