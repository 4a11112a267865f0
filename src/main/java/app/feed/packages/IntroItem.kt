package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.StatusItem
import flipboard.model.ValidSectionLink

/**
 * A status styled "intro": its text with the author's name and description under it. The values
 * are read from the status once, at construction.
 */
class IntroItem(statusItem: StatusItem<FeedItem>) : PackageItem(PackageAdapter.Companion.ViewType.ITEM_INTRO, false, true, false) {
    val introText: String? = statusItem.text
    val authorName: String? = statusItem.authorDisplayName
    val authorDescription: String? = statusItem.authorSectionLink?.description
    /** The author's section, opened by a click on the author name. */
    val sectionLink: ValidSectionLink? = statusItem.authorSectionLink
}
