/*
 * Shows an optional header line, a horizontally paged strip of item views and an arrow hint.
 * setItems copies the items and clears the cached page views. PagesAdapter then asks the set
 * ViewAdapter for each page as the ViewPager needs it, and keeps the view in pageViews under its
 * position. For this reason setViewAdapter must be called before any items are shown. Pages the
 * ViewAdapter marks sticky stay cached after they scroll away and are reused as they are.
 * Measurement and layout put the pager under the header and shrink the pages by the header's
 * height.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import flipboard.model.FeedItem
import flipboard.service.Section
import res.R

/**
 * A horizontally paged carousel under a header. The pages are made by a [ViewAdapter] from the
 * items given to [setItems]; pages that are [CarouselPage]s are told their size and how far they
 * are scrolled from the centre.
 */
class CarouselView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** A page that lays itself out for a given size and reacts to being scrolled. */
    interface CarouselPage {
        /**
         * Called with the carousel's width and the height left under the header, on each measure
         * pass and whenever the page is instantiated.
         */
        fun setSize(width: Int, height: Int)

        /** 0 when the page is centred, -1 or 1 when a whole page away. */
        fun setScrollOffset(rawOffset: Float)
    }

    /** Makes the page views for items of type [T]. */
    interface ViewAdapter<T> {
        /**
         * This carousel always passes null as reuseView.
         */
        fun createItemView(item: T, index: Int, reuseView: View?, parent: ViewGroup): View

        fun setClickListener(index: Int, onClickListener: OnClickListener)

        /**
         * A sticky page keeps its view in the cache when the pager destroys it, so it comes back
         * without being created again.
         */
        fun isSticky(index: Int): Boolean

        fun getViewType(item: T, index: Int): Int

        fun getView(): View
    }

    private val headerView = TextView(context)
    private val arrowHintView = TextView(context)
    private val pager = ViewPager(context)
    private var items: List<Any?> = emptyList()
    private var viewAdapter: ViewAdapter<Any?>? = null
    /**
     * Page views keyed by item position. setItems always clears this map; refresh clears it only
     * when asked.
     */
    private val pageViews = HashMap<Int, View>()

    init {
        headerView.visibility = View.GONE
        addView(headerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        arrowHintView.text = "\u203A"
        arrowHintView.visibility = View.GONE
        addView(arrowHintView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        pager.adapter = PagesAdapter()
        // The pager's offset for each page is passed on unchanged; pages that are not
        // CarouselPages ignore it.
        pager.setPageTransformer(false) { page, position ->
            (page as? CarouselPage)?.setScrollOffset(position)
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // The hint only invites the first swipe.
                if (position > 0) arrowHintView.visibility = View.GONE
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> setViewAdapter(adapter: ViewAdapter<T>) {
        // The cast is unchecked, so the items passed to setItems must be of the adapter's item
        // type.
        viewAdapter = adapter as ViewAdapter<Any?>
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        // This adds a listener rather than replacing one, so each call keeps the earlier
        // listeners.
        pager.addOnPageChangeListener(listener)
    }

    fun setItems(items: List<*>) {
        this.items = ArrayList(items)
        pageViews.clear()
        // Because getItemPosition always returns POSITION_NONE, this makes the pager drop every
        // page and instantiate it again.
        pager.adapter?.notifyDataSetChanged()
    }

    /** Rebuilds the pages; with [recreateViews] the adapter makes every page view again. */
    fun refresh(recreateViews: Boolean) {
        if (recreateViews) pageViews.clear()
        // A fresh adapter makes the pager tear down and re-instantiate all its pages. Cache
        // entries that were kept are put back unchanged.
        pager.adapter = PagesAdapter()
    }

    fun showArrowHint() {
        // With one item or none there is nothing to swipe to, so the hint stays hidden.
        arrowHintView.visibility = if (items.size > 1) View.VISIBLE else View.GONE
    }

    /** Shows the carousel's title (the item's, else the section's) in the header. */
    fun bindHeader(section: Section?, item: FeedItem?) {
        val title = item?.title ?: section?.title
        headerView.text = title
        headerView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The header's height decides where the pager starts, so a visibility change needs a new
        // layout.
        requestLayout()
    }

    /** Marks the carousel as sponsored in its header. */
    fun applyAdStyle() {
        headerView.text = context.getString(R.string.sponsored_label)
        headerView.visibility = View.VISIBLE
        requestLayout()
    }

    /**
     * This reads the header's measured height, so it is only meaningful after super.onMeasure has
     * measured the header.
     */
    fun getHeaderHeight(): Int = if (headerView.visibility == View.GONE) 0 else headerView.measuredHeight

    val viewCount: Int
        get() = items.size

    fun getViewAt(index: Int): View? = pageViews[index]

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val headerHeight = getHeaderHeight()
        // FrameLayout has already placed the match-parent pager at the top; this moves it down
        // below the header.
        pager.layout(0, headerHeight, right - left, bottom - top)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val headerHeight = getHeaderHeight()
        // For example, a view 600 tall under a 48-tall header gives 552-tall pages. The value is
        // clamped to 0 when the header is taller than the view.
        val pageHeight = maxOf(measuredHeight - headerHeight, 0)
        pageViews.values.forEach { (it as? CarouselPage)?.setSize(measuredWidth, pageHeight) }
        pager.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY))
    }

    private inner class PagesAdapter : PagerAdapter() {
        override fun getCount(): Int = items.size

        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun getItemPosition(obj: Any): Int = POSITION_NONE

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Pages can only be made once a view adapter is set.
            val adapter = viewAdapter ?: throw IllegalStateException("No view adapter set")
            // A cached view (a sticky page, or one kept by refresh(false)) is reused instead of
            // asking the adapter for a new one.
            val view = pageViews[position] ?: adapter.createItemView(items[position], position, null, container)
            pageViews[position] = view
            (view as? CarouselPage)?.setSize(container.width, container.height)
            // The adapter is given a listener that performs a click on this page's view.
            adapter.setClickListener(position, OnClickListener { view.performClick() })
            (view.parent as? ViewGroup)?.removeView(view)
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val view = obj as View
            container.removeView(view)
            val adapter = viewAdapter
            // Without an adapter nothing counts as sticky, so the view is dropped from the cache.
            if (adapter == null || !adapter.isSticky(position)) pageViews.remove(position)
        }
    }
}
