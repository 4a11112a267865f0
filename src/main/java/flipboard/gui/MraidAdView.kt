/*
 * Hosts an MRAID ad in a floater view and scales it down to fit the space its parent offers. setAd
 * applies a feed item once. It sizes the inner MraidView from the item, wires the native features
 * (browser, phone, SMS, video) so each one logs a click, and registers expand/close metrics plus a
 * back-press listener. Finally it loads the ad script. Visibility changes feed a
 * HoldDurationTracker. Hold start begins the web session and logs the impression, and hold end
 * logs the viewed duration and finishes the session. onMeasure computes the scaled size that
 * onLayout then centers.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import core.R
import extensions.toPixels
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.util.ItemNavigator
import flipboard.util.formatFlipboardAndroidUserAgent
import oh.WebViewSession
import state.ActiveStateSink
import app.feed.HoldDurationTracker
import toolbox.getFlipboardActivity

class MraidAdView(
        context: Context,
        private val fixedWidth: Int?
): FloaterView(context), ActiveStateSink, HoldDurationTracker.HoldListener {
    private val mraidView: MraidView by bindView(this, R.id.mraid_view)
    /**
     * Receives visibility from onVisibilityChanged and calls back onHoldStarted/onHoldEnded on
     * this view.
     */
    private val visibilityHandler = HoldDurationTracker(listener = this)
    /**
     * Assigned only in setAd. The hold callbacks and trackClick read it, so they require setAd to
     * have run with a non-null item.
     */
    private lateinit var contentItem: FeedItem
    /**
     * Scaled ad size computed in onMeasure and read by onLayout for centering.
     */
    private var measuredWidth = 0
    private var measuredHeight = 0
    /**
     * Makes setAd apply at most once. Later calls are ignored even with a different item.
     */
    private var adApplied = false

    var onMraidViewLoaded: (() -> Unit)? = null

    /**
     * Must be assigned before onHoldStarted runs for an item that carries a flintAd.
     */
    lateinit var adManager: AdManager2

    /**
     * Width matches the parent and height wraps the content. Padding comes from dimension
     * resources, and setAd clears it for full-size ads.
     */
    init {
        inflate(context, R.layout.floater_item_ad_mraid_view, this)
        val lp = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams = lp
        val topBottomPadding = resources.getDimensionPixelSize(R.dimen.article_page_letter_spacing)
        val sidePadding = resources.getDimensionPixelSize(R.dimen.bottom_sheet_side_padding)
        setPadding(sidePadding, topBottomPadding, sidePadding, topBottomPadding)
    }

    /**
     * Created on load only for preembedded ads, started at hold start and finished and cleared at
     * hold end. After one hold has ended, later holds run without a session.
     */
    private var pendingCallback: WebViewSession? = null

    override fun onVisibilityChanged(visible: Boolean): Boolean {
        visibilityHandler.setActive(visible)
        return visible
    }

    override fun onHoldEnded(duration: Long) {
        contentItem.adMetricValues?.let { values ->
            values.viewed?.let { viewed ->
                AdManager.logAdMetricWithInteger(viewed, duration, null, null, true)
            }
        }
        pendingCallback?.finish()
        pendingCallback = null
    }

    override fun onHoldStarted() {
        pendingCallback?.start()
        // The session is started before the impression is logged and is passed along with it.
        contentItem.flintAd?.let { adManager.logImpression(it, it.impression_tracking_urls, AdManager.AdEvent2.IMPRESSION, pendingCallback, this) }
    }

    /**
     * Shared by all four native feature handlers, so each of those user actions counts as an ad
     * click.
     */
    private fun trackClick() {
        AdManager.logAdClickWithCallback(contentItem.clickValue, contentItem.clickTrackingUrls, contentItem.flintAd, contentItem.dfpNativeCustomTemplateAd, "celtraTag", true)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val l = paddingLeft
        val t = paddingTop
        val b = bottom - top - paddingBottom
        val r = right - left - paddingRight
        // Centers the scaled box. Example: width 1080 with 40 px padding gives l=40, r=1040, and a
        // measuredWidth of 600 gives offsetLeft = 40 + (1000 - 600) / 2 = 240.
        val offsetLeft = l + (r - l - measuredWidth) / 2
        val offsetTop = t + (b - t - measuredHeight) / 2
        FloaterView.FloaterLayoutHelper.layoutView(mraidView, offsetTop, offsetLeft, r, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The optional limit caps the height unless the ad fills the whole view
        val useHeightMeasureSpec = if (fixedWidth == null || fixedSize) {
            heightMeasureSpec
        } else {
            View.MeasureSpec.makeMeasureSpec(fixedWidth, View.MeasureSpec.AT_MOST)
        }
        val parentWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = View.MeasureSpec.getSize(useHeightMeasureSpec)
        var totalHeight = parentHeight

        // A 1x1 item size means the ad fills the parent exactly, so no scaling is done.
        if (fixedSize) {
            measuredWidth = parentWidth
            measuredHeight = parentHeight
            mraidView.measure(
                    View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY)
            )
        } else {
            val availableWidth = parentWidth - paddingLeft - paddingRight
            val availableHeight = parentHeight - paddingTop - paddingBottom

            // These are the ad's pixel dimensions, set from the item size in setAd.
            val adWidth = mraidView.layoutParams.width
            val adHeight = mraidView.layoutParams.height

            val aspectRatioWidth = availableWidth.toFloat() / adWidth
            val aspectRatioHeight = availableHeight.toFloat() / adHeight
            // The height ratio is used when the height is bounded, unless the ad is wider than
            // tall and already fits when scaled to the width. Otherwise the width ratio is used.
            // The cap at 1 means ads are never enlarged. Example: a 1200x600 ad in 1000x800 gives
            // a width ratio of 0.833. Since 800 > 600 × 0.833 = 500, the width ratio applies, and
            // measuredWidth/measuredHeight become 1000x500.
            val scaleFactor = (if (
                View.MeasureSpec.getMode(useHeightMeasureSpec) != View.MeasureSpec.UNSPECIFIED &&
                !(adWidth > adHeight && availableHeight > adHeight * aspectRatioWidth)) {
                aspectRatioHeight
            } else {
                aspectRatioWidth
            }).coerceAtMost(1f)
            mraidView.scaleX = scaleFactor
            mraidView.scaleY = scaleFactor

            measuredWidth = (adWidth * scaleFactor).toInt()
            measuredHeight = (adHeight * scaleFactor).toInt()
            // Scaling pivots on the view's center, so this shifts the shrunk image back to the
            // top-left of the laid-out box. In the example above, the translation is (1000 - 1200)
            // / 2 = -100 and (500 - 600) / 2 = -50.
            mraidView.translationX = (measuredWidth - adWidth) / 2f
            mraidView.translationY = (measuredHeight - adHeight) / 2f

            // The child is measured at its unscaled size so the ad content lays out natively. The
            // scale shrinks it only visually.
            mraidView.measure(
                    View.MeasureSpec.makeMeasureSpec(adWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(adHeight, View.MeasureSpec.EXACTLY)
            )
            totalHeight = paddingTop + measuredHeight + paddingBottom
        }
        // Width always takes the parent's size. Height is the scaled ad plus padding, or the full
        // parent height for full-size ads.
        setMeasuredDimension(parentWidth, totalHeight)
    }

    private var fixedSize = false

    fun setAd(feedItem: FeedItem?) {
        if (adApplied) {
            return
        }

        // A null item returns without setting adApplied, so a later call can still apply an ad.
        if (feedItem == null) {
            return
        }

        contentItem = feedItem

        // With no size on the item, the layout params from the inflated layout stay in place and
        // fixedSize keeps its previous value.
        contentItem.size?.let {
            fixedSize = it.width == 1 && it.height == 1
            val lp = mraidView.layoutParams
            lp.width = it.width.toPixels(getFlipboardActivity())
            lp.height = it.height.toPixels(getFlipboardActivity())
        }

        if (fixedSize) {
            setPadding(0, 0, 0, 0)
        }

        mraidView.setUserAgentFormatter(::formatFlipboardAndroidUserAgent)
        // Only TEL and SMS are declared as supported features, although handlers for the browser
        // and video are also installed below.
        mraidView.setSupportedFeatures(setOf(MraidView.Feature.TEL, MraidView.Feature.SMS))

        mraidView.setMraidNativeFeatureOpenBrowser { url ->
            trackClick()
            getFlipboardActivity().run {
                AdManager.handleAdClick(this, null, contentItem.flintAd, url)
            }
        }
        mraidView.setMraidNativeFeatureCallTel { url ->
            trackClick()
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            getFlipboardActivity().startActivity(intent)
        }
        mraidView.setMraidNativeFeatureSendSms { url ->
            trackClick()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            getFlipboardActivity().startActivity(intent)
        }
        mraidView.setMraidNativeFeaturePlayVideo { url ->
            trackClick()
            // The video URL is wrapped in a new video FeedItem stamped with the current time so
            // ItemNavigator can open it like a feed item.
            val feedItem = FeedItem()
            feedItem.id = url
            feedItem.sourceURL = url
            feedItem.type = "video"
            feedItem.dateCreated = System.currentTimeMillis()
            ItemNavigator.openItem(getFlipboardActivity(), feedItem, "layout")
        }

        // Closes the expanded ad on back press
        val backListener = FlipboardActivity.OnBackPressedListener {
            mraidView.close()
            true
        }

        // A WebViewSession is created only for flint ads marked opensdk_preembedded. The external
        // load hook is invoked either way.
        mraidView.setMraidViewLoaded {
            contentItem.flintAd?.let {
                if (it.opensdk_preembedded) {
                    FlipboardManager.instance.runOnUiThread {
                        pendingCallback = WebViewSession.factory.create(mraidView.webView)
                    }
                }
            }
            onMraidViewLoaded?.invoke()
        }
        mraidView.setMraidViewExpanded {
            val mraidViewExpandImpressionUrl = contentItem.metricValues?.tap_to_expand
            AdManager.logAdMetricSimple(mraidViewExpandImpressionUrl, contentItem.flintAd, true, true)
            // The same listener instance is added on expand and removed on close, so back closes
            // the expanded ad only while it is expanded.
            getFlipboardActivity().addOnBackPressedListener(backListener)
        }
        mraidView.setMraidViewClosed {
            val mraidClosedImpressionUrl = contentItem.metricValues?.collapse
            AdManager.logAdMetricSimple(mraidClosedImpressionUrl, contentItem.flintAd, true, true)
            getFlipboardActivity().removeOnBackPressedListener(backListener)
        }

        // A missing script is loaded as an empty string.
        mraidView.loadScript(contentItem.script ?: "", contentItem.flintAd?.opensdk_preembedded ?: false)

        adApplied = true
    }

    fun onRecycle() {
        // adApplied stays true after this, so this instance will not accept another ad.
        mraidView.destroy()
    }
}
