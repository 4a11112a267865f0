package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The app's web view. It reports scrolling to [scrollListener]; an attempt to scroll past the top
 * or bottom of the page is reported as a top/bottom signal.
 */
open class FLWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyle) {

    fun interface ScrollListener {
        /**
         * The page is at [x], [y]; [isLoading] while the page is still loading;
         * [isTopBottomSignal] when the user pushed past the top or bottom edge.
         */
        fun onScroll(x: Int, y: Int, isLoading: Boolean, isTopBottomSignal: Boolean)
    }

    @JvmField
    var scrollListener: ScrollListener? = null

    private val isLoading: Boolean
        get() = progress < 100

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        scrollListener?.onScroll(l, t, isLoading, false)
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        if (clampedY) {
            scrollListener?.onScroll(scrollX, scrollY, isLoading, true)
        }
    }

    companion object {
        /** Link schemes that are handed to other apps instead of being loaded here. */
        @JvmField
        val EXTERNAL_SCHEMES: Set<String> = setOf("market", "intent", "tel", "sms", "smsto", "geo")
    }
}
