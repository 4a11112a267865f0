package flipboard.service

import flipboard.model.FeedItem

/** Which feed items get pages of their own in a paginated section. */
object CoverUtils {

    /** Sidebar entries are shown beside the pages, never as page content. */
    fun isCoverItem(item: FeedItem): Boolean = !item.isSidebar
}
