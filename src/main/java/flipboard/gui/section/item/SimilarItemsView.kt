/*
 * Stacks a child item view over a horizontal RecyclerView of similar items, with the child filling
 * whatever height the list leaves. setChildView supplies the child, and bind installs a
 * StoryRoundupAdapter over the item's similar items. onLayout records where the list strip begins,
 * and onInterceptTouchEvent lets touches in that strip reach the list instead of this layout.
 * setActive hides the activity navigation while active and shows it again when inactive.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.ItemLayout
import flipboard.gui.bindView
import flipboard.gui.section.SectionViewTracker
import flipboard.gui.section.StoryRoundupAdapter
import flipboard.model.FeedItem
import flipboard.service.Section
import res.DimenRes
import res.IdRes
import res.LayoutRes
import state.ActiveStateSink
import app.feed.ActivityUtils

/**
 * View that shows a child item view above a horizontal list of similar items.
 */
class SimilarItemsView(context: Context) : ItemLayout(context), ItemView, ActiveStateSink {
    private val recyclerView: RecyclerView by bindView(IdRes.recycler_view)

    var adapter: StoryRoundupAdapter? = null

    lateinit var feedItem: FeedItem

    lateinit var section: Section

    /**
     * Null until setChildView, so click listeners set earlier are not forwarded.
     */
    private var childView: ItemView? = null

    var sectionViewUsageTracker: SectionViewTracker? = null

    /**
     * Boundary of the list strip, set in onLayout. Down and move events at or beyond both values
     * are left to the list.
     */
    private var touchMinY: Int = 0
    private var touchMinX: Int = 0

    init {
        LayoutInflater.from(context).inflate(LayoutRes.similar_items_view, this)
    }

    override fun setActive(active: Boolean): Boolean {
        if (active) {
            // The return value is always the argument.
            ActivityUtils.getFlipboardActivity(this).hideNavigation(false, false)
        } else {
            ActivityUtils.getFlipboardActivity(this).showNavigation()
        }
        return active
    }

    override fun isSticky(y: Int): Boolean {
        return false
    }


    override fun setClickListener(id: Int, clickListener: View.OnClickListener) {
        childView?.setClickListener(id, clickListener)
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): SimilarItemsView {
        return this
    }

    fun isFullBleed(): Boolean {
        return false
    }

    override fun bind(fromSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        feedItem = item

        val context = context
        // A missing similarItems list binds an empty adapter.
        adapter = StoryRoundupAdapter(context, section, item.similarItems
                ?: emptyList())

        with(recyclerView) {
            layoutManager = LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false)
            val spacing = resources.getDimensionPixelSize(DimenRes.item_spacing)
            // The decoration is added only once, so rebinding does not stack spacing.
            if (itemDecorationCount == 0) {
                addItemDecoration(SpacingItemDecoration(spacing))
            }
            adapter = this@SimilarItemsView.adapter
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Down and move events in the strip return false. Other actions, and points above the
        // strip, go to super.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN &&
                ev.x >= touchMinX &&
                ev.y >= touchMinY) {
            return false // Don't intercept actions to recyclerviews
        } else if (ev.actionMasked == MotionEvent.ACTION_MOVE &&
                ev.x >= touchMinX &&
                ev.y >= touchMinY) {
            return false // Don't intercept actions to recyclerviews
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val pL = paddingLeft
        val pR = r - l - paddingRight

        // The child sits at the top, and its returned bottom becomes the list's top.
        val top = helper.layoutView(childView?.view, paddingTop, pL, pR, Gravity.CENTER)
        helper.layoutView(recyclerView, top, pL, pR, Gravity.CENTER)

        // The strip is the bottom recyclerView-height of this view. For example, height 800 with a
        // 200 px list gives touchMinY = 600.
        touchMinY = b - t - recyclerView.measuredHeight
        touchMinX = 0
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Takes the full spec size in both dimensions, whatever the mode.
        setMeasuredDimension(width, height)

        measureView(recyclerView, widthMeasureSpec, heightMeasureSpec)
        // The child gets exactly the height the list leaves over, for example 800 - 200 = 600, at
        // full width.
        val childH = height - helper.heightOf(recyclerView)
        val childW = width

        measureView(childView?.view,
                MeasureSpec.makeMeasureSpec(childW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childH, MeasureSpec.EXACTLY))
    }

    fun setChildView(childViewHolder: ItemView) {
        childView = childViewHolder
        addView(childView?.view)
    }

    /**
     * A spacing item decoration for a horizontal recyclerview.
     */
    class SpacingItemDecoration
    /**
     * Constructor that sets the width of the item decoration
     *
     * @param spacing The amount of spacing, this assumes that the RecyclerView is horizontal
     */
    (private val spacing: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Both sides get the spacing, so adjacent items sit two spacings apart and each end
            // has one.
            outRect.left = spacing
            outRect.right = spacing
        }
    }
}
