/*
 * Decides when the feed may fetch its next ad, fetches it, and hands each ready ad to the owner's
 * tryToPlaceAd callback. The placed-ad map belongs to the owner and is only read or trimmed here
 * through getPlacedAds. requestAd checks several gates in order: readiness, a fetch already in
 * flight, an ad already placed ahead, the maxAds limit, pacing and brand safety keys.
 * subscribeAdObservable then loads MRAID content and, on the main thread, builds VAST or DFP
 * persistent video views before emitting. The fields ready, pendingAd and requestDepth carry state
 * between calls: onAdConsumed raises the depth, video ads keep ready false until markReady, and
 * discardUnseenAds, clearPlacedAds and replaceBrandSafetyAd reset parts of this state.
 */
package flipboard.service

import adconfig.AdQueryConfig
import oh.AdSessionTracker
import ads.AdHelper
import ads.BrandSafetyKeys2
import ads.destroyAdView
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.view.ViewCompat
import app.experiments.FeatureFlags
import flipboard.activities.FlipboardActivity
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.MessageBar
import flipboard.gui.MraidAdView
import flipboard.gui.PersistentVideoAdView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FlintObject
import flipboard.util.FlipboardLog
import flipboard.util.Logger
import helpers.findDfpAdUnit
import helpers.getNetworkAdsObservableDefaults
import helpers.getSingleAdObservableDefaults
import helpers.logNonFatal
import observers.EmptyObserver
import resources.DimenRes
import resources.LayoutRes
import io.reactivex.rxjava3.core.Observable
import toolbox.IntentUtil
import toolbox.getStringOrNull
import toolbox.observeOnMainThread
import toolbox.subscribeOnIo
import toolbox.subscribeOnMainThread
import io.reactivex.rxjava3.disposables.Disposable
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.concurrent.TimeUnit

/** The feed's ad manager under the names the ad views and helpers use. */
typealias FeedAdManager = AdManager2
typealias VideoAdManager = AdManager2

/**
 * maxAds of -1 removes the request-depth limit checked in isAdLimitReached. discardUnseenAds
 * clears a tailMap view of the map returned by getPlacedAds, which removes those entries from that
 * map itself.
 */
