package flipboard.gui.item

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.text.Html
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import flipboard.gui.FLWebView
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedItem
import flipboard.util.WebViewEvents
import res.R

/**
 * An article shown in a web view. It tells [listener] when the page has loaded, when the user
 * follows a link out of the article and how long they stayed there, and can switch to a plain
 * reader view of the item's text. Its toolbar (above the page) holds the screen's menu.
 */
class WebDetailView(
    context: Context,
    val feedItem: FeedItem?,
    private val listener: WebViewEvents.Listener
) : LinearLayout(context) {

    constructor(context: Context, listener: WebViewEvents.Listener) : this(context, null, listener)

    val webView: FLWebView = FLWebView(context)
    val flWebViewClient = FLWebViewClient()
    private var articleUrl: String? = null
    private var readerMode = false

    /** The url shown now (the article's, or a followed link's). */
    val currentUrl: String?
        get() = webView.url ?: articleUrl

    init {
        orientation = VERTICAL
        // The share sheet lays its colour over the page's background while it is up.
        setBackgroundResource(R.color.white)
        inflate(context, R.layout.web_detail_toolbar, this)
        findViewById<FLToolbar>(R.id.toolbar).showDetailView(this)
        webView.webViewClient = flWebViewClient
        webView.settings.javaScriptEnabled = true
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        feedItem?.sourceURL?.let { loadUrl(it, true) }
    }

    fun loadUrl(url: String?, useWideViewport: Boolean) {
        if (url == null) return
        articleUrl = url
        webView.settings.useWideViewPort = useWideViewport
        webView.settings.loadWithOverviewMode = useWideViewport
        webView.loadUrl(url)
    }

    fun loadHtml(html: String?) {
        if (html == null) return
        webView.loadDataWithBaseURL(articleUrl, html, "text/html", "utf-8", null)
    }

    /** Goes back in the page history; false when there is nothing to go back to. */
    fun goBack(): Boolean {
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    /** Switches between the page and a plain view of the item's title and text. */
    fun toggleReaderMode() {
        readerMode = !readerMode
        if (readerMode) {
            val item = feedItem
            val title = Html.escapeHtml(item?.title ?: "")
            val body = Html.escapeHtml(item?.plainText ?: item?.strippedExcerptText ?: item?.excerptText ?: "")
                .replace("\n", "<br>")
            loadHtml("<html><body><h1>$title</h1><p>$body</p></body></html>")
        } else {
            articleUrl?.let { webView.loadUrl(it) }
        }
    }

    /**
     * Reports page loads and links followed out of the article, and counts the time the article
     * is shown (while resumed).
     */
    inner class FLWebViewClient : WebViewClient() {
        private var resumedAt = SystemClock.elapsedRealtime()
        private var shownTime = 0L
        private var linkEnteredAt = 0L

        /** Milliseconds the article has been shown so far. */
        val timeSpent: Long
            get() = shownTime + if (resumedAt > 0) SystemClock.elapsedRealtime() - resumedAt else 0

        fun onPause() {
            if (resumedAt > 0) {
                shownTime += SystemClock.elapsedRealtime() - resumedAt
                resumedAt = 0
            }
            webView.onPause()
        }

        fun onResume() {
            if (resumedAt == 0L) resumedAt = SystemClock.elapsedRealtime()
            webView.onResume()
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            val article = articleUrl
            if (url != null && article != null && url != article && linkEnteredAt == 0L && !readerMode) {
                linkEnteredAt = SystemClock.elapsedRealtime()
                listener.onLinkEntered()
            } else if (url == article && linkEnteredAt > 0L) {
                listener.onLinkViewed(SystemClock.elapsedRealtime() - linkEnteredAt)
                linkEnteredAt = 0L
            }
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            // The web menu first, so that an item's page then puts its own menu in its place.
            listener.onMenuUpdate()
            listener.onPageLoaded()
        }
    }
}
