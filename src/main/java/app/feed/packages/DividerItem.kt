package app.feed.packages

/**
 * Band that separates two consecutive full-page rows. It is not small, not grouped and not full
 * page itself, and shows no content.
 */
class DividerItem : PackageItem(PackageAdapter.Companion.ViewType.DIVIDER, false, false, false)
