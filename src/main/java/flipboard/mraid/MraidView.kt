package flipboard.mraid

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.Window
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import oh.OmidManager
import org.json.JSONObject

/**
 * Hosts an MRAID ad creative in a web view. The page gets an `mraid` object whose calls come back
 * to this view through a JavaScript bridge; the native features (browser, tel, sms, video) and the
 * state changes (loaded, expanded, closed) are handed to the listeners the host sets.
 */
class MraidView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** The features a creative can ask about with mraid.supports(); the name is the MRAID one. */
    enum class Feature(val mraidName: String) {
        SMS("sms"),
        TEL("tel"),
        CALENDAR("calendar"),
        STORE_PICTURE("storePicture"),
        INLINE_VIDEO("inlineVideo")
    }

    private enum class State(val mraidName: String) {
        LOADING("loading"),
        DEFAULT("default"),
        EXPANDED("expanded"),
        HIDDEN("hidden")
    }

    val webView: WebView = WebView(context)

    private val mainHandler = Handler(Looper.getMainLooper())
    private var state = State.LOADING
    private var supportedFeatures: Set<Feature> = emptySet()
    private var expandDialog: Dialog? = null
    /** What the expand dialog shows: [webView] itself, or a second web view for a two-part ad. */
    private var expandedView: WebView? = null
    private var destroyed = false

    private var openBrowser: ((String) -> Unit)? = null
    private var callTel: ((String) -> Unit)? = null
    private var sendSms: ((String) -> Unit)? = null
    private var playVideo: ((String) -> Unit)? = null
    private var onLoaded: (() -> Unit)? = null
    private var onExpanded: (() -> Unit)? = null
    private var onClosed: (() -> Unit)? = null

    init {
        setupWebView()
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun setupWebView() {
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.addJavascriptInterface(Bridge(), BRIDGE_NAME)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                if (state == State.LOADING && !destroyed) {
                    onPageReady()
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Frames inside the ad load where they are; only the page itself is sent out.
                return request.isForMainFrame && handleLink(request.url.toString())
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return handleLink(url)
            }
        }
    }

    /** Applied to the web view's own user agent, so the ad's requests carry the app's form of it. */
    fun setUserAgentFormatter(formatter: (String) -> String) {
        webView.settings.userAgentString = formatter(webView.settings.userAgentString)
    }

    fun setSupportedFeatures(features: Collection<Feature>) {
        supportedFeatures = features.toSet()
    }

    fun setMraidNativeFeatureOpenBrowser(listener: (String) -> Unit) {
        openBrowser = listener
    }

    fun setMraidNativeFeatureCallTel(listener: (String) -> Unit) {
        callTel = listener
    }

    fun setMraidNativeFeatureSendSms(listener: (String) -> Unit) {
        sendSms = listener
    }

    fun setMraidNativeFeaturePlayVideo(listener: (String) -> Unit) {
        playVideo = listener
    }

    fun setMraidViewLoaded(listener: () -> Unit) {
        onLoaded = listener
    }

    fun setMraidViewExpanded(listener: () -> Unit) {
        onExpanded = listener
    }

    fun setMraidViewClosed(listener: () -> Unit) {
        onClosed = listener
    }

    /**
     * Loads the creative [script] into a page that already carries the MRAID bridge. A
     * [preembedded] ad is measured through the web view itself, so the OMID service script is put
     * into the page as well.
     */
    fun loadScript(script: String, preembedded: Boolean) {
        state = State.LOADING
        var html = "<html><head>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">" +
                "<script type=\"text/javascript\">$MRAID_JS</script>" +
                "<style>body{margin:0;padding:0;}</style>" +
                "</head><body>" + script + "</body></html>"
        if (preembedded && OmidManager.isActive()) {
            html = OmidManager.injectScript(context, html)
        }
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    /** Same as the creative calling mraid.close(): an expanded ad collapses, a default one hides. */
    fun close() {
        when (state) {
            State.EXPANDED -> collapse()
            State.DEFAULT -> {
                visibility = INVISIBLE
                setState(State.HIDDEN)
            }
            else -> Unit
        }
    }

    fun destroy() {
        destroyed = true
        mainHandler.removeCallbacksAndMessages(null)
        expandDialog?.setOnDismissListener(null)
        expandDialog?.dismiss()
        expandDialog = null
        expandedView?.takeIf { it !== webView }?.destroy()
        expandedView = null
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.removeJavascriptInterface(BRIDGE_NAME)
        webView.destroy()
    }

    private fun onPageReady() {
        val features = JSONObject()
        Feature.values().forEach { features.put(it.mraidName, it in supportedFeatures) }
        evaluate("mraid._setSupports($features)")
        evaluate("mraid._setPlacementType('inline')")
        evaluate("mraid._setViewable(${isShown})")
        setState(State.DEFAULT)
        evaluate("mraid._fireReady()")
        onLoaded?.invoke()
    }

    private fun setState(newState: State) {
        state = newState
        evaluate("mraid._setState('${newState.mraidName}')")
    }

    private fun evaluate(js: String) {
        if (!destroyed) {
            webView.evaluateJavascript(js, null)
        }
    }

    /** Links the creative follows: tel and sms go to their features, web links to the browser. */
    private fun handleLink(url: String): Boolean {
        if (state == State.LOADING) {
            return false
        }
        when {
            url.startsWith("tel:") -> if (Feature.TEL in supportedFeatures) callTel?.invoke(url)
            url.startsWith("sms:") || url.startsWith("smsto:") -> if (Feature.SMS in supportedFeatures) sendSms?.invoke(url)
            else -> openBrowser?.invoke(url)
        }
        return true
    }

    /**
     * Shows the ad over the whole window. With [url] (a two-part ad) the page at [url] is shown in
     * a web view of its own and the ad stays in place; dismissing the dialog collapses it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun expand(url: String?) {
        if (state != State.DEFAULT || destroyed) {
            return
        }
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val content = if (url.isNullOrEmpty()) {
            removeView(webView)
            webView
        } else {
            WebView(context).also {
                it.settings.javaScriptEnabled = true
                it.loadUrl(url)
            }
        }
        dialog.setContentView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        dialog.setOnDismissListener {
            if (state == State.EXPANDED) {
                collapse()
            }
        }
        expandDialog = dialog
        expandedView = content
        dialog.show()
        setState(State.EXPANDED)
        onExpanded?.invoke()
    }

    private fun collapse() {
        val dialog = expandDialog ?: return
        expandDialog = null
        state = State.DEFAULT
        dialog.setOnDismissListener(null)
        dialog.dismiss()
        val content = expandedView
        expandedView = null
        if (content === webView) {
            (webView.parent as? ViewGroup)?.removeView(webView)
            addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        } else {
            content?.destroy()
        }
        setState(State.DEFAULT)
        onClosed?.invoke()
    }

    /** Called by the page's `mraid` object; each call is run on the main thread. */
    private inner class Bridge {
        @JavascriptInterface
        fun open(url: String) {
            mainHandler.post { openBrowser?.invoke(url) }
        }

        @JavascriptInterface
        fun close() {
            mainHandler.post { this@MraidView.close() }
        }

        @JavascriptInterface
        fun expand(url: String?) {
            mainHandler.post { this@MraidView.expand(url) }
        }

        @JavascriptInterface
        fun playVideo(url: String) {
            mainHandler.post { playVideo?.invoke(url) }
        }
    }

    companion object {
        private const val BRIDGE_NAME = "mraidBridge"

        /** The page side of MRAID 2.0: state, events and the calls that go to [Bridge]. */
        private val MRAID_JS = """
            (function() {
              if (window.mraid) return;
              var state = 'loading', placementType = 'inline', viewable = false, supports = {};
              var listeners = {};
              var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
              function fire(event, args) {
                (listeners[event] || []).slice().forEach(function(l) { l.apply(null, args || []); });
              }
              window.mraid = {
                getVersion: function() { return '2.0'; },
                getState: function() { return state; },
                getPlacementType: function() { return placementType; },
                isViewable: function() { return viewable; },
                supports: function(feature) { return !!supports[feature]; },
                addEventListener: function(event, listener) {
                  (listeners[event] = listeners[event] || []).push(listener);
                },
                removeEventListener: function(event, listener) {
                  if (!listeners[event]) return;
                  if (!listener) { delete listeners[event]; return; }
                  listeners[event] = listeners[event].filter(function(l) { return l !== listener; });
                },
                open: function(url) { mraidBridge.open(String(url)); },
                close: function() { mraidBridge.close(); },
                expand: function(url) { mraidBridge.expand(url ? String(url) : null); },
                playVideo: function(url) { mraidBridge.playVideo(String(url)); },
                useCustomClose: function(use) { expandProperties.useCustomClose = !!use; },
                getExpandProperties: function() { return expandProperties; },
                setExpandProperties: function(p) { for (var k in p) expandProperties[k] = p[k]; },
                getScreenSize: function() { return { width: screen.width, height: screen.height }; },
                getMaxSize: function() { return { width: window.innerWidth, height: window.innerHeight }; },
                getDefaultPosition: function() { return { x: 0, y: 0, width: window.innerWidth, height: window.innerHeight }; },
                getCurrentPosition: function() { return { x: 0, y: 0, width: window.innerWidth, height: window.innerHeight }; },
                _setState: function(s) {
                  var changed = state !== s;
                  state = s;
                  if (changed) fire('stateChange', [s]);
                },
                _setPlacementType: function(p) { placementType = p; },
                _setSupports: function(s) { supports = s; },
                _setViewable: function(v) {
                  var changed = viewable !== v;
                  viewable = v;
                  if (changed) fire('viewableChange', [v]);
                },
                _fireReady: function() { fire('ready'); }
              };
            })();
        """.trimIndent()
    }
}
