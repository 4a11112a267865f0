package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** A page's list: a [RecyclerView] inside a pull-to-refresh [SwipeRefreshLayout]. */
class ActivePageRecyclerViewWrapper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** A list header that stays bound while its page is the active one. */
    interface HeaderViewHolder

    /** A list row that belongs to the page the wrapper shows. */
    interface ActivePageListener

    val swipeRefreshLayout: SwipeRefreshLayout = SwipeRefreshLayout(context)
    val recyclerView: RecyclerView = RecyclerView(context)

    init {
        swipeRefreshLayout.addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(swipeRefreshLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Gives the list a vertical layout manager when none was set, ready for its first items. */
    fun initialize() {
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(context)
        }
    }
}
