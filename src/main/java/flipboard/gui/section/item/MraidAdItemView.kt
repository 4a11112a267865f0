/*
 * Hosts an MRAID ad inside a feed item and ties the ad's events to ad logging and navigation. bind
 * sizes the MraidView from the item, sets up its native actions (browser, dial, SMS, video),
 * expand and close handlers, then loads the item's script once. Each native action first logs a
 * click through openClickThrough before it acts. setVisibleToUser feeds HoldDurationTracker, whose
 * onHoldStarted starts the WebView session and logs the impression if it is not yet logged;
 * onDetachedFromWindow ends that session. onMeasure scales the ad down to fit and records the
 * scaled size that onLayout uses to center it, with the optional report icon placed at the bottom
 * end.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import ads.AdHelper
import flipboard.activities.FlipboardActivity
import flipboard.gui.ItemLayout
import flipboard.gui.bindView
import flipboard.gui.lazyViewDimen
import flipboard.mraid.MraidView
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ItemNavigator
import flipboard.util.UserAgentUtil
import app.feed.HoldDurationTracker
import helpers.getFlipboardActivity
import oh.WebViewSession
import res.ColorRes
import res.ColorRes2
import res.DimenRes
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import utils.ViewUtils
import utils.toPixels
import viewstate.ActiveStateSink

class MraidAdItemView(context: Context) : ItemLayout(context), ItemView, ActiveStateSink, HoldDurationTracker.HoldListener {
    private val itemSpaceOverflow: Int by lazyViewDimen(DimenRes.item_space_overflow)
    private val mraidView: MraidView by bindView(IdRes.mraid_view)

    /**
     * Receives active state from setVisibleToUser and calls back onHoldStarted and onHoldEnded on
     * this view.
     */
    private val impressionHelper = HoldDurationTracker(this)
    /**
     * Set only by bind, so bind must have run with a non-null item before getItem,
     * onDetachedFromWindow or onHoldStarted are used.
     */
    private lateinit var contentItem: FeedItem
    private val infoIcon: ImageView = ImageView(context)

    /**
     * Scaled ad size computed in onMeasure and read by onLayout to center the ad; not the view's
     * own measured size, which always takes the full spec.
     */
    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0
    private var lightBackground: Boolean = false
    /**
     * True when the item's size is exactly 1 by 1; such ads drop the padding and are stretched to
     * the full measure spec.
     */
    private var isTinyAd = false

    /**
     * Makes bind one-shot: later calls return at once, so the script is loaded and the handlers
     * are registered only once.
     */
    private var bound = false

    private val infoIconEnabled: Boolean = AdHelper.isAdReportButtonEnabled()

    private var onMraidViewLoadedCallback: (() -> Unit)? = null

    /** The WebView session tracker. */
    private var impressionTracker: WebViewSession? = null

    init {
        inflate(getContext(), LayoutRes.mraid_ad_item_view, this)
        // Vertical spacing above and below the ad, removed again in bind for tiny ads.
        setPadding(0, itemSpaceOverflow, 0, itemSpaceOverflow)
        if (infoIconEnabled) {
            infoIcon.setImageResource(DrawableRes.ic_ad_info)
            infoIcon.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val padding = resources.getDimensionPixelSize(DimenRes.info_icon_padding)
            infoIcon.setPadding(padding, padding, padding, padding)
            addView(infoIcon)
        }
        infoIcon.visibility = if (infoIconEnabled) View.VISIBLE else View.GONE
    }

    var onMraidViewLoaded: (() -> Unit)?
        get() = onMraidViewLoadedCallback
        set(callback) { onMraidViewLoadedCallback = callback }

    /**
     * Log clicks that are coming from buttons embedded in ad content.
     */
    private fun openClickThrough() {
        // Logs a click with the item's click value and tracking URLs; each native action calls
        // this before it opens anything.
        AdManager.logAdClickWithCallback(
                contentItem.clickValue,
                contentItem.clickTrackingUrls,
                contentItem.flintAd,
                contentItem.dfpNativeCustomTemplateAd,
                "celtraTag",
                false)
    }

    fun destroyMraidView() {
        mraidView.destroy()
    }

    override fun getItem(): FeedItem {
        return contentItem
    }

    override fun getView(): MraidAdItemView {
        return this
    }

    override fun bind(sectionLoadingReference: Section?, section: Section?, item: FeedItem?) {
        if (bound) return
        if (item == null) return
        contentItem = item
        // lightBackground only takes effect here if setLightBackground was called before bind.
        if (lightBackground) {
            setBackgroundColor(ViewUtils.getColor(context, ColorRes.light_background))
        }

        // Item size is converted to pixels for the ad's layout params; onMeasure later reads these
        // as the unscaled ad size.
        item.size?.let { size ->
            isTinyAd = size.width == 1 && size.height == 1
            val layoutParams = mraidView.layoutParams
            layoutParams.width = size.width.toPixels(getFlipboardActivity())
            layoutParams.height = size.height.toPixels(getFlipboardActivity())
        }
        if (isTinyAd) {
            setPadding(0, 0, 0, 0)
        }
        mraidView.setUserAgentFormatter(UserAgentUtil::formatFlipboardAndroidUserAgent)
        mraidView.setSupportedFeatures(listOf(MraidView.Feature.TEL, MraidView.Feature.SMS))
        mraidView.setMraidNativeFeatureOpenBrowser { url ->
            openClickThrough()
            AdManager.handleAdClick(getFlipboardActivity(), section, contentItem.flintAd, url)
        }
        mraidView.setMraidNativeFeatureCallTel { url ->
            openClickThrough()
            getFlipboardActivity().startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
        }
        mraidView.setMraidNativeFeatureSendSms { url ->
            openClickThrough()
            getFlipboardActivity().startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
        }
        mraidView.setMraidNativeFeaturePlayVideo { url ->
            openClickThrough()
            // we have no title, description, etc. so create a dummy item
            val dummy = FeedItem()
            dummy.setId(url)
            dummy.sourceURL = url
            dummy.type = "video"
            dummy.setDateCreated(System.currentTimeMillis())
            ItemNavigator.openItem(getFlipboardActivity(), dummy, "layout")
        }
        // Consumes the back press by closing the ad; added on expand and removed on close, so back
        // collapses an expanded ad rather than leaving the screen.
        val backHandler = FlipboardActivity.OnBackPressedListener {
            mraidView.close()
            true
        }
        // For pre-embedded ads a WebViewSession is created on the UI thread over the ad's WebView,
        // then the caller's loaded callback runs.
        mraidView.setMraidViewLoaded {
            contentItem.flintAd?.let {
                if (it.opensdk_preembedded) {
                    FlipboardManager.instance.runOnUiThread {
                        impressionTracker = WebViewSession.factory.create(mraidView.webView)
                    }
                }
            }
            onMraidViewLoaded?.invoke()
        }
        mraidView.setMraidViewExpanded {
            AdManager.logAdMetricSimple(contentItem.metricValues?.tap_to_expand, contentItem.flintAd, true, false)
            getFlipboardActivity().addOnBackPressedListener(backHandler)
        }
        mraidView.setMraidViewClosed {
            AdManager.logAdMetricSimple(contentItem.metricValues?.collapse, contentItem.flintAd, true, false)
            getFlipboardActivity().removeOnBackPressedListener(backHandler)
        }
        // A missing script loads as an empty string; the pre-embedded flag defaults to false when
        // the item has no flint ad.
        mraidView.loadScript(contentItem.script ?: "", contentItem.flintAd?.opensdk_preembedded ?: false)
        bound = true
        infoIcon.imageTintList =
            ColorStateList.valueOf(ViewUtils.themeColor(context, if (lightBackground) ColorRes2.tint_on_light else ColorRes2.tint_on_dark))
        infoIcon.setOnClickListener { view: View? ->
            AdHelper.showReportAdDialog(
                getFlipboardActivity(), section, item, this
            )
        }
    }

    override fun setClickListener(id: Int, listener: View.OnClickListener) {}

    fun isActionVisible(id: Int): Boolean = false

    fun isFullScreen(): Boolean = false

    override fun setVisibleToUser(visible: Boolean): Boolean {
        impressionHelper.setActive(visible)
        return visible
    }

    /**
     * The session is finished and dropped only once the impression has been logged.
     */
    override fun onDetachedFromWindow() {
        if (contentItem.flintAd?.impressionLogged == true) {
            impressionTracker?.finish()
            impressionTracker = null
        }
        super.onDetachedFromWindow()
    }

    override fun onHoldStarted() {
        // The session is started on every hold, but the impression is logged and tracked only
        // while flintAd.impressionLogged is false.
        contentItem.flintAd?.let { flintAd ->
            impressionTracker?.start()
            if (!flintAd.impressionLogged) {
                AdManager.logImpression(
                    flintAd.impressionValue, AdManager.AdEvent2.IMPRESSION,
                    flintAd.impression_tracking_urls,
                    false,
                    flintAd, this)
                impressionTracker?.trackImpression()
            }
        }
    }

    override fun onHoldEnded(holdDurationMillis: Long) {}

    /**
     * Centers the scaled ad in the padded content area: with content 1000 wide and a scaled width
     * of 600, viewLeft is paddingLeft plus 200.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentLeft = paddingLeft
        val contentTop = paddingTop
        val contentBottom = bottom - top - paddingBottom
        val contentRight = right - left - paddingRight
        val contentWidth = contentRight - contentLeft
        val contentHeight = contentBottom - contentTop
        val viewLeft = contentLeft + (contentWidth - measuredWidth) / 2
        val viewTop = contentTop + (contentHeight - measuredHeight) / 2
        ItemLayout.placeView(mraidView, viewTop, viewLeft, contentRight, Gravity.START)
        ItemLayout.placeEndView(infoIcon, contentBottom, contentLeft, contentRight, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val specWidth = MeasureSpec.getSize(widthMeasureSpec)
        val specHeight = MeasureSpec.getSize(heightMeasureSpec)
        // A tiny ad is measured at exactly the spec size and is neither scaled nor translated.
        if (isTinyAd) {
            measuredWidth = specWidth
            measuredHeight = specHeight
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY))
        } else {
            // Use the available space, scaled down to fit, if needed
            val availableWidth = specWidth - paddingLeft - paddingRight
            val availableHeight = specHeight - paddingTop - paddingBottom
            val mraidWidth = mraidView.layoutParams.width
            val mraidHeight = mraidView.layoutParams.height
            // Worked case: available 300 by 800 with a 600 by 300 ad gives widthScale 0.5; the ad
            // is wider than tall and 800 exceeds 150, so scale is 0.5 and the scaled size is 300
            // by 150.
            val widthScale = availableWidth.toFloat() / mraidWidth
            // Scale down uniformly according to available space, but only if that would make the ad smaller
            val scale = minOf(
                if (mraidWidth > mraidHeight && availableHeight > mraidHeight * widthScale) {
                    widthScale
                } else availableHeight.toFloat() / mraidHeight,
                1f
            )
            mraidView.scaleX = scale
            mraidView.scaleY = scale
            measuredWidth = (mraidWidth * scale).toInt()
            measuredHeight = (mraidHeight * scale).toInt()
            // Scaling pivots on the view's center, so shifting by half the size change moves the
            // scaled ad back to its layout origin: (300 - 600) / 2 gives -150.
            mraidView.translationX = (measuredWidth - mraidWidth) / 2f
            mraidView.translationY = (measuredHeight - mraidHeight) / 2f
            // The ad itself is measured at its unscaled size; only scaleX and scaleY shrink it on
            // screen.
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(mraidWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mraidHeight, MeasureSpec.EXACTLY))
        }
        measureChildView(infoIcon, widthMeasureSpec, heightMeasureSpec)
        // The item always takes the whole spec size; the ad's own area is held in measuredWidth
        // and measuredHeight.
        setMeasuredDimension(specWidth, specHeight)
    }

    /**
     * The icon tint updates at once, but the background color is applied only by a later bind.
     */
    fun setLightBackground(lightBackground: Boolean) {
        infoIcon.imageTintList =
            ColorStateList.valueOf(ViewUtils.themeColor(context, if (lightBackground) ColorRes2.tint_on_light
            else ColorRes2.tint_on_dark))
        this.lightBackground = lightBackground
    }
}
