package app.feed.packages

/**
 * Feed-actions row. Only the small (divider) flag is true; the other two flags are false.
 */
class FeedActionsItem : PackageItem(PackageAdapter.Companion.ViewType.FEED_ACTIONS, false, small = true, false)
