package app.tile

import android.os.Bundle
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.gui.PageContent
import tile.TilePresenter

/**
 * The table-of-contents page of the bottom navigation: a [TocController] with every tile of the
 * user, whose filter, order and title are kept in [state].
 */
class TocPresenter(
    host: FlipboardActivity,
    private val state: TilePresenter.State,
    fragHost: Boolean,
) : PageContent {
    private val controller = TocController(
        host = host,
        model = object : TocController.Model {
            override var isCustomizing: Boolean = false
            override var filter: TocController.Filter
                get() = TocController.Filter.valueOf(state.getFilterMode().name)
                set(value) = state.setFilterMode(TilePresenter.FilterMode.valueOf(value.name))
            override var sortOrder: TocController.SortOrder
                get() = TocController.SortOrder.valueOf(state.getSortOrder().name)
                set(value) = state.setSortOrder(TilePresenter.SortOrder.valueOf(value.name))
            override var title: CharSequence
                get() = state.getTitle2()
                set(value) = state.setTitle(value)
        },
        fragHost = fragHost,
        onClose = {},
        onXClose = null,
        interruptTouchEvents = false,
        fixedTiles = false,
        showMoreMagazines = true,
        includeTile = { true },
    )

    private var navFrom = "bottom_nav"

    override fun getView(): View = controller.view

    override fun onPageEnter(savedState: Bundle?, navFrom: String?) {
        this.navFrom = navFrom ?: "bottom_nav"
        state.setPaused(false)
        controller.load(null, this.navFrom)
    }

    override fun onPageExit() {
        state.setPaused(true)
    }

    /** Shows the tiles from the top again, as when the page was entered. */
    fun reset() {
        controller.load(null, navFrom)
    }
}
