package flipboard.flip

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import flipboard.app.flipping.FlipPage

/**
 * Pages through an adapter's pages, one page a screen, sideways or up and down. The adapter's
 * instantiateItem hands each page to [preparePage], which adds it here, and its setPrimaryItem the
 * current page to [setShownPage]. The page shown (the current one, while this view is shown) is told
 * it is active, and the page it takes over from that it is not.
 *
 * Dragging past the first page reports to the pull-to-refresh listener, and past the last page to
 * the over-flip listener: the progress while dragging, as the dragged distance over the page
 * size, and that progress once more on release.
 */
class FlipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    enum class Orientation { HORIZONTAL, VERTICAL }

    enum class State { IDLE, DRAGGING, SETTLING }

    interface OverFlipListener {
        fun onOverFlipProgress(f: Float)
        fun onOverFlipRefresh(f: Float)
    }

    private val stateListeners = ArrayList<(State) -> Unit>()
    private val pageChangeListeners = ArrayList<(Int, Int) -> Unit>()

    private var pullToRefreshView: View? = null
    private var pullToRefreshListener: OverFlipListener? = null
    private var overFlipView: View? = null
    private var overFlipListener: OverFlipListener? = null

    private var lastPage = 0
    private var downPosition = 0f
    private var overFlipProgress = 0f
    private var overFlipAtStart = false

    var orientation: Orientation = Orientation.HORIZONTAL
        set(value) {
            field = value
            if (value == Orientation.VERTICAL) {
                overScrollMode = View.OVER_SCROLL_NEVER
                // Each page is moved back over the horizontal scroll and down by its offset, so
                // the pages follow each other vertically.
                setPageTransformer(false) { page, position ->
                    page.translationX = page.width * -position
                    page.translationY = position * page.height
                }
            } else {
                setPageTransformer(false, null)
            }
        }

    val currentPageIndex: Int
        get() = currentItem

    val currentIndex: Int
        get() = currentItem

    init {
        addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                val previous = lastPage
                lastPage = position
                pageChangeListeners.toList().forEach { it(position, previous) }
            }

            override fun onPageScrollStateChanged(state: Int) {
                val flipState = when (state) {
                    SCROLL_STATE_DRAGGING -> State.DRAGGING
                    SCROLL_STATE_SETTLING -> State.SETTLING
                    else -> State.IDLE
                }
                stateListeners.toList().forEach { it(flipState) }
            }
        })
    }


    private val flipProgressListeners = ArrayList<(Float, Int, Int) -> Unit>()
    private val pageSelectedListeners = ArrayList<(Int, Boolean) -> Unit>()
    private var userDragging = false
    private var blockParentTouchesAfterFirstPage = false

    init {
        addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                flipProgressListeners.toList().forEach { it(positionOffset, position, positionOffsetPixels) }
            }

            override fun onPageSelected(position: Int) {
                pageSelectedListeners.toList().forEach { it(position, userDragging) }
            }

            override fun onPageScrollStateChanged(state: Int) {
                if (state == SCROLL_STATE_DRAGGING) userDragging = true else if (state == SCROLL_STATE_IDLE) userDragging = false
            }
        })
    }

    /** Called while a flip moves: the progress to the next page (0 to 1), the page, and the offset in pixels. */
    fun addFlipProgressListener(listener: (Float, Int, Int) -> Unit) {
        flipProgressListeners.add(listener)
    }

    fun removeFlipProgressListener(listener: (Float, Int, Int) -> Unit) {
        flipProgressListeners.remove(listener)
    }

    /** Called with the page selected and whether the user flipped to it. */
    fun addPageSelectedListener(listener: (Int, Boolean) -> Unit) {
        pageSelectedListeners.add(listener)
    }

    fun removePageSelectedListener(listener: (Int, Boolean) -> Unit) {
        pageSelectedListeners.remove(listener)
    }

    /** When set, touches that start past the first page are kept from the parent views. */
    fun setBlockParentTouchesAfterFirstPage(block: Boolean) {
        blockParentTouchesAfterFirstPage = block
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (blockParentTouchesAfterFirstPage && currentItem > 0 && ev.actionMasked == MotionEvent.ACTION_DOWN) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return super.dispatchTouchEvent(ev)
    }

    fun addListener(listener: (State) -> Unit) {
        stateListeners.add(listener)
    }

    fun removeListener(listener: (State) -> Unit) {
        stateListeners.remove(listener)
    }

    /** Called with the new page index and the one before it. */
    fun addOnPageChangeListener(listener: (Int, Int) -> Unit) {
        pageChangeListeners.add(listener)
    }

    @JvmOverloads
    fun setCurrentPageIndex(index: Int, animate: Boolean = false) {
        setCurrentItem(index, animate)
    }

    /**
     * Adds a page made by the adapter. [withoutTopBar] is false for the first page when it shows
     * the subsections bar above its content; this pager lays out both kinds alike.
     */
    @Suppress("UNUSED_PARAMETER")
    fun preparePage(page: View, withoutTopBar: Boolean) {
        if (page.parent == null) {
            addView(page)
        }
    }

    private var currentPage: View? = null
    private var shownPage: FlipPage? = null

    /** [page] (or the layout holding it) is the current page, shown while this view is. */
    fun setShownPage(page: View) {
        currentPage = page
        updateShownPage()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateShownPage()
    }

    private fun updateShownPage() {
        val page = currentPage?.takeIf { isShown }
        val flipPage = page as? FlipPage
            ?: (page as? ViewGroup)?.let { layout -> (0 until layout.childCount).map(layout::getChildAt).filterIsInstance<FlipPage>().firstOrNull() }
        if (flipPage !== shownPage) {
            shownPage?.onVisibilityChanged(false)
            shownPage = flipPage
            flipPage?.onVisibilityChanged(true)
        }
    }

    /** The page shown while dragging back past the first page; the listener may refresh. */
    fun addPullToRefreshView(view: View, listener: OverFlipListener?) {
        pullToRefreshView = view
        pullToRefreshListener = listener
    }

    /** The page shown while dragging on past the last page. */
    fun addOverFlipView(view: View, listener: OverFlipListener?) {
        overFlipView = view
        overFlipListener = listener
    }

    private fun pagePosition(ev: MotionEvent): Float = if (orientation == Orientation.VERTICAL) ev.y else ev.x

    private fun pageSize(): Int = if (orientation == Orientation.VERTICAL) height else width

    /** For vertical paging the pager is given the event with its axes swapped. */
    private fun swapXY(ev: MotionEvent): MotionEvent {
        if (orientation == Orientation.VERTICAL) {
            val w = width.toFloat()
            val h = height.toFloat()
            ev.setLocation(ev.y / h * w, ev.x / w * h)
        }
        return ev
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            downPosition = pagePosition(ev)
            overFlipProgress = 0f
        }
        val intercepted = super.onInterceptTouchEvent(swapXY(ev))
        swapXY(ev)
        return intercepted
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        trackOverFlip(ev)
        return super.onTouchEvent(swapXY(ev))
    }

    private fun trackOverFlip(ev: MotionEvent) {
        val count = adapter?.count ?: 0
        val size = pageSize()
        if (count == 0 || size <= 0) return
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downPosition = pagePosition(ev)
                overFlipProgress = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                val distance = pagePosition(ev) - downPosition
                if (currentItem == 0 && distance > 0 && pullToRefreshView != null) {
                    overFlipAtStart = true
                    overFlipProgress = distance / size
                    pullToRefreshListener?.onOverFlipProgress(overFlipProgress)
                } else if (currentItem == count - 1 && distance < 0 && overFlipView != null) {
                    overFlipAtStart = false
                    overFlipProgress = -distance / size
                    overFlipListener?.onOverFlipProgress(overFlipProgress)
                } else {
                    overFlipProgress = 0f
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (overFlipProgress > 0f) {
                    val listener = if (overFlipAtStart) pullToRefreshListener else overFlipListener
                    val progress = overFlipProgress
                    overFlipProgress = 0f
                    listener?.onOverFlipRefresh(if (ev.actionMasked == MotionEvent.ACTION_UP) progress else 0f)
                }
            }
        }
    }
}
