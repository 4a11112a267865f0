package oh

import android.webkit.WebView
import com.iab.omid.library.flipboard.adsession.AdSession

class WebViewSession private constructor(adWebView: WebView) : AdSessionTracker() {

    override val session: AdSession = OmidManager.createWebViewSession(adWebView)

    // returns null when Omid is not active or the session could not be created
    companion object WebViewSessionFactory {
        val factory: WebViewSessionFactory
            get() = this

        fun create(adWebView: WebView): WebViewSession? {
            return try {
                // Never builds a session while OMID is inactive; creation errors are logged and
                // turned into null.
                if (OmidManager.isActive()) WebViewSession(adWebView)
                else null
            } catch (e: Exception) {
                OmidManager.logger(e, null)
                null
            }
        }
    }
}
