package app.feed.packages

/**
 * Every package row carries its adapter view type plus group, size and full-page flags.
 */
sealed class PackageItem(val viewType: PackageAdapter.Companion.ViewType, val inGroup: Boolean, val small: Boolean, val fullPage: Boolean)
