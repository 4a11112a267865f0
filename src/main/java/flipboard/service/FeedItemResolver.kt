package flipboard.service

import flipboard.model.FeedItem

/** Decides which feed items the reader screens (detail, video, widgets) can show. */
object FeedItemResolver {

    /** Sidebars, section covers, groups and rate-me prompts have no reader view of their own. */
    @JvmStatic
    fun isDisplayable(item: FeedItem): Boolean =
        !item.isSidebar && !item.isSectionCover && !item.isGroup && !item.isRateMe

    /** The item a reader screen shows for a feed entry, or null when it can't show it. */
    @JvmStatic
    fun resolve(item: FeedItem?): FeedItem? = item?.takeIf { isDisplayable(it) }

    /**
     * The topics an ad query around [item] is targeted at: the item's related topic tags, or null
     * when it has none.
     */
    @JvmStatic
    fun getAdContext(item: FeedItem?): List<String>? = item?.relatedTopicTags?.takeIf { it.isNotEmpty() }
}