class AdManager2(
    private val activity: FlipboardActivity,
    val fromBriefing: Boolean,
    private val maxAds: Int = -1,
    private val adQueryConfig: AdQueryConfig,
    private val getPlacedAds: () -> TreeMap<Int, AdManager.PlacedAd>,
    private val tryToPlaceAd: (AdManager.PlacedAd) -> Unit
) {
    /**
     * Settings here are shared by every instance: both video switches are read again on each
     * access, and the frequency-cap timestamp lives in global shared preferences.
     */
    companion object {
        val isDfpPersistentVideoEnabled: Boolean get() =
            PlayerConfig.current().enableBriefingDfpPersistentVideoAds
        val isVastEnabled: Boolean get() = FeatureFlags.shouldShowPersistentVideoAds()
        fun isVastVideoEnabled(): Boolean = isVastEnabled
        fun isDfpVideoEnabled(): Boolean = isDfpPersistentVideoEnabled
        /** Videos may start by themselves: the user's data setting has not turned autoplay off. */
        val isAutoplayEnabled: Boolean get() = !FlipboardManager.instance.networkManager.isOnDemandOrDisabled()

        /** A persistent video's impression is about to be logged: its frequency cap starts now. */
        fun notifyImpressionPending() = markPersistentVideoSeen()
        /**
         * Stores the current wall-clock time under the key that isPersistentVideoCapElapsed reads;
         * apply() writes it asynchronously.
         */
        fun markPersistentVideoSeen() {
            val prefs = getGlobalSharedPrefs().edit()
            prefs.putLong("last_persistent_video_ad_seen", System.currentTimeMillis())
            prefs.apply()
        }
        /**
         * With the key removed, the cap check reads the default 0, so the elapsed time equals the
         * current epoch time and the cap counts as passed.
         */
        fun clearPersistentVideoSeen() {
            val prefs = getGlobalSharedPrefs().edit()
            prefs.remove("last_persistent_video_ad_seen")
            prefs.apply()
        }
    }
    /**
     * Counts ads consumed since the last clearPlacedAds. Requests send it plus one, and it drives
     * both getAdPacing and the maxAds limit.
     */
    private var requestDepth: Int = 0
    /**
     * Holds the ad last handed to tryToPlaceAd until onAdConsumed or discardUnseenAds clears it.
     * While it is set, requestAd retries placing it instead of fetching a new one.
     */
    private var pendingAd: AdManager.PlacedAd? = null
    /**
     * Non-null while a fetch stream is alive, which blocks requestAd. It is reset by doFinally and
     * by replaceBrandSafetyAd.
     */
    private var adSubscription: Disposable? = null
    /**
     * Five flags per ad, created lazily by getFiredQuartileMetrics and emptied by clearPlacedAds.
     */
    private val impressionFlags = HashMap<Ad, BooleanArray>()
    /**
     * False while a VAST or DFP persistent video ad is being built or shown. Only markReady,
     * clearPlacedAds, a non-video emission or the last branch of replaceBrandSafetyAd set it back
     * to true.
     */
    private var ready: Boolean = true

    /**
     * The override value is in seconds; the default "-1" selects the configured timeout. For
     * example, an override of "30" with the last video seen 40 s ago gives 30000 < 40000, so the
     * result is true. A non-numeric override makes parseInt throw.
     */
    private val isPersistentVideoCapElapsed: Boolean
        get() {
            val overrideValue = getGlobalSharedPrefs().getStringOrNull("pref_key_persistent_video_ad_frequency_cap_override")
                    ?: "-1"
            val delayOverridden = Integer.parseInt(overrideValue)
            val seconds = if (delayOverridden == -1) configSetting.ShowPersistentVideoTimeoutSeconds.toLong() else delayOverridden.toLong()
            return seconds * 1000 < (System.currentTimeMillis()
                    - getGlobalSharedPrefs().getLong("last_persistent_video_ad_seen", 0))
        }
    /**
     * Stamps each ad with the time since the request started, then picks the request style from
     * the first ad that is not a redirect. The batchSize parameter receives endIndex from
     * requestAd.
     */
    private fun toAdPage(startIndex: Int, batchSize: Int, section: Section,
                         brandSafetyKeys: BrandSafetyKeys2?, isPhone: Boolean, loadStartTime: Long, it: List<Ad>): Observable<AdManager.PlacedAd> {
        // Record how long loading took for each ad.
        for (ad in it) {
            ad.loadingTime = System.currentTimeMillis() - loadStartTime
        }

        // If every ad is a dfp_redirect, ad is null and the network-ads path below is used.
        val ad = it.firstOrNull { ad: Ad -> ad.sub_type != "dfp_redirect" }

        // An ad with flcpm set goes through the single-ad path; every other case uses the
        // network-ads path.
        if (ad?.flcpm != null) {
            return getSingleAdObservableDefaults(it, startIndex, batchSize, fromBriefing,
                    isPersistentVideoCapElapsed, true, adQueryConfig, section,
                    requestDepth = requestDepth + 1, brandSafetyKeys = brandSafetyKeys, isPhone = isPhone)
        }
        return getNetworkAdsObservableDefaults(it, startIndex, batchSize, fromBriefing,
                isPersistentVideoCapElapsed, true, adQueryConfig, section,
                requestDepth = requestDepth + 1, brandSafetyKeys = brandSafetyKeys, isPhone = isPhone)
    }

    /**
     * Throwing inside doOnNext turns an empty or missing ad list into an error of the stream, so
     * nothing from this response is placed.
     */
    private fun requireAds(it: FlintObject) {
        if (it.ads == null || it.ads!!.isEmpty()) {
            throw RuntimeException("No ads in result object")
        }
    }
    /**
     * The !! relies on requireAds having run earlier in the same chain.
     */
    private fun extractAds(it: FlintObject): List<Ad> = it.ads!!

    /**
     * Runs in two stages: first it waits for MRAID content, then it builds the video views on the
     * main thread. Each resulting ad is stored as pendingAd and offered for placement.
     */
    private fun subscribeAdObservable(
        adObservable: Observable<AdManager.PlacedAd>,
        section: Section, pageHeightDp: Int = 0, suppressFreeVideoAdPlacement: Boolean = false,
        floatingViewCoordinator: FloatingViewCoordinator
    ) {
        // Pacing is computed once, with the requestDepth current at subscription time, and written
        // into every ad this stream emits.
        val minItemsBeforeAdShown = getAdPacing(section.tocRemoteId)
        val adObservableAfterMraid = adObservable.flatMap { it: AdManager.PlacedAd ->
            val ad = it.ad
            // Only valid standard ads with MRAID items take this path; all other ads pass through
            // unchanged.
            if (ad.ad_type == "standard" && ad.item?.isMraidAd == true && ad.isValid) {
                // Make Ad item view, load contents and pass it down the stream.
                Observable.create<AdManager.PlacedAd> { emitter ->
                    val mraidItemHolder = MraidAdView(activity,
                        if (!fromBriefing) IntentUtil.getPixelsForDp(pageHeightDp.toFloat(), activity) else null)
                    // The emission waits for this load callback. If loading exceeds the configured
                    // timeout, the error is logged as an UNPLACED impression and as a non-fatal,
                    // and the stream ends.
                    mraidItemHolder.onMraidViewLoaded = {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    // The callback is assigned before setAd, so a load that finishes during setAd
                    // still reaches the emitter.
                    mraidItemHolder.setAd(ad.item)
                    it.mraidAdItemView = mraidItemHolder
                }.subscribeOnMainThread().timeout(configSetting.BriefingMraidAdsTimeoutSeconds.toLong(), TimeUnit.SECONDS)
                    .doOnError { error: Throwable ->
                        logImpression(ad, ad.impression_tracking_urls, AdManager.AdEvent2.UNPLACED)
                        logNonFatal(error)
                    }
            } else Observable.just(it)
        }
        // Fetching and MRAID work may finish off the main thread, so views are built only after
        // observeOnMainThread.
        adSubscription = adObservableAfterMraid.observeOnMainThread().flatMap { adHolder: AdManager.PlacedAd ->
            val adItem = adHolder.ad.item
            val adUnit = adItem?.dfpUnifiedNativeAd
            val refersTo = adItem?.refersTo

            return@flatMap when {
                // VAST ads are placed only when VAST is enabled and free video placement is not
                // suppressed. Otherwise they fall through to the later branches.
                adHolder.ad.isVast && isVastEnabled && !suppressFreeVideoAdPlacement -> { // Is the ad a VAST?
                    // Keeps requestAd idle until the video ad reports it is dismissed through
                    // markReady or notifyAdDismissed.
                    ready = false
                    // Programmatically inject VAST ad card into section contents.
                    Observable.create<AdManager.PlacedAd> { emitter ->
                        val adView = PersistentVideoAdView(activity,
                            if (fromBriefing) LayoutRes.persistent_video_ad_item_briefing else LayoutRes.persistent_video_ad_item)
                        val ad = adHolder.ad
                        adView.bindAd(this@AdManager2, section, ad, true)
                        adHolder.adViewHolder = adView
                        // An already laid-out view emits at once. Otherwise the first layout
                        // change emits, and the listener removes itself so the ad is emitted only
                        // once.
                        if (ViewCompat.isLaidOut(adView) && !adView.isLayoutRequested) {
                            emitter.onNext(adHolder)
                            emitter.onComplete()
                        } else {
                            adView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int,
                                                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                                    view.removeOnLayoutChangeListener(this)
                                    emitter.onNext(adHolder)
                                    emitter.onComplete()
                                }
                            })
                        }
                        // The layout listener is registered before the view is handed to the
                        // coordinator at the ad's position.
                        floatingViewCoordinator.addFloatingView(adView, adHolder.ad.position)
                    }
                }
                // This branch needs both the item and its refersTo; if either is missing, the ad
                // is handled as an ordinary ad by the else branch.
                adHolder.ad.isDfpPersistentVideo && adItem != null && refersTo != null &&
                    isDfpPersistentVideoEnabled && !suppressFreeVideoAdPlacement -> { // Is the ad a DFP Web video?
                    ready = false
                    Observable.create<AdManager.PlacedAd> { emitter ->
                        val dividerHeight = activity.resources.getDimensionPixelSize(DimenRes.persistent_video_ad_padding)
                        val adResourceId =
                            if (fromBriefing) LayoutRes.native_video_ad_item_briefing else LayoutRes.native_video_ad_item
                        // The view's height is capped at the page height only outside the
                        // briefing; in the briefing it has no maximum.
                        val height = if (fromBriefing) null else
                            IntentUtil.getPixelsForDp(pageHeightDp.toFloat(), activity)
                        val nativeAdView = NativeAdItemView.create(activity, adResourceId, true, maxHeight = height)
                        val adView = nativeAdView.wrapInNativeAdView()
                        if (!fromBriefing) adView.setPadding(adView.paddingLeft, dividerHeight,
                            adView.paddingRight, dividerHeight)
                        adView.setNativeAd(adUnit)
                        nativeAdView.bind(adItem, section)
                        // Clicks are logged with the click values of the refersTo item, not the
                        // placed ad.
                        nativeAdView.setOnClickListener {
                            AdManager.logAdClick(refersTo.clickValue,
                                refersTo.clickTrackingUrls, refersTo.flintAd, true)
                        }
                        // On the first session whose ad has no logged impression, this starts the
                        // frequency cap and logs the refersTo flintAd impression.
                        nativeAdView.onSessionBegun = {
                            if (!adHolder.ad.impressionLogged) {
                                markPersistentVideoSeen()
                                val flintAd = refersTo.flintAd
                                if (flintAd != null) {
                                    logImpression(flintAd,
                                        flintAd.impression_tracking_urls, AdManager.AdEvent2.IMPRESSION, null, null)
                                }
                            }
                        }
                        // The floater holder is the view that is placed, and its view is the one
                        // checked for layout.
                        val adViewHolder = nativeAdView.floater()
                        adHolder.adViewHolder = adViewHolder
                        val adViewForSizeChecks = adViewHolder.getView()
                        if (ViewCompat.isLaidOut(adViewForSizeChecks) && !adViewForSizeChecks.isLayoutRequested) {
                            emitter.onNext(adHolder)
                            emitter.onComplete()
                        } else {
                            adViewForSizeChecks.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                override fun onLayoutChange(view2: View, left: Int, top: Int, right: Int, bottom: Int,
                                                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                                    view2.removeOnLayoutChangeListener(this)
                                    emitter.onNext(adHolder)
                                    emitter.onComplete()
                                }
                            })
                        }
                        // The coordinator's finish callback is the path back to ready for this ad
                        // type.
                        floatingViewCoordinator.addFloatingView(adViewHolder, adHolder.ad.position)
                        // DFP Web Video are not marked as ready for now. Do not retry until the current one completes.
                        floatingViewCoordinator.setOnFloatingViewFinished { markReady() }
                    }
                }
                else -> { // for Ads that neither are VAST nor DFP Web Videos.
                    // Ordinary ads leave fetching open, even if an earlier video ad had set ready
                    // to false.
                    ready = true
                    Observable.just(adHolder)
                }
            }
        }.doOnNext { adHolder: AdManager.PlacedAd ->
            adHolder.ad.min_items_before_shown = minItemsBeforeAdShown
            adHolder.ad.min_pages_before_shown = minItemsBeforeAdShown
            // pendingAd is set before tryToPlaceAd, so an ad that the callback does not consume is
            // retried by the next requestAd.
            pendingAd = adHolder
            tryToPlaceAd(adHolder)
        }.doFinally { adSubscription = null }.subscribeWith(EmptyObserver())
    }

    /**
     * Example: ads at 3, 10 and 20 with firstVisibleIndex 15 give an end of 15, so 3 and 10 are
     * checked. With firstVisibleIndex 25 the end is 20 and the bound is exclusive, so the last
     * placed ad is never returned.
     */
    fun getWebViewAdIndicesBefore(firstVisibleIndex:Int):Set<Int> {
        val lastAdIndex = getLastPlacedAdIndex()
        if (lastAdIndex < 0) {
            return emptySet()
        }
        val headEndIndex = minOf(firstVisibleIndex, lastAdIndex)

        val webViewAds = getPlacedAds().headMap(headEndIndex, false)
            .filter { entry -> entry.value.ad.item.isAdWithWebView() }
        if (webViewAds.isEmpty()) {
            return emptySet()
        }
        return webViewAds.keys
    }

    /**
     * Only ads holding web views are destroyed; the entries stay in the owner's map.
     */
    fun clearPlacedAds() {
        requestDepth = 0
        // Destroy the placed ads that hold web views
        val adsWithWebViews = getPlacedAds().values.filter { it.ad.item.isAdWithWebView() }
        adsWithWebViews.forEach { adHolder -> adHolder.destroyAdView() }
        impressionFlags.clear()
        ready = true
    }

    /**
     * Returns the index of the last placed ad
     * -1 if no ads have been placed
     */
    fun getLastPlacedAdIndex():Int {
        // An empty map has no last entry, which gives -1.
        val item = getPlacedAds().lastEntry()
        return item?.key ?: -1
    }

    fun getPlacedAdsRange(beginIndex: Int, includeBeginning: Boolean,
                          endIndex: Int, includeEnding: Boolean): Map<Int, AdManager.PlacedAd> {
        // A TreeMap subMap is a view of the map and throws IllegalArgumentException when
        // beginIndex is greater than endIndex.
        return getPlacedAds().subMap(beginIndex,includeBeginning, endIndex, includeEnding)
    }

    /**
     * The first call for an ad stores five false flags; later calls return the same array, so
     * callers can update it in place.
     */
    fun getFiredQuartileMetrics(ad: Ad) = impressionFlags.getOrPut(ad){BooleanArray(5)}

    fun logImpression(ad: Ad, trackingUrls: List<String>?, event: AdManager.AdEvent2,
                      sessionTracker: AdSessionTracker? = null, adView: View? = null) {
        // An ad already marked as logged is skipped, including its session tracker.
        if (ad.impressionLogged) {
            return
        }
        AdManager.logImpression(ad.impressionValue, event, trackingUrls, fromBriefing, ad, adView)
        // The session tracker is updated on the UI thread, after AdManager.logImpression has been
        // called.
        FlipboardManager.instance.runOnUiThread {
            if (sessionTracker != null) {
                sessionTracker.trackImpression()
            }
        }
    }

    /**
     * Checks if pre-requisites for fetching an ad are satisfied, then fetches an ad using the section, adQueryFeedId, start and end indices
     */
    fun requestAd(section: Section, adQueryFeedId: String, startIndex: Int, endIndex: Int, placedPageBegin: Int, itemsShownSinceLastAd: Int, suppressFreeVideoAdPlacement: Boolean, floatingViewCoordinator: FloatingViewCoordinator, brandSafetyKeysProvider: ((isPhone:Boolean)-> BrandSafetyKeys2?)?, isPhone:Boolean) {
        // On this device no ad is ever requested.
        if (FlipboardManager.instance.isSamsungFold) {
            return
        }

        //Phase 0 : Check that an ad may be requested now
        val adFetching = adSubscription != null
        // True when an ad is already placed after placedPageBegin, so the next ad is not needed
        // yet.
        val adFutureExists =  getLastPlacedAdIndex() > placedPageBegin
        // If any gate fails, the method returns without doing anything.
        if (ready && !adFetching && !adFutureExists && !isAdLimitReached) {
            // An unconsumed ad is offered again, and no new fetch is started.
            if (pendingAd != null) {
                tryToPlaceAd(pendingAd!!)
                return
            }

            //Phase 1 : Check the ad pacing. If the itemsShownSinceLastAd < minItemsShown, then return
            val minItemsBeforeAdShown = getAdPacing(section.tocRemoteId)
            // An adPrep of -1 disables the lead. Otherwise, pacing 8 with adPrep 3 needs 5 items,
            // and adPrep 10 gives -2, which is coerced to 0. Briefing requests skip this check.
            val adPrep = AdHelper.adPrepNgl
            if (!fromBriefing) {
                val minItemsShown = if (adPrep == -1) 0 else
                    (minItemsBeforeAdShown - adPrep).coerceIn(0, minItemsBeforeAdShown)
                val log = AdManager.log
                if (log.isEnabled) {
                    Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                        "Ad prep = $adPrep, Ad pacing = $minItemsBeforeAdShown, items shown since last ad = $itemsShownSinceLastAd")
                }
                if (itemsShownSinceLastAd < minItemsShown) {
                    return
                }
            }

            /**
             * This section is responsible for performing brand safety hints check and prepare keys to be used
             * in DFP call.
             */
            var brandSafetyTargetingKeys: BrandSafetyKeys2? = null
            // When brand safety is on, no request is made until the provider returns keys.
            if (AdHelper.isBrandSafetyEnabled(fromBriefing)) {
                brandSafetyTargetingKeys = brandSafetyKeysProvider?.invoke(isPhone)
                // If no brand safety keys are available yet, don't fetch an ad.
                if (brandSafetyTargetingKeys == null) {
                    return
                } else {
                    val log = AdManager.log
                    if (log.isEnabled) {
                        Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                            "Brand Safety tags " + brandSafetyTargetingKeys.tags +
                                    ", Keywords: " + brandSafetyTargetingKeys.keywords +
                                    ", Adjacent topics: " + brandSafetyTargetingKeys.adjacentTopics +
                                    ", Content Urls: " + brandSafetyTargetingKeys.contentUrls)
                    }
                }
            }
            /**
             * Load an ad either from DFP directly, or from Flint
             */
            if (getGlobalSharedPrefs().getBoolean("pref_key_enable_ad_fetch_toast", false)) {
                // Debug option to show a message when an ad is about to be fetched
                val toastMessage = if (fromBriefing) "Fetching next ad" else
                    "Fetching next ad after $itemsShownSinceLastAd items since last ad, Ad Prep=" + adPrep + " Ad Pacing=" + minItemsBeforeAdShown
                // This message is a debug aid controlled by a preference.
                MessageBar.show(activity, toastMessage)
            }

            // Watch for latency for the call made either to DFP or to Flint for NG Ads.
            val loadStartTime = System.currentTimeMillis()

            // Check if the DFP direct request for NG Ads is enabled.
            val dfpDirected = getGlobalSharedPrefs().getBoolean("pref_key_enable_dfp_direct_request", false)

            /**
             * Fetch ad from DFP or Flint
             */
            val adObservable = if (dfpDirected) {
                val log = AdManager.log
                if (log.isEnabled) {
                    Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                        "Requesting an Ad from DFP")
                }

                // The DFP path makes no network call here. It builds a one-ad redirect
                // placeholder, paced like real ads, and passes it to the network-ads path.
                val ad = Ad()
                ad.ad_type = "native"
                ad.sub_type = "dfp_redirect"
                val adItem = FeedItem()
                adItem.type = "dfp-redirect"
                ad.item = adItem
                ad.min_items_before_shown = minItemsBeforeAdShown
                ad.min_pages_before_shown = minItemsBeforeAdShown

                // endIndex is passed as the batch size, as in toAdPage.
                getNetworkAdsObservableDefaults(listOf(ad), startIndex, endIndex, fromBriefing,
                        isPersistentVideoCapElapsed, true, adQueryConfig, section,
                    requestDepth = requestDepth + 1, brandSafetyKeys = brandSafetyTargetingKeys, isPhone = isPhone)
            } else {
                val log = AdManager.log
                if (log.isEnabled) {
                    Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                        "Requesting an Ad from Flint")
                }
                // Not using DFP, fetch it from Flint including the brand safety params.
                val dependency = AdRequests.fetchAdQuery(adQueryFeedId,
                            null, null, 0, null, null,
                            null, null, null,
                            null,
                            null,
                            fromBriefing, true,
                            AdHelper.buildAdRequestParams(true, fromBriefing, requestDepth + 1, isPersistentVideoCapElapsed,
                                section.meta.adHints?.let {
                                    // if DFP Ad Unit needs be overridden
                                    findDfpAdUnit(it)
                                }, brandSafetyTargetingKeys, isPhone),
                            isPersistentVideoCapElapsed).subscribeOnIo()

                // get flint ads
                dependency.doOnNext { requireAds(it) }.map{ extractAds(it) }
                    .flatMap { toAdPage(startIndex, endIndex, section, brandSafetyTargetingKeys, isPhone, loadStartTime, it) }
            }

            // This call sets adSubscription, which blocks further requests until the stream
            // finishes.
            subscribeAdObservable(
                adObservable, section, endIndex, suppressFreeVideoAdPlacement, floatingViewCoordinator)
        }
    }

    /**
     * Lets requestAd fetch again after a persistent video ad.
     */
    fun markReady() {
        ready = true
    }

    /** The persistent video ad was closed or played to the end, so the next ad may be fetched. */
    fun notifyAdDismissed() = markReady()
    /**
     * Called when the pending ad has been consumed.
     */
    fun onAdConsumed() {
        // Advancing the depth changes the pacing and the limit for later requests. Clearing
        // pendingAd stops the retry in requestAd.
        requestDepth += 1
        pendingAd = null
    }
    /**
     * Replaces an ad that failed the brand safety check with its backup ad, or with a no-ad if it already was a retry ad.
     */
    fun replaceBrandSafetyAd(adHolder: AdManager.PlacedAd, section: Section, floatingViewCoordinator: FloatingViewCoordinator) {
        // Drops the pending ad and the in-flight reference so that a replacement stream can start.
        // The replacement is either the backup ad, a no-ad drop, or nothing with ready restored.
        pendingAd = null
        adSubscription = null
        var method = ""
        if (adHolder.backupAd != null) {
            // There is backup Ad for this one so just consume that.
            ready = false
            AdManager.log.info("> Replacing it with the Flint backup Ad")
            val backupAd = adHolder.backupAd!!
            // Sets the impression reason as Brand Safety Flint Ad.
            backupAd.impressionReason = "brand_safety_flint_ad"
            // The backup ad is requested with indices 0 and 0 and without brand safety keys.
            val adObservable = getNetworkAdsObservableDefaults(listOf(backupAd), 0, 0, fromBriefing,
                    isPersistentVideoCapElapsed, true, adQueryConfig, section,
                requestDepth = requestDepth + 1)
            method = "brand_safety_flint_ad"
            subscribeAdObservable(adObservable, section, floatingViewCoordinator = floatingViewCoordinator)
        } else if (adHolder.ad.impressionReason == "brand_safety_retry") {
            // This is already the Ad we got from retry, so just drop it.
            ready = false
            AdManager.log.info("> Replacing it with a no-ad, this is already a retry ad")
            val ad = adHolder.ad
            // Sets the impression reason as Brand Safety Dropped.
            ad.impressionReason = "brand_safety_dropped"
            // Turning the ad into a no-ad with no item lets the normal stream report it as
            // dropped.
            ad.ad_type = "no-ad"
            ad.item = null
            // Create a drop request so that the subscribeAdObservable can be used.
            val adObservable = getNetworkAdsObservableDefaults(listOf(ad), 0, 0, fromBriefing,
                    isPersistentVideoCapElapsed, true, adQueryConfig, section,
                requestDepth = requestDepth + 1)
            method = "brand_safety_dropped"
            subscribeAdObservable(adObservable, section, floatingViewCoordinator = floatingViewCoordinator)
        } else {
            // With no replacement, the next requestAd may fetch a fresh ad.
            ready = true
        }

        // Send analytics for ad dropped
        val analyticsData = Bundle()
        // The method field records which branch ran; in the last branch it keeps its initial
        // value.
        analyticsData.putString("content", adHolder.ad.sub_type)
        analyticsData.putString("content_type", adHolder.ad.item?.type ?: "")
        analyticsData.putString("method", method)
        FlipboardManager.instance.analytics.logEvent("brand_safety_ad_dropped", analyticsData)
    }
    /**
     * Discards the ads placed after the given index and logs them, and the pending ad, as unplaced.
     */
    fun discardUnseenAds(placedPageBegin: Int): Set<Int> {
        // Returns the removed indices in ascending order, because tailMap iterates in key order
        // and LinkedHashSet keeps insertion order.
        FlipboardLog.checkpoint("AdManager:discardUnseenAds")
        val removedIndices = LinkedHashSet<Int>()
        val unplacedAds: MutableList<AdManager.PlacedAd> = ArrayList()
        if (pendingAd != null) {
            unplacedAds.add(pendingAd!!)
        }
        pendingAd = null

        // The bound is exclusive, so the ad at placedPageBegin stays. Clearing the view removes
        // the later entries from the owner's map.
        val unseenAds = getPlacedAds().tailMap(placedPageBegin, false)
        for ((key, value) in unseenAds) {
            removedIndices.add(key)
            unplacedAds.add(value)
            value.destroyAdView()
        }
        unseenAds.clear()

        // This is the list that was removed from the map
        for (adHolder in unplacedAds) {
            // The pending ad and every removed ad are logged as UNPLACED, unless their impression
            // was already logged.
            logImpression(adHolder.ad, adHolder.ad.impression_tracking_urls, AdManager.AdEvent2.UNPLACED)
        }
        return removedIndices
    }

    fun getAdPacing(sectionId:String):Int {
        // Pacing depends on how many ads have been consumed so far.
        return AdManager.getAdPacingForSection(sectionId, requestDepth, true, false)
    }

    /**
     * Web-view ads are destroyed first; then any running fetch stream is disposed.
     */
    fun destroy() {
        clearPlacedAds()
        adSubscription?.dispose()
    }

    private val isAdLimitReached:Boolean
        get(){
            // For example, maxAds 3 is reached once three ads have been consumed, because
            // requestDepth is 3 at that point.
            return maxAds != -1 && requestDepth >= maxAds
        }
}
