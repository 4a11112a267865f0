/*
 * Shows one wrapped page at a time and turns pages with horizontal drags. A drag is first caught
 * in onInterceptTouchEvent or onTouchEvent, and startDrag then raises runningFlips and posts
 * FLIP_STARTED. Each move goes to showDrag, which slides the current page and the neighbour it
 * reveals. On release, endDrag chooses between an inner-page turn, a snap-back (with flip to
 * refresh when going back from the first page) or a move to the neighbour, and animates it. The
 * one animation that carries finishFlip updates currentIndex and visibility, lowers runningFlips
 * and posts FLIP_FINISHED, plus FLIPS_IDLE once no flip is left running.
 */
package flipboard.app.flipping

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import flipboard.activities.FeedActivity
import kotlin.math.abs

/**
 * Shows [FlipPage]s one at a time and turns them with a horizontal drag or fling: a drag to the
 * left turns forward, to the right back. A page with inner pages is turned through those first.
 * Flips are reported on [FlipMonitor].
 */
open class FlipView(context: Context, val flipSettings: FlipHelper.FlipSettings) : ViewGroup(context) {

    /**
     * Pages in display order, each in its own container; currentIndex points into this list.
     */
    private val pages = ArrayList<FlippingContainer>()
    private var currentIndex = 0

    /** Drag distance below which a released flip goes back, in pixels. */
    @JvmField
    protected val defaultCancelDistance: Int = (64 * resources.displayMetrics.density).toInt()

    private var shouldHaveFlipToRefresh = true
    /**
     * Flips begun by startDrag and not yet closed by finishFlip; a new drag starts only while this
     * is zero.
     */
    private var runningFlips = 0

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    private var velocityTracker: VelocityTracker? = null
    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    /**
     * Offset of the latest move from the down point; a negative value means a forward drag.
     */
    private var dragDistance = 0f

    /** Distance a drag must travel to count as a flip instead of being cancelled. */
    protected open fun getCancelDistance(): Int = defaultCancelDistance

    /** Whether dragging back from the first page refreshes. */
    protected open fun canFlipToRefresh(): Boolean = shouldHaveFlipToRefresh

    /** Called when the user flips back past the first page and [canFlipToRefresh]. */
    protected open fun onFlipToRefresh() {}

    /** How many pages around the current one are kept laid out and ready to show. */
    protected open fun getDesiredNumberOfTextures(): Int = 3

    fun setShouldHaveFlipToRefresh(shouldHaveFlipToRefresh: Boolean) {
        this.shouldHaveFlipToRefresh = shouldHaveFlipToRefresh
    }

    fun getRunningFlips(): Int = runningFlips

    fun getCurrentViewIndex(): Int = currentIndex

    fun getNumberOfPages(): Int = pages.size

    fun getCurrentView(): FlippingContainer = pages[currentIndex]

    fun getPageView(index: Int): View = pages[index].getChild()

    /** Adds the page shown first. */
    fun addInitialPage(page: FlipPage, position: Int?) {
        addPage(page, position)
        page.onVisibilityChanged(true)
    }

    /** Adds a page at the position, or after the last page when the position is null. */
    fun addPage(page: FlipPage, position: Int?) {
        // A null position appends and other positions are clamped, so position 9 with 3 pages
        // inserts at 3.
        val index = position?.coerceIn(0, pages.size) ?: pages.size
        val container = FlippingContainer(context, page)
        pages.add(index, container)
        addView(container)
        // An insert at or before the current index pushes the shown page right, so the index
        // follows it: with currentIndex 2, an insert at 1 makes it 3. The first page ever added
        // stays at 0.
        if (index <= currentIndex && pages.size > 1) {
            currentIndex++
        }
        updatePageVisibility()
    }

