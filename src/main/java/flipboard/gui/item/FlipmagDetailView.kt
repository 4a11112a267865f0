package flipboard.gui.item

import android.content.Context
import android.graphics.Canvas
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import flipboard.app.flipping.FlipPage
import flipboard.gui.FLWebView
import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import res.R
import state.ActiveStateSink
import kotlin.math.ceil

/**
 * A magazine-formatted article turned page by page. The article is loaded from the item's
 * magazine url into one web view and cut into screen-high pages; other views (ads) can be
 * inserted between its pages. The last article page carries an exit button until related items
 * are added after the article.
 *
 * @param sourceDomain remote id of the section the article was opened from, if any.
 */
class FlipmagDetailView(
    context: Context,
    val item: FeedItem,
    val sourceDomain: String?
) : FrameLayout(context), FlipPage {

    /**
     * A view inserted as a page of a flipmag. It is told when it becomes the current page, and a
     * playable one that plays under a touch keeps that touch from turning the page.
     */
    interface ItemMarker {
        fun setIsCurrentPage(isCurrentPage: Boolean)

        fun isPlayingAt(xOnScreen: Int): Boolean

        val isPlayable: Boolean
    }

    private val webView = FLWebView(context)
    private val exitButton = ImageButton(context).apply {
        id = R.id.exit_button
        setImageResource(R.drawable.ic_close)
        setBackgroundColor(0)
    }

    /** The pages in order: null for a page of the article, else an inserted view. */
    private val pages = mutableListOf<View?>(null)
    private var currentPage = 0
    private var active = false
    private var relatedItemsAdded = false
    private val pageLoaded = BehaviorSubject.create<String>()

    init {
        webView.isVerticalScrollBarEnabled = false
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                updateArticlePageCount()
                pageLoaded.onNext(url)
            }
        }
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(exitButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        item.sourceMagazineURL?.let { webView.loadUrl(it) }
        showPage(0)
    }

    /** Emits the article's url each time it has finished loading (the last load at once). */
    fun getPageLoadObservable(): Observable<String> = pageLoaded

    /** Inserts view as the page at index (clamped to the pages there are). */
    fun insertPage(index: Int, view: View) {
        val position = index.coerceIn(0, pages.size)
        pages.add(position, view)
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // A page inserted at or before the shown one pushes it one place on; it stays shown.
        if (position <= currentPage && pages.size > 1) {
            currentPage++
        }
        showPage(currentPage)
    }

    /** Related items now follow the article, so its last page no longer offers the exit. */
    fun onRelatedItemsAdded() {
        relatedItemsAdded = true
        showPage(currentPage)
    }

    override fun getView(): View = this

    override fun drawFlipPage(canvas: Canvas, position: Int) {
        draw(canvas)
    }

    override fun setCurrentPage(i: Int) {
        showPage(i.coerceIn(0, pages.size - 1))
    }

    override fun getCurrentPage(): Int = currentPage

    override fun getPageCount(): Int = pages.size

    // Every page is a child kept laid out here, so a starting flip needs nothing prepared.
    override fun setNextViewIndex(nextViewIndex: Int) {}

    override fun onVisibilityChanged(isActive: Boolean): Boolean {
        if (active == isActive) return false
        active = isActive
        (pages[currentPage] as? ActiveStateSink)?.setActive(isActive)
        (pages[currentPage] as? ItemMarker)?.setIsCurrentPage(isActive)
        return true
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // A playing inserted page keeps the touch, so the flip view does not turn the page.
        val marker = pages[currentPage] as? ItemMarker
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && marker != null && marker.isPlayable &&
            marker.isPlayingAt(ev.rawX.toInt())) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateArticlePageCount()
    }

    /** Cuts the loaded article into as many screen-high pages as its content needs. */
    private fun updateArticlePageCount() {
        val pageHeight = height
        if (pageHeight <= 0) return
        @Suppress("DEPRECATION")
        val contentHeight = webView.contentHeight * webView.scale
        val wanted = ceil(contentHeight / pageHeight).toInt().coerceAtLeast(1)
        var articlePages = pages.count { it == null }
        while (articlePages < wanted) {
            val lastArticlePage = pages.lastIndexOf(null)
            pages.add(lastArticlePage + 1, null)
            if (lastArticlePage + 1 <= currentPage) currentPage++
            articlePages++
        }
        while (articlePages > wanted) {
            val removedPage = pages.lastIndexOf(null)
            pages.removeAt(removedPage)
            if (removedPage <= currentPage && currentPage > 0) currentPage--
            articlePages--
        }
        showPage(currentPage.coerceIn(0, pages.size - 1))
    }

    private fun showPage(index: Int) {
        val previous = pages.getOrNull(currentPage)
        if (index != currentPage && active) {
            (previous as? ActiveStateSink)?.setActive(false)
            (previous as? ItemMarker)?.setIsCurrentPage(false)
        }
        currentPage = index
        val page = pages[index]
        for (view in pages) {
            view?.visibility = if (view === page) View.VISIBLE else View.GONE
        }
        if (page == null) {
            // The article page's ordinal among the article pages gives the scroll offset.
            val ordinal = pages.subList(0, index).count { it == null }
            webView.visibility = View.VISIBLE
            webView.scrollTo(0, ordinal * height)
            val lastArticlePage = index == pages.lastIndexOf(null)
            exitButton.visibility = if (lastArticlePage && !relatedItemsAdded) View.VISIBLE else View.GONE
        } else {
            webView.visibility = View.GONE
            exitButton.visibility = View.GONE
            if (active) {
                (page as? ActiveStateSink)?.setActive(true)
                (page as? ItemMarker)?.setIsCurrentPage(true)
            }
        }
    }
}
