package app.feed.packages

/**
 * Every package row carries its adapter view type plus group, size and full-page flags. Small
 * rows are the ones set off by divider bands.
 */
sealed class PackageItem(
    private val viewType: PackageAdapter.Companion.ViewType,
    private val inGroup: Boolean,
    private val small: Boolean,
    private val fullPage: Boolean
) {
    fun getViewType(): PackageAdapter.Companion.ViewType = viewType

    fun isSmall(): Boolean = small

    fun showsBottomDivider(): Boolean = small

    fun isFullPage(): Boolean = fullPage
}