    private fun updatePageVisibility() {
        // Pages within keep of the current one stay INVISIBLE, so they are measured and laid out
        // but not drawn; farther pages become GONE. With the default of 3 textures, keep is 1, so
        // only the two neighbours are ready.
        val keep = getDesiredNumberOfTextures() / 2
        pages.forEachIndexed { i, container ->
            container.translationX = 0f
            container.visibility = when {
                i == currentIndex -> View.VISIBLE
                abs(i - currentIndex) <= keep -> View.INVISIBLE
                else -> View.GONE
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        val childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        val childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        for (container in pages) {
            // GONE pages are skipped here and in onLayout, so only the current page and its
            // neighbours cost layout work.
            if (container.visibility != View.GONE) {
                container.measure(childWidth, childHeight)
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (container in pages) {
            if (container.visibility != View.GONE) {
                container.layout(0, 0, r - l, b - t)
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                // Takes over only a move that is past touch slop and more horizontal than
                // vertical, with no flip running. After that, the rest of the gesture goes to
                // onTouchEvent.
                if (runningFlips == 0 && flipGesturesEnabled() && abs(dx) > touchSlop && abs(dx) > abs(ev.y - downY)) {
                    startDrag()
                }
            }
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (pages.isEmpty()) return false
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        tracker.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Covers gestures that no child consumed, where interception no longer runs; this
                // check does not compare the move against the vertical motion.
                if (!dragging && runningFlips == 0 && flipGesturesEnabled() && abs(event.x - downX) > touchSlop) {
                    startDrag()
                }
                if (dragging) {
                    dragDistance = event.x - downX
                    showDrag(dragDistance)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    // The velocity is in pixels per second.
                    tracker.computeCurrentVelocity(1000)
                    val velocity = tracker.xVelocity
                    val forward = dragDistance < 0
                    // A fling counts only when it is fast enough and goes the same way as the
                    // drag. For example, a drag of -30 px (below the cancel distance) flung at
                    // -2000 px/s still completes forward.
                    val flung = abs(velocity) > minFlingVelocity && (velocity < 0) == forward
                    // A cancelled gesture never completes a flip.
                    val complete = event.actionMasked == MotionEvent.ACTION_UP &&
                            (abs(dragDistance) >= getCancelDistance() || flung)
                    endDrag(forward, complete)
                }
                tracker.recycle()
                velocityTracker = null
                dragging = false
            }
        }
        return true
    }

    /** A screen may turn drag flips off while its content takes the drags (see [FeedActivity.isFlipGesturesEnabled]). */
    private fun flipGesturesEnabled(): Boolean = (context as? FeedActivity)?.isFlipGesturesEnabled() ?: true

    private fun startDrag() {
        dragging = true
        dragDistance = 0f
        // Keeps ancestors from stealing the rest of the gesture.
        parent?.requestDisallowInterceptTouchEvent(true)
        runningFlips++
        getCurrentView().scrubberAlpha = 0f
        FlipMonitor.post(FlipMonitor.FlipEvent(FlipMonitor.EventType.FLIP_STARTED, this, getCurrentView()))
    }

    /** The index flipping in the given direction lands on, or null at either end. */
    private fun targetIndex(forward: Boolean): Int? {
        val target = if (forward) currentIndex + 1 else currentIndex - 1
        return if (target in pages.indices) target else null
    }

    private fun hasInnerPage(forward: Boolean): Boolean {
        val page = getCurrentView().page
        // Inner pages are turned first: at inner page 0 of 3, a forward drag finds inner page 1,
        // and the outer page stays.
        val inner = page.getCurrentPage() + if (forward) 1 else -1
        return inner in 0 until page.getPageCount()
    }

    private fun showDrag(distance: Float) {
        val forward = distance < 0
        if (hasInnerPage(forward)) {
            // An inner turn only nudges the current page, at a quarter of the drag.
            getCurrentView().translationX = distance / 4
            return
        }
        val target = targetIndex(forward)
        // At either end the page only gives a little, showing there is nothing more.
        getCurrentView().translationX = if (target == null) distance / 4 else distance
        if (target != null) {
            val next = pages[target]
            next.visibility = View.VISIBLE
            // The neighbour sits one width away plus the drag, so its edge follows the finger.
            // With a width of 1000 and a distance of -300, the next page sits at 700.
            next.translationX = if (forward) width + distance else -width + distance
        }
    }

    private fun endDrag(forward: Boolean, complete: Boolean) {
        val current = getCurrentView()
        // The page learns its target inner page before FLIP_WILL_COMPLETE and then switches to it.
        // finishFlip(null) leaves currentIndex as it is.
        if (complete && hasInnerPage(forward)) {
            val inner = current.page.getCurrentPage() + if (forward) 1 else -1
            current.page.setNextViewIndex(inner)
            FlipMonitor.post(FlipMonitor.FlipEvent(FlipMonitor.EventType.FLIP_WILL_COMPLETE, this, current))
            current.page.setCurrentPage(inner)
            animateTo(current, 0f) { finishFlip(null) }
            return
        }
        val target = if (complete) targetIndex(forward) else null
        if (target == null) {
            // Refresh happens only when a completed backward drag finds no previous page.
            if (complete && !forward && canFlipToRefresh()) {
                onFlipToRefresh()
            }
            animateTo(current, 0f) { finishFlip(null) }
            // A neighbour revealed by the drag slides back out. Its animation does not call
            // finishFlip, so runningFlips drops only once per drag.
            targetIndex(forward)?.let { animateTo(pages[it], if (forward) width.toFloat() else -width.toFloat()) {} }
            return
        }
        val next = pages[target]
        FlipMonitor.post(FlipMonitor.FlipEvent(FlipMonitor.EventType.FLIP_WILL_COMPLETE, this, next))
        animateTo(next, 0f) {}
        // Only the current page's animation finishes the flip, so the index changes once that page
        // has left the screen.
        animateTo(current, if (forward) -width.toFloat() else width.toFloat()) { finishFlip(target) }
    }

    private fun animateTo(container: FlippingContainer, translation: Float, onEnd: () -> Unit) {
        // Starting from the present offset lets the animation carry on from where the drag left
        // the page.
        val animator = ValueAnimator.ofFloat(container.translationX, translation)
        animator.duration = 250
        animator.addUpdateListener { container.translationX = it.animatedValue as Float }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                onEnd()
            }
        })
        animator.start()
    }

    private fun finishFlip(newIndex: Int?) {
        // Visibility callbacks fire only when the page really changes: the old page is told first,
        // then the new one.
        if (newIndex != null && newIndex != currentIndex) {
            pages[currentIndex].page.onVisibilityChanged(false)
            currentIndex = newIndex
            pages[currentIndex].page.onVisibilityChanged(true)
        }
        updatePageVisibility()
        requestLayout()
        // Balances the increment in startDrag.
        runningFlips--
        getCurrentView().scrubberAlpha = 1f
        FlipMonitor.post(FlipMonitor.FlipEvent(FlipMonitor.EventType.FLIP_FINISHED, this, getCurrentView()))
        if (runningFlips == 0) {
            // Rendering every frame, turned on by setWillRenderContinuously, lasts only until all
            // flips are at rest.
            pages.forEach { it.stopRenderingContinuously() }
            FlipMonitor.post(FlipMonitor.FlipEvent(FlipMonitor.EventType.FLIPS_IDLE, this, getCurrentView()))
        }
    }
}
