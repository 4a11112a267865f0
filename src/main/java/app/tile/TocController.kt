package app.tile

import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.toc.MagazineGridController
import app.toc.MagazineListItem
import app.toc.TocSectionGrid
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActivityUtil

/**
 * The table of contents: a grid of the user's section tiles (those [includeTile] accepts), under an
 * optional title and close button, and, when [showMoreMagazines] is set, the user's magazines below.
 * A tap on a tile opens its section.
 */
class TocController(
    private val host: FlipboardActivity,
    private val model: Model,
    fragHost: Boolean,
    private val onClose: () -> Unit,
    onXClose: Drawable?,
    private val interruptTouchEvents: Boolean,
    fixedTiles: Boolean,
    private val showMoreMagazines: Boolean,
    private val includeTile: (Section) -> Boolean,
) {
    /** The screen state the table of contents keeps; a view model holds it across rotations. */
    interface Model {
        var isCustomizing: Boolean
        var filter: Filter
        var sortOrder: SortOrder
        var title: CharSequence
    }

    /** Which of the included tiles are shown. */
    enum class Filter {
        ALL
    }

    /** The order of the tiles. */
    enum class SortOrder {
        USER_DEFINED
    }

    /** The sections shown, in grid order; a tapped row is looked up here. */
    private var sections: List<Section> = emptyList()

    /** The navFrom of the last [load], reported when a tile is opened. */
    private var source: String = "unknown"

    private val sectionGrid = TocSectionGrid(host) { tocSection ->
        sections.firstOrNull { it.tocSection === tocSection }?.let {
            ActivityUtil.openSection(host, it, source)
        }
    }

    private val titleView = TextView(host)

    private val magazineList: RecyclerView? = if (showMoreMagazines) RecyclerView(host) else null

    private val magazineGrid: MagazineGridController? = magazineList?.let {
        MagazineGridController(it, false, false, null).apply {
            setActionListener(object : MagazineGridController.ActionListener {
                override fun onAction(watchMagazineListItem: MagazineListItem) {
                    ActivityUtil.openMagazine(host, (watchMagazineListItem as MagazineListItem.MagazineItem).magazine, source)
                }
            })
        }
    }

    private val content = LinearLayout(host).apply {
        orientation = LinearLayout.VERTICAL
        if (onXClose != null) {
            addView(ImageButton(host).apply {
                setImageDrawable(onXClose)
                setOnClickListener { onClose() }
            })
        }
        addView(titleView)
        addView(sectionGrid.recyclerView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        magazineList?.let { addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)) }
    }

    /** The controller's view; with [interruptTouchEvents] it takes every touch away from the tiles. */
    val view: View = object : FrameLayout(host) {
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            return interruptTouchEvents || super.onInterceptTouchEvent(ev)
        }
    }.apply {
        addView(content)
    }

    /**
     * Fills the grid with the user's current sections and magazines, and scrolls to [item] when it is
     * one of the tiles, else to the top. [source] is the navFrom reported for tiles opened from here.
     */
    fun load(item: Section?, source: String) {
        this.source = source
        val user = FlipboardManager.instance.currentUser
        val included = user.sections.filter(includeTile)
        val filtered = when (model.filter) {
            Filter.ALL -> included
        }
        sections = when (model.sortOrder) {
            SortOrder.USER_DEFINED -> filtered
        }
        sectionGrid.setSections(sections.map { it.tocSection })

        titleView.text = model.title
        titleView.visibility = if (model.title.isEmpty()) View.GONE else View.VISIBLE

        magazineGrid?.setMagazines(user.magazines)

        val index = if (item == null) -1 else sections.indexOf(item)
        if (index >= 0) {
            sectionGrid.recyclerView.scrollToPosition(index)
        } else {
            sectionGrid.scrollToTop()
        }
    }
}
