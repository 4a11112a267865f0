package flipboard.service

import flipboard.model.FeedItem

/**
 * The state of one section's update while its items stream in: the item list being built, whether
 * incoming items are still new to the section ([discardFromIndex]), and whether the end was handled.
 */
class SectionUpdateResults(
    val items: MutableList<FeedItem>,
    var discardFromIndex: Boolean
) {
    var isDone: Boolean = false
}
