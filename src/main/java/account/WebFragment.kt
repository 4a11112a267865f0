/*
 * Shows a URL in a web view with an animated progress bar. When the URL is a known terms, privacy
 * or account-help address, it also sends first-launch usage events on create and destroy.
 * newInstance stores the URL in the arguments. onCreate sorts it into navType, onCreateView loads
 * it, and onActivityCreated adds a help text for the account-help case. Links with external
 * schemes and mailto links are handed to other apps instead of loading in the page.
 */
package account

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import app.feed.HelpshiftHelper
import flipboard.gui.BaseWebChromeClient
import flipboard.gui.FLWebView
import flipboard.service.AppConfig
import flipboard.toolbox.usage.UsageEvent
import res.R
import util.IntentUtil

/**
 * WebFragment loads TOS and Policy in first launching flow.
 */
class WebFragment : LifecycleFragment() {
    /**
     * Set only in onCreate. A null value means no usage events and no extra help view.
     */
    private var navType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments must be set, as newInstance does, or this throws.
        val args = arguments!!
        val url = args.getString("extra_url", "")!!
        navType = when {
            // The first matching branch wins. Terms and privacy need an exact match, but any URL
            // that contains the help URL counts as account help.
            url == AppConfig.getConfig().termsOfUseURLString -> "tos"
            url == AppConfig.getConfig().privacyPolicyURLString -> "privacy_policy"
            url.contains(AppConfig.getConfig().accountHelpURLString) -> "forget_username_pwd"
            else -> null
        }
        navType?.let {
            UsageEvent
                    .create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, it)
                    .submit()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.generic_web_view_layout, container, false)
        val progressBar = view.findViewById<ProgressBar>(R.id.generic_web_view_progress_bar)
        val webView = view.findViewById<FLWebView>(R.id.generic_web_view)
        // The chrome client animates the progress bar. The view client clears the bar on errors
        // and intercepts navigation.
        webView.webChromeClient = ProgressChromeClient(progressBar, this)
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                progressBar.progress = 0
            }

            // Both shouldOverrideUrlLoading overloads are overridden, so links are intercepted
            // whichever one the WebView calls. Returning true stops the WebView from loading the
            // link itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                val context = view.context
                return if (dispatchUri(context, uri)) {
                    true
                } else super.shouldOverrideUrlLoading(view, url)
            }

            @TargetApi(24)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val context = view.context
                return if (dispatchUri(context, request.url)) {
                    true
                } else super.shouldOverrideUrlLoading(view, request)
            }
        }
        // The URL is read from the arguments again here, and requireNotNull throws if it is
        // missing.
        val url = requireNotNull(arguments?.getString("extra_url"))
        webView.loadUrl(url)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The help text is added only when the hosting activity's content view is a ViewGroup.
        // Otherwise nothing is shown.
        when (navType) {
            "forget_username_pwd" -> {
                (getFlipboardActivityOrNull()?.contentView as? ViewGroup)?.let { container ->
                    val detailText = LayoutInflater.from(requireContext())
                            .inflate(R.layout.rate_app_landing_help, container, false) as TextView
                    detailText.setText(R.string.forgot_username_password_details)
                    // A tap opens the help chat through onDetailClicked.
                    detailText.setOnClickListener { onDetailClicked(it) }
                    container.addView(detailText)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the enter event sent in onCreate, and is sent only when one was sent.
        navType?.let {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, it)
                    .submit()
        }
    }

    private fun onDetailClicked(view: View) {
        HelpshiftHelper.openChat(activity, "detail")
    }

    // Returns true if the uri was handed off outside of the web view
    private fun dispatchUri(context: Context, uri: Uri): Boolean {
        val scheme = uri.scheme
        // External schemes are opened through IntentUtil and mailto through an ACTION_SENDTO
        // intent. Every other scheme returns false, so the WebView loads it normally.
        return if (scheme in FLWebView.EXTERNAL_SCHEMES) {
            IntentUtil.openUri(context, uri)
            true
        } else if (scheme == "mailto") {
            val mailIntent = Intent(Intent.ACTION_SENDTO)
            mailIntent.type = "text/html"
            mailIntent.data = uri
            context.startActivity(mailIntent)
            true
        } else {
            false
        }
    }

    class ProgressChromeClient(private val bar: ProgressBar, private val fragment: WebFragment) : BaseWebChromeClient() {
        val listener = ProgressResetListener(bar)

        override fun onCloseWindow(window: WebView) {
            // A page closing its window finishes the hosting activity, if the fragment is still
            // attached.
            fragment.activity?.finish()
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Animates from the bar's current value to the new value over 100ms. Every animation
            // shares the one reset listener.
            val animation = ObjectAnimator.ofInt(bar, "progress", newProgress)
            animation.duration = 100
            animation.setInterpolator(DecelerateInterpolator())
            animation.addListener(listener)
            animation.start()
        }

        class ProgressResetListener(private val bar: ProgressBar) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // When an animation ends at 100, the bar drops back to 0, so a finished page shows
                // an empty bar. A run that ends at 60 leaves the bar at 60.
                if (bar.progress == 100) {
                    bar.progress = 0
                }
            }
        }

    }

    companion object {
        @JvmStatic
        fun newInstance(url: String, navFrom: String): WebFragment {
            val fragment = WebFragment()
            val args = Bundle()
            args.putString("extra_url", url)
            args.putString("extra_nav_from", navFrom)
            fragment.arguments = args
            return fragment
        }
    }
}
