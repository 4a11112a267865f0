package app.feed.packages

/**
 * Feed-actions row. Only showDivider is true; the other two flags are false.
 */
class FeedActionsItem : PackageItem(PackageAdapter.Companion.ViewType.FEED_ACTIONS, false, showDivider = true, false)
