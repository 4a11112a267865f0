package flipboard.util

/**
 * What an article web view reports to the screen hosting it.
 */
object WebViewEvents {
    interface Listener {
        /** The user followed a link inside the article. */
        fun onLinkEntered()

        fun onPageLoaded()

        /** The page's menu entries changed. */
        fun onMenuUpdate()

        /** The user came back from a followed link after timeSpent ms. */
        fun onLinkViewed(timeSpent: Long)
    }
}
