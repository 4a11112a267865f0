package app.toc

import flipboard.model.Magazine
import flipboard.model.TocSection

/**
 * One row of the magazine grid: a magazine, a board (smart magazine) or a group header.
 */
sealed class MagazineListItem {
    data class MagazineItem(val magazine: Magazine) : MagazineListItem()
    data class BoardItem(val tocSection: TocSection) : MagazineListItem()
    data class HeaderItem(val title: String) : MagazineListItem()

    /** The grid's view type: 0 for a header, 1 for a magazine or board cell. */
    fun getViewType(): Int = if (this is HeaderItem) 0 else 1
}
