/*
 * A ViewPager for the home carousel that can scroll to a page programmatically with a custom
 * duration and a completion callback. A PagerScroller is injected by reflection and reads
 * scrollDuration. An idle-state listener resets that duration, re-enables touches and fires the
 * pending callback. Touches are dropped during a programmatic scroll, and swiping can be turned
 * off separately with setScrollEnabled.
 */
package flipboard.gui

import ads.HomeCarouselAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import pager.ActiveAware
import views.ViewActivation

class HomeCarouselViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs), ActiveAware {

    /**
     * Holds the last value passed to applyActive.
     */
    var active: Boolean = false

    /**
     * -1 means no override, so the scroller uses the duration it is given.
     */
    private var scrollDuration: Int = -1
    private var touchDispatchEnabled = true
    private var scrollEnabled = true
    private var pendingCallback: (() -> kotlin.Unit)? = null

    init {
        // Replace ViewPager's internal scroller so the scroll duration can be overridden
        try {
            // Any of the three reflection failures is caught and ignored, so construction never
            // throws here.
            val scroller = ViewPager::class.java.getDeclaredField("k").apply { isAccessible = true }
            scroller[this] = PagerScroller(context, scrollInterpolator)
        } catch (ignored: NoSuchFieldException) {
        } catch (ignored: IllegalArgumentException) {
        } catch (ignored: IllegalAccessException) {
        }

        addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scrollDuration = -1
                    touchDispatchEnabled = true

                    // The old callback is captured as the receiver and the field is cleared before
                    // invoking, so a callback that starts another scrollToItem keeps its new
                    // pending callback.
                    pendingCallback.apply {
                        pendingCallback = null
                        this?.invoke()
                    }
                }
            }
        })
    }

    fun scrollToItem(item: Int, duration: Int, delay: Long = 0, callback: (() -> Unit)? = null) {
        if (currentItem == item) {
            // Already on the target page: the callback runs at once and no scroll state is
            // touched.
            callback?.invoke()
        } else {
            scrollDuration = duration
            touchDispatchEnabled = false

            // A still-pending callback from an earlier scroll is fired now rather than dropped.
            pendingCallback?.invoke()
            pendingCallback = callback

            if (delay > 0) {
                postDelayed({
                    setCurrentItem(item)
                }, delay)
            } else {
                currentItem = item
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Short-circuits without calling super, so the pager and its pages get no touches until
        // the scroll goes idle.
        return touchDispatchEnabled && super.dispatchTouchEvent(ev)
    }

    override fun applyActive(active: Boolean): Boolean {
        this.active = active
        (adapter as? HomeCarouselAdapter)?.let {
            val position = it.selectedPage
            // The last page is activated through its content view, while every other page gets
            // setLoading with the active flag.
            if (position == it.lastIndex) {
                ViewActivation.setActive(it.currentPageView?.contentView, active)
            } else {
                it.getPageFragment(position)?.setLoading(active, true)
            }
        }
        return active
    }

    private inner class PagerScroller constructor(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(
                startX, startY, dx, dy,
                if (scrollDuration != -1) scrollDuration else duration
            )
        }

        /**
         * This overload normally uses the default duration, so the override is applied here too.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            if (scrollDuration != -1) {
                super.startScroll(startX, startY, dx, dy, scrollDuration)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }
    }


    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // When disabled, the pager neither steals touches from children nor handles swipes, but
        // children still receive touches.
        return scrollEnabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return scrollEnabled && super.onTouchEvent(ev)
    }

    fun setScrollEnabled(enable: Boolean) {
        scrollEnabled = enable
    }

    companion object {
        /**
         * Computes (t-1)^5 + 1, an ease-out: t=0 gives 0, t=0.5 gives 0.96875, and t=1 gives 1.
         */
        private val scrollInterpolator: Interpolator = Interpolator { t ->
            var f = t
            f -= 1.0f
            f * f * f * f * f + 1.0f
        }
    }

}
