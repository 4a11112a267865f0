/*
 * Presents a native ad feed item through a NativeAdItemView content view, wrapped in a Google
 * NativeAdView when full width. bind must run before getItem, since adItem is lateinit. bind
 * attaches the SDK ad and binds the content. It then sets click handling and a visibility-driven
 * viewability session that starts on show and is finished and rebuilt on hide. It also reveals the
 * wrapper and logs custom-template impressions once the content's session begins, and starts open
 * measurement for custom-format ads.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section
import res.DimenRes
import app.feed.ActivityUtils
import app.feed.CrashReporter
import oh.AdSessionTracker
import oh.NativeAdSession

class NativeAdItemView2(
        private val context: Context,
        isFullWidth: Boolean) : ItemView {

    private val paddingSide: Int = context.resources.getDimensionPixelSize(DimenRes.item_spacing)
    private val paddingBottom = context.resources.getDimensionPixelSize(DimenRes.item_padding_bottom)
    private val adContentView = NativeAdItemView.create(context, inlineLayout = true).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (!isFullWidth) {
            // Without a wrapper the content view carries the padding. In the full-width case the
            // wrapper carries it instead.
            setPadding(paddingSide, paddingSide, paddingSide, paddingBottom)
        }
    }

    /**
     * Hidden until the ad session begins (see onSessionBegun in bind), so an empty wrapper
     * never shows.
     */
    private val nativeAdView: NativeAdView? = if (isFullWidth) {
        adContentView.wrapInNativeAdView().apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setPadding(paddingSide, paddingSide, paddingSide, paddingBottom)
            visibility = View.GONE
        }
    } else {
        null
    }

    /**
     * getView and the open-measurement session both use this root: the wrapper when present,
     * otherwise the content view.
     */
    private val rootView: ViewGroup = nativeAdView ?: adContentView

    /**
     * Last visibility reported by onPageOffsetChanged, used to act only on transitions.
     */
    private var pageVisible = false

    private lateinit var adItem: FeedItem

    private var viewability: AdSessionTracker? = null

    /**
     * Creates a fresh session only when the ad has verification scripts. Otherwise the previous
     * value is kept, and bind nulls it before calling here.
     */
    private fun loadVerificationScripts() {
        val url = adItem.flintAd?.vendor_verification_scripts
        if (url != null) {
            viewability = NativeAdSession.create(adContentView, context, url, false)
        }
    }

    override fun setClickListener(id: Int, clickListener: View.OnClickListener) {
        // No-op
    }

    override fun getItem(): FeedItem {
        return adItem
    }

    override fun getView(): ViewGroup {
        return rootView
    }

    override fun isSticky(y: Int): Boolean {
        return false
    }

    fun isFullBleed(): Boolean {
        return false
    }

    override fun bind(fromSection: Section?, section: Section?, item: FeedItem?) {
        item ?: return

        adItem = item

        // An item without refersTo is stored but gets no ad, listeners or sessions.
        val ref = adItem.refersTo ?: return

        nativeAdView?.setNativeAd(adItem.dfpUnifiedNativeAd)
        adContentView.bind(adItem, section)

        // The content view handles clicks only when there is no wrapper and the ad is not a custom
        // template. Otherwise the listener is cleared, so no handler from an earlier bind remains.
        if (nativeAdView != null || ref.isDfpCustomTemplateAd) {
            adContentView.setOnClickListener(null)
        } else {
            adContentView.setOnClickListener {
                // Opens the ad first, then logs the click with the referred item's tracking
                // values.
                AdManager.handleAdClick(
                        ActivityUtils.getFlipboardActivity(adContentView),
                        section,
                        ref.flintAd,
                        ref.sourceURL
                )
                AdManager.logAdClick(
                        ref.clickValue,
                        ref.clickTrackingUrls,
                        ref.flintAd,
                        false
                )
            }
        }

        adContentView.onPageOffsetChanged = { visible ->
            viewability?.apply {
                // Hidden to visible starts the session and tracks an impression. Visible to hidden
                // finishes it and builds a new one for the next showing. Repeated values do
                // nothing, and with no session only pageVisible changes.
                when {
                    !pageVisible && visible -> {
                        start()
                        trackImpression()
                    }
                    pageVisible && !visible -> {
                        finish()
                        loadVerificationScripts()
                    }
                }
            }
            pageVisible = visible
        }

        adContentView.onSessionBegun = {
            nativeAdView?.visibility = View.VISIBLE
            val flintAd = adItem.flintAd
            if (flintAd != null) {
                // Impressions are logged here only for custom template ads that also have a flint
                // ad.
                if (adItem.dfpNativeCustomTemplateAd != null) {
                    AdManager.logImpression(
                            flintAd.impressionValue,
                            AdManager.AdEvent2.IMPRESSION,
                            flintAd.impression_tracking_urls,
                            false,
                            flintAd,
                            adContentView)
                }
            }
        }

        // Facebook and native_adx ads do not load vendor verification scripts here
        viewability = null
        // A null sub_type passes both checks, so scripts load whenever they exist.
        if (adItem.flintAd?.sub_type != "facebook" && adItem.flintAd?.sub_type != "native_adx") {
            loadVerificationScripts()
        }

        val customFormatId = adItem.dfpNativeCustomTemplateAd?.customFormatId
        // Open measurement starts for custom-format ads, except for the single format id excluded
        // here.
        if (customFormatId != null && customFormatId != "11863818") {
            // Starts the OpenMeasurement session for custom format ads
            try {
                adItem.dfpNativeCustomTemplateAd?.displayOpenMeasurement?.run {
                    setView(rootView)
                    start()
                }
            } catch (e: Exception) {
                // Logged as non-fatal instead of rethrowing
                adItem.dfpNativeCustomTemplateAd?.run {
                    // The message lists each available asset name with its text, joined by "-",
                    // followed by the format id.
                    CrashReporter.logNonFatal(
                            e,
                            "${this.availableAssetNames.joinToString("-") {"$it : ${this.getText(it)}"}} - ${this.customFormatId}")
                }
            }
        }
    }
}
