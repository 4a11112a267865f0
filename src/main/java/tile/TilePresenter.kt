package tile

/** How a grid of section tiles is filtered and ordered, and the screen state that keeps it. */
object TilePresenter {

    enum class FilterMode {
        ALL
    }

    enum class SortOrder {
        USER_DEFINED
    }

    /** Keeps the filter and order chosen for the tiles, the paused flag and the title shown above them. */
    interface State {
        fun isPaused(): Boolean
        fun setPaused(paused: Boolean)
        fun getTitle2(): CharSequence
        fun setTitle(title: CharSequence)
        fun getFilterMode(): FilterMode
        fun setFilterMode(filterMode: FilterMode)
        fun getSortOrder(): SortOrder
        fun setSortOrder(sortOrder: SortOrder)
    }
}
