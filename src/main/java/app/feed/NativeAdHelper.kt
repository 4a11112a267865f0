/*
 * Loads one ad slot's ad through the Google Mobile Ads SDK (Ad Manager), the Amazon ads SDK, a
 * Facebook path, or an ad already in hand, and returns the outcome as an RxJava Observable of
 * PlacedAd. The public entry points call fetchAdObservable, which reads the limit-ad-tracking flag
 * on an IO thread, then builds targeting key-values on the main thread in buildAdRequest.
 * buildAdRequest routes each ad either to a banner-only AdManagerAdView request or to a single
 * AdLoader that registers native, custom-format, promoted, 1x1 and header-bidding handlers.
 * Whichever callback fires fills in the shared PlacedAd and its Ad and FeedItem in place, then
 * pushes the holder into a per-request ReplaySubject and completes it. Errors and config-driven
 * timeouts are turned into a "no-ad" placeholder by the entry points.
 */
package app.feed

import common.logToServer
import ads.AdHelper
import ads.BrandSafetyKeys2
import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.app.CcpaConsent
import flipboard.gui.section.item.BannerAdItemView
import flipboard.model.Ad
import flipboard.model.AdHints
import flipboard.model.AdUnit
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.FeedItemRenderHints
import flipboard.model.FeedItemStream
import flipboard.model.Image
import flipboard.service.AdManager
import flipboard.service.AdRequests
import flipboard.service.AdUnitOverrides
import flipboard.service.AppConfig
import flipboard.service.FeatureConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.VideoAdManager
import flipboard.service.globalNoBackupSharedPrefs
import flipboard.util.FlipboardLog
import flipboard.util.Logger
import flipboard.util.SstreamHelper
import flipboard.util.VideoPlaybackResolver
import util.AndroidUtil
import toolbox.hasElements
import util.observeOnComputation
import util.observeOnIo
import util.observeOnMainThread
import util.subscribeOnIo
import rx.ObserverAdapter
import common.Optional
import app.experiments.ExperimentManager
import oh.AdFlags
import io.reactivex.rxjava3.subjects.ReplaySubject
import io.reactivex.rxjava3.subjects.Subject
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Contains functionality for handling unified DFP ad requests.
 */
/*
 * The ad query switches that [AdFlags] holds in order: 300x250 cards, 300x600 pages, 1x1 ads and
 * promoted collections. A section feed turns all four on, an article only the 300x600 page, and
 * the defaults leave promoted collections off.
 */
private val AdFlags.enable300x250: Boolean get() = allowSkip
private val AdFlags.enable300x600: Boolean get() = allowMute
private val AdFlags.enable1x1: Boolean get() = allowFullscreen
private val AdFlags.enablePromotedCollection: Boolean get() = autoPlay

/**
 * Holds no state of its own; every request keeps its state in the PlacedAd, Ad and FeedItem
 * objects passed through it and in a subject created per call, so concurrent requests do not share
 * mutable fields here.
 */
object NativeAdHelper {

    /**
     * Builds the log tag from the logger: the main logger uses the bare Logger.tag, and any other
     * logger appends its name after a colon, so a logger named "ads" gives "<tag>: ads".
     */
    private fun logTag(log: Logger): String =
            if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}"

    /**
     * Requests a banner only, through one AdManagerAdView, and returns an Observable that emits
     * the filled holder once and completes, or errors. An empty or missing size list makes the
     * stream error at once, without a request. The view is created with the application context,
     * and loadAd runs before the Observable is returned, so a callback can fire before anyone
     * subscribes. Here the unit-id override replaces the unit id whole, without the comma
     * splitting done in handleUnifiedDFPAdQuery.
     */
    @JvmStatic
    fun handleDfpMraidAd(adHolder: AdManager.PlacedAd, section: Section?, fromBriefing: Boolean,
                         adSizes: List<DfpAdSize>? = null,
                         targetingKeyValues: Map<String, Any>? = null): Observable<AdManager.PlacedAd> {
        FlipboardLog.breadcrumb("NativeAdHelper:handleDfpMraidAd")
        if (AdManager.log.isEnabled) {
            Log.d(logTag(AdManager.log), "[ Loading DFP banner ad... ]")
        }

        // The override has to be written before the unit id is logged and copied into the view,
        // because both read it back from the item.
        AdUnitOverrides.gamUnitIdOverride?.let {
            adHolder.ad.item.setDfp_unit_id(it)
        }

        if (AdManager.log.isEnabled) {
            Log.d(logTag(AdManager.log), "DFP request info: Unit ID: ${adHolder.ad.item.getDfp_unit_id()}, Banner ad sizes: ${adSizes?.joinToString { "${it.width}x${it.height}" }}")
        }

        // A ReplaySubject keeps the emitted holder for a subscriber that arrives after the SDK
        // callback has already fired. toSerialized lets SDK callbacks and Rx threads call onNext,
        // onError and onComplete without overlapping.
        val adObservable = ReplaySubject.create<AdManager.PlacedAd>().toSerialized()
        if (adSizes.hasElements()) {
            val adView = AdManagerAdView(FlipboardManager.instance.appContext)
            adView.adUnitId = adHolder.ad.item.getDfp_unit_id()

            // Every requested size is offered to the same view, and the server picks one; for
            // example, [300x250, 300x600] lets either size fill the slot.
            adSizes?.let { sizes ->
                adView.setAdSizes(*sizes.map { AdSize(it.width, it.height) }.toTypedArray())
            }

            // Wall-clock start of the request, shared by both callbacks. They add elapsed
            // milliseconds to loadingTime with +=, so time already spent earlier, such as on the
            // Amazon key request, is kept.
            val start = System.currentTimeMillis()
            adView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    val errorCode = adError.code
                    if (AdManager.log.isEnabled) {
                        Log.d(logTag(AdManager.log), "DFP banner ad failed to load ($errorCode)")
                    }
                    adHolder.ad.loadingTime += System.currentTimeMillis() - start
                    // A failure is only forwarded while adObservable.hasObservers() is true. Otherwise the
                    // callback only adds to loadingTime.
                    if (!adObservable.hasObservers()) return
                    adObservable.onError(IOException("DFP Ad failed to load, error code $errorCode"))
                }

                override fun onAdLoaded() {
                    if (AdManager.log.isEnabled) {
                        Log.d(logTag(AdManager.log), "DFP banner ad loaded, ad size: ${adView.adSize}")
                    }

                    // loadingTime accumulates here as well, so success and failure are both timed.
                    adHolder.ad.loadingTime += System.currentTimeMillis() - start
                    // An empty string stands for "no response info", so later readers never see
                    // null.
                    adHolder.ad.mediationAdapterClassName = adView.responseInfo?.mediationAdapterClassName ?: ""

                    // The size list is narrowed to the size actually served. With [300x250,
                    // 300x600] requested and a 300x600 creative returned, the item keeps only
                    // [300x600], which the banner view then uses.
                    adHolder.ad.item.setDfp_ad_sizes(listOf(DfpAdSize(adView.adSize.width, adView.adSize.height)))
                    adHolder.ad.ad_type = "standard"
                    adHolder.ad.item.setType("mraid-adx")
                    // The loaded AdManagerAdView is handed to a BannerAdItemView bound to the
                    // item, and that view becomes holder.adView. The type was set to "mraid-adx"
                    // just before, so setAdReferenceOnItems links the item without wrapping it.
                    val adItemView = BannerAdItemView(FlipboardManager.instance.appContext)
                    adItemView.fromBriefing = fromBriefing
                    adItemView.publisherAdView = adView
                    adItemView.bind(null, section, adHolder.ad.item)
                    adHolder.adView = adItemView
                    setAdReferenceOnItems(adHolder)
                    // onNext followed by onComplete makes each request a single-value stream; the
                    // timeout below only fires if neither this nor an error arrives.
                    adObservable.onNext(adHolder)
                    adObservable.onComplete()
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    val item = adHolder.ad.item
                    // A click is logged only when the holder still has an item. The item's own
                    // click value, tracking URLs and Flint ad are used, not the fields on Ad.
                    if (item != null) {
                        AdManager.logAdClick(item.getClickValue(), item.getClickTrackingUrls(), item.getFlintAd(), fromBriefing)
                    }
                }
            }
            adView.loadAd(createAdManagerAdRequest(targetingKeyValues))
        } else {
            // This is reached when no supported size survived getDfpSupportedAdSize. The error is
            // reported to the server and sent into the subject, so subscribers see it at once.
            val e = IllegalStateException("device is not big enough to render any of our " +
                    "supported DFP banner ad size or this version is not supported")
            logToServer(e)
            adObservable.onError(e)
        }

        // The timeout is read from app config in seconds and starts per subscription. A
        // TimeoutException is logged to the server and then passed on, where the public entry
        // points turn it into a no-ad holder.
        val timeout = AppConfig.getConfigSetting().getDfpMraidAdsTimeoutSeconds()
        return adObservable.timeout(timeout, TimeUnit.SECONDS)
                .doOnError { e: Throwable ->
                    if (e is TimeoutException) {
                        logToServer(e, "DFP request timed out after $timeout seconds")
                    }
                }
    }

    /**
     * Handles a list that mixes an already-won Flint bid with a Google redirect. The first ad
     * whose sub_type is not "dfp_redirect" becomes the header-bidding candidate, and the first
     * "dfp_redirect" ad is the one requested. With [flint, dfp_redirect], flint is passed as
     * flintWinAd and dfp_redirect is fetched. If no redirect exists, a fresh Ad typed "no-ad" is
     * fetched instead. Any error ends as a no-ad holder built from ads.first(), so the list must
     * not be empty. Results are delivered on the computation scheduler.
     */
    @JvmStatic
    fun getSingleAdObservable(ads: List<Ad>, pageWidthDp: Int, pageHeightDp: Int, fromBriefing: Boolean,
                              canPlaceVideoAd: Boolean, isScrolling: Boolean, adQueryConfig: AdFlags,
                              section: Section? = null, flipmagItem: FeedItem? = null,
                              adPosition: Int = -1, brandSafetyTargetingKeys: BrandSafetyKeys2? = null,
                              isBrandSafetyRetry: Boolean = false): Observable<AdManager.PlacedAd> {
        val flintWinAd = ads.find { it.sub_type != "dfp_redirect" }
        val adToRequest = ads.find { it.sub_type == "dfp_redirect" } ?: Ad().apply { ad_type = "no-ad" }
        // Whether the Amazon keys are requested depends on separate disable flags for briefing and
        // non-briefing.
        val enableAmazonTam = isAmazonTamEnabled(fromBriefing)

        return fetchAdObservable(adToRequest,
                pageWidthDp, pageHeightDp, fromBriefing, canPlaceVideoAd, isScrolling, adQueryConfig,
                section, flipmagItem, enableAmazonTam = enableAmazonTam, adPosition = adPosition,
                flintWinAd = flintWinAd, brandSafetyTargetingKeys = brandSafetyTargetingKeys,
                isBrandSafetyRetry = isBrandSafetyRetry
        ).onErrorReturn { noAdHolderOnError(ads, it) }.observeOnComputation()
    }

    /**
     * Turns a failure into a result: the first ad of the list, not necessarily the one that
     * failed, is marked "no-ad" in place and wrapped. The stream then completes normally instead
     * of erroring.
     */
    private fun noAdHolderOnError(ads: List<Ad>, throwable: Throwable?): AdManager.PlacedAd {
        val noAd = ads.first()
        noAd.ad_type = "no-ad"
        return AdManager.PlacedAd(noAd)
    }

    /**
     * Builds a waterfall over the whole list, each ad fetched with the same page and targeting
     * inputs and without a Flint bid. When the feature flag disables the Open Measurement SDK,
     * every ad loses its verification scripts and preembedded flag before any request is built. If
     * all ads fail, the result is a no-ad holder made from ads.first(). The results arrive on the
     * computation scheduler.
     */
    @JvmStatic
    fun getNetworkAdsObservable(ads: List<Ad>, pageWidthDp: Int, pageHeightDp: Int, fromBriefing: Boolean,
                                canPlaceVideoAd: Boolean, isScrolling: Boolean, adQueryConfig: AdFlags,
                                section: Section? = null, flipmagItem: FeedItem? = null,
                                adPosition: Int = -1, brandSafetyTargetingKeys: BrandSafetyKeys2? = null,
                                isBrandSafetyRetry: Boolean = false): Observable<AdManager.PlacedAd> {
        if (FeatureConfig.current().getDisableOpenMeasurementSDK()) {
            ads.forEach { ad ->
                ad.vendor_verification_scripts = null
                ad.opensdk_preembedded = false
            }
        }

        val enableAmazonTam = isAmazonTamEnabled(fromBriefing)
        // ads[0] is read eagerly, so an empty list throws here, synchronously, instead of
        // producing an error in the stream.
        val firstOb: Observable<AdManager.PlacedAd> = fetchAdObservable(ads[0], pageWidthDp, pageHeightDp,
                fromBriefing, canPlaceVideoAd, isScrolling, adQueryConfig, section, flipmagItem,
                enableAmazonTam = enableAmazonTam, adPosition = adPosition,
                brandSafetyTargetingKeys = brandSafetyTargetingKeys, isBrandSafetyRetry = isBrandSafetyRetry)

        // Each following ad is only requested when the previous one fails.
        val networkAdObservable: Observable<AdManager.PlacedAd> = run {
            var ob = firstOb
            // fetchAdObservable is cold: its work starts from Observable.just only on
            // subscription. For three ads the chain is
            // f0.onErrorResumeNext(f1).onErrorResumeNext(f2). f1 is subscribed only after f0
            // errors, and f2 only after f1 errors. A success at any step ends the chain.
            for (i in 1 until ads.size) {
                val nextOb: Observable<AdManager.PlacedAd> = fetchAdObservable(ads[i],
                        pageWidthDp, pageHeightDp, fromBriefing, canPlaceVideoAd, isScrolling,
                        adQueryConfig, section, flipmagItem, enableAmazonTam = enableAmazonTam,
                        adPosition = adPosition, brandSafetyTargetingKeys = brandSafetyTargetingKeys,
                        isBrandSafetyRetry = isBrandSafetyRetry)
                // The Function type is spelled out to select the onErrorResumeNext overload that
                // takes a function of the error rather than a plain source.
                ob = ob.onErrorResumeNext(Function<Throwable, ObservableSource<AdManager.PlacedAd>> { nextObservable(nextOb, it) })
            }
            return@run ob
        }

        return networkAdObservable
                .onErrorReturn { noAdHolderOnNetworkError(ads, it) }
                .observeOnComputation()
    }

    /**
     * Returns the prepared next source unchanged; the previous error only decides that the next ad
     * is tried.
     */
    private fun nextObservable(nextOb: Observable<AdManager.PlacedAd>,
                               previousException: Throwable?): Observable<AdManager.PlacedAd> {
        return nextOb
    }

    /**
     * Same fallback as noAdHolderOnError: the first ad in the list is relabelled "no-ad" in place
     * and wrapped, whichever ad actually failed.
     */
    private fun noAdHolderOnNetworkError(ads: List<Ad>, throwable: Throwable?): AdManager.PlacedAd {
        val noAd = ads.first()
        noAd.ad_type = "no-ad"
        return AdManager.PlacedAd(noAd)
    }

    /**
     * Registers the 1x1 custom format on the loader. When it loads, the requested holder becomes a
     * "standard" ad whose item is an "mraid" item of size 1x1. The item carries the format ad, its
     * script text and a brand-safety flag that is set only when the "brand_safety" text equals
     * "1". The template's click callback only writes a debug log.
     */
    private fun addFsaCustomTemplate(builder: AdLoader.Builder, adHolder: AdManager.PlacedAd,
                                     adObservable: Subject<AdManager.PlacedAd>): AdLoader.Builder {
        return builder.forCustomFormatAd("11865507",
        { nativeAd ->
            if (AdManager.log.isEnabled) {
                Log.d(logTag(AdManager.log), "DFP unified request FSA custom template ad loaded")
            }

            // Template text is normalised by toStringOrNull, so a missing, blank or "_" LineItemID
            // is stored as null.
            val lineItemId = nativeAd.getText("LineItemID")?.toString()?.toStringOrNull()

            adHolder.ad.apply {
                ad_type = "standard"
                this.lineItemId = lineItemId
                item.apply {
                    setDfpNativeCustomTemplateAd(nativeAd)
                    setScript(nativeAd.getText("CeltraTag").toString())
                    setBrandSafetyAd(nativeAd.getText("brand_safety")?.toString() == "1")
                    setType("mraid")
                    setSize(flipboard.model.ads.AdSize(1, 1))
                }
            }

            // The item type is now "mraid", so this call attaches the holder and ad to the item
            // without wrapping it, and only then is the holder emitted.
            setAdReferenceOnItems(adHolder)
            adObservable.onNext(adHolder)
            adObservable.onComplete()
        },
        { nativeCustomFormatAd, clickLabel ->
            logFsaTemplateClick(nativeCustomFormatAd, clickLabel)
        })
    }

    /**
     * Registers the header-bidding format. When Ad Manager returns it, the ad served is the Flint
     * winning ad, not the requested holder: the format ad is stored on the Flint item, and a new
     * PlacedAd around the Flint ad is emitted. It is registered only when a Flint bid was sent
     * with the request.
     */
    private fun addHeaderBiddingTemplate(builder: AdLoader.Builder,
                                         adObservable: Subject<AdManager.PlacedAd>, flintWinAd: Ad): AdLoader.Builder {
        return builder.forCustomFormatAd("11863818",
        { nativeAd ->
            if (AdManager.log.isEnabled) {
                Log.d(logTag(AdManager.log), "DFP unified request header bidding ad loaded ${nativeAd.getText("Hide")}")
            }

            flintWinAd.item.setDfpNativeCustomTemplateAd(nativeAd)

            val flintAdHolder = AdManager.PlacedAd(flintWinAd)
            setAdReferenceOnItems(flintAdHolder)
            adObservable.onNext(flintAdHolder)
            adObservable.onComplete()
        },
        { nativeCustomFormatAd, clickLabel ->
            logFsaTemplateClick(nativeCustomFormatAd, clickLabel)
        })
    }

    /**
     * Makes one Ad Manager request that can come back as any of several formats. If the app
     * version is below the configured native minimum, it falls back to the banner-only
     * handleDfpMraidAd. Otherwise a single AdLoader gets handlers for native ads, plus
     * version-gated custom templates, promoted storyboard, promoted collection, 1x1, header
     * bidding and banners. Whichever handler the response triggers emits into one shared subject.
     * Passing adSizes as null registers no banner and no 1x1 template, which is how the
     * "native-adx" path asks for native formats only.
     */
    @JvmStatic
    fun handleUnifiedDFPAdQuery(adHolder: AdManager.PlacedAd, section: Section?, fromBriefing: Boolean,
                                pageWidthDp: Int, pageHeightDp: Int,
                                adSizes: List<DfpAdSize>? = null,
                                targetingKeyValues: Map<String, Any>? = null,
                                enablePromotedCollection: Boolean = false,
                                flintWinAd: Ad? = null, canOverrideDfpUnitId: Boolean = true): Observable<AdManager.PlacedAd> {
        val config = AppConfig.getConfigSetting()
        val dfpMinAppVersionNative: String = if (fromBriefing) {
            config.getDFPMinAppVersionNativeBriefing()
        } else {
            config.getDFPMinAppVersionNative()
        }

        if (!AdHelper.isAppVersionAtLeast(dfpMinAppVersionNative, fromBriefing)) {
            return handleDfpMraidAd(adHolder, section, fromBriefing, adSizes, targetingKeyValues)
        }

        if (AdManager.log.isEnabled) {
            Log.d(logTag(AdManager.log), "[ Loading DFP ad using native + banner unified request ... ]")
        }

        val adObservable = ReplaySubject.create<AdManager.PlacedAd>().toSerialized()

        // A comma-separated override picks one unit by position. With "a,b,c" and position 4,
        // floorMod(4, 3) = 1 gives "b". Position -1 gives floorMod(-1, 3) = 2, that is "c",
        // because floorMod never returns a negative index. Companion requests pass false and keep
        // their own unit.
        if (canOverrideDfpUnitId) {
            AdUnitOverrides.gamUnitIdOverride?.let {
                val unitIds = it.split(",")
                adHolder.ad.item.setDfp_unit_id(unitIds[Math.floorMod(adHolder.ad.position, unitIds.size)])
            }
        }

        if (AdManager.log.isEnabled) {
            Log.d(logTag(AdManager.log), "DFP request info: Unit ID: ${adHolder.ad.item.getDfp_unit_id()}, Banner ad sizes: ${adSizes?.joinToString { "${it.width}x${it.height}" }}")
        }

        // The loader copies the unit id here, so the override above must already be written.
        val builder = AdLoader.Builder(FlipboardManager.instance.appContext, adHolder.ad.item.getDfp_unit_id())

        // Native options (muted video) are set before the native handler is added; both go to the
        // same builder.
        builder.withNativeAdOptions(createNativeAdOptions())
        addNativeAdLoader(builder, adHolder, adObservable)

        val nativeTemplateConfig = AppConfig.getConfigSetting()
        val dfpMinAppVersionNativeTemplate: String = if (fromBriefing) {
            nativeTemplateConfig.getDFPMinAppVersionNativeCustomTemplateBriefing()
        } else {
            nativeTemplateConfig.getDFPMinAppVersionNativeCustomTemplate()
        }

        if (AdHelper.isAppVersionAtLeast(dfpMinAppVersionNativeTemplate, fromBriefing)) {
            addCustomTemplate(builder, adHolder, adObservable)
        }

        // This gate passes false for the briefing flag whatever fromBriefing is, while the other
        // gates pass fromBriefing through.
        val dfpMinAppVersionPromotedStoryboard: String = AppConfig.getConfigSetting().getDFPMinAppVersionPromotedStoryboardCustomTemplate()
        if (AdHelper.isAppVersionAtLeast(dfpMinAppVersionPromotedStoryboard, false)) {
            promotedStoryboardTemplate(builder, adHolder, adObservable, pageWidthDp, pageHeightDp)
        }

        val dfpMinAppVersionPromotedCollection: String = AppConfig.getConfigSetting().getDFPMinAppVersionPromotedCollectionCustomTemplate()
        if (enablePromotedCollection && AdHelper.isAppVersionAtLeast(dfpMinAppVersionPromotedCollection, fromBriefing)) {
            promotedCollectionTemplate(builder, adHolder, adObservable, pageWidthDp, pageHeightDp)
        }

        // aka 1x1 ads
        val dfpMinAppVersionFSA: String = AppConfig.getConfigSetting().getDFPMinAppVersionFSACustomTemplate()
        // The 1x1 template is added only when the caller's size list contains a 1x1 entry, and so
        // only when getDfpSupportedAdSize allowed it.
        if (adSizes?.any { it.width == 1 && it.height == 1 } == true &&
                AdHelper.isAppVersionAtLeast(dfpMinAppVersionFSA, fromBriefing)) {
            addFsaCustomTemplate(builder, adHolder, adObservable)
        }

        if (flintWinAd != null) {
            addHeaderBiddingTemplate(builder, adObservable, flintWinAd)
        }

        // Banner handling follows the size list; a null list means no banner can be returned by
        // this request.
        adSizes?.let {
            addBannerAdSizes(builder, it, adHolder, section, adObservable, fromBriefing)
        }

        val start = System.currentTimeMillis()
        builder.withAdListener(object : AdListener() {
            // The general listener runs alongside the format handler that emits. It adds the
            // elapsed time to the requested ad and, when a Flint bid was sent, to the Flint ad as
            // well. It also records that Flint ad on the holder.
            override fun onAdLoaded() {
                val loadingTime = System.currentTimeMillis() - start
                adHolder.ad.loadingTime += loadingTime
                flintWinAd?.let {
                    it.loadingTime += loadingTime
                    adHolder.flintWinAd = it
                }
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                val errorCode = adError.code
                if (AdManager.log.isEnabled) {
                    Log.d(logTag(AdManager.log), "DFP ad request failed to load, error code ($errorCode)")
                }
                adHolder.ad.loadingTime += System.currentTimeMillis() - start
                // With nothing subscribed, the failure only adds to loadingTime and nothing is
                // pushed into the subject.
                if (!adObservable.hasObservers()) return
                // With a Flint bid in hand, a failed Ad Manager request still fills the slot: the
                // Flint ad is served instead of an error. Error code 3 is the SDK's no-fill code.
                // It labels the impression with the bid, so a flcpm of 1.5 gives "GAM_nofill_1.5".
                if (flintWinAd != null) {
                    if (AdManager.log.isEnabled) {
                        Log.d(logTag(AdManager.log), "We serve Flint ad instead")
                    }
                    val flintAdHolder = AdManager.PlacedAd(flintWinAd)
                    setAdReferenceOnItems(flintAdHolder)
                    if (errorCode == 3) {
                        flintWinAd.impressionReason = "GAM_nofill_${flintWinAd.flcpm}"
                    }
                    adObservable.onNext(flintAdHolder)
                    adObservable.onComplete()
                } else if (adObservable.hasObservers()) {
                    adObservable.onError(IOException("DFP ad request failed to load, error code ($errorCode)"))
                }
            }

            // Clicks on any format loaded by this request are logged with the requested Ad's click
            // value and tracking URLs, not with the item's.
            override fun onAdClicked() {
                AdManager.logAdClick(adHolder.ad.click_value, adHolder.ad.click_tracking_urls, adHolder.ad, fromBriefing)
            }

            override fun onAdImpression() {
            }
        }).build()

        // The request is fired now, before the Observable is returned, which is why the subject
        // replays its result.
        builder.build().loadAd(createAdManagerAdRequest(targetingKeyValues))

        // The same configured timeout as the banner-only path covers every format registered
        // above.
        val timeout = AppConfig.getConfigSetting().getDfpMraidAdsTimeoutSeconds()
        return adObservable.timeout(timeout, TimeUnit.SECONDS)
                .doOnError { e: Throwable ->
                    if (e is TimeoutException) {
                        logToServer(e, "DFP request timed out after $timeout seconds")
                    }
                }
    }

    /**
     * Only logs the tap label; no click is reported from this template callback.
     */
    private fun logCustomTemplateClick(nativeCustomFormatAd: NativeCustomFormatAd, clickLabel: String?) {
        logFsaTemplateClick(nativeCustomFormatAd, clickLabel)
    }

    /**
     * Registers the generic native custom template; a successful load replaces the holder's item
     * with a wrapped item built from the template.
     */
    private fun addCustomTemplate(builder: AdLoader.Builder, adHolder: AdManager.PlacedAd,
                                  adObservable: Subject<AdManager.PlacedAd>): AdLoader.Builder {
        return builder.forCustomFormatAd("11778778",
                { nativeAd ->
                    onCustomTemplateLoaded(adHolder, adObservable, nativeAd)
                },
                { nativeCustomFormatAd, clickLabel ->
                    logCustomTemplateClick(nativeCustomFormatAd, clickLabel)
                }
        )
    }

    /**
     * TAM is on unless the disable flag for the matching context (briefing or regular) is set.
     */
    private fun isAmazonTamEnabled(fromBriefing: Boolean): Boolean {
        return if (fromBriefing) {
            !FeatureConfig.current().getDisableAmazonTAMBriefing()
        } else {
            !FeatureConfig.current().getDisableAmazonTAM()
        }
    }

    /**
     * Asks the Amazon ads SDK for bid key-values for a single 300x250 slot, adding the CCPA
     * privacy string when one is present. The Observable always emits exactly one map and
     * completes, and never errors from the SDK callback. A failure gives an empty map, so the Ad
     * Manager request that follows is still made, just without Amazon keys.
     */
    @JvmStatic
    fun getAmazonTamKeys(): Observable<Map<String, Any>> {
        return Observable.create<Map<String, Any>> { emitter ->
            val request = DTBAdRequest()
            CcpaConsent.ccpaUspString?.let {
                request.putCustomTarget("us_privacy", it)
            }
            // The slot follows the build (SstreamHelper.isBriefingBuild), not the fromBriefing
            // flag that callers pass elsewhere.
            val amazonTamSlotId: String = if (SstreamHelper.isBriefingBuild()) {
                "<amazon-tam-slot-id-briefing>"
            } else {
                "<amazon-tam-slot-id>"
            }
            // Only 300x250 is requested, which matches the check in buildAdRequest that calls this
            // only when 300x250 is among the supported sizes.
            request.setSizes(DTBAdSize(300, 250, amazonTamSlotId))
            request.loadAd(object : DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    if (AdManager.log.isEnabled) {
                        Log.d(logTag(AdManager.log), "Amazon TAM request failed, error: ${adError.message}")
                    }
                    emitter.onNext(emptyMap())
                    emitter.onComplete()
                }

                override fun onSuccess(adResponse: DTBAdResponse) {
                    // The SDK's custom parameters are passed on as-is and later merged under this
                    // code's own targeting keys.
                    val customParameters = adResponse.defaultDisplayAdsRequestCustomParams
                    if (AdManager.log.isEnabled) {
                        Log.d(logTag(AdManager.log), "Amazon TAM request loaded, custom parameters: ${customParameters.entries.joinToString { "${it.key}=${it.value}" }}")
                    }
                    emitter.onNext(customParameters)
                    emitter.onComplete()
                }
            })
        }
    }

    /**
     * Handles a loaded generic template. The line item id is normalised, and the item is replaced
     * by the two-level item from buildCustomTemplateItem, which sets the holder on both levels
     * itself. Because of that, setAdReferenceOnItems is not called here before the holder is
     * emitted.
     */
    private fun onCustomTemplateLoaded(adHolder: AdManager.PlacedAd, adObservable: Subject<AdManager.PlacedAd>,
                                       nativeAd: NativeCustomFormatAd) {
        if (AdManager.log.isEnabled) {
            Log.d(logTag(AdManager.log), "DFP unified request custom template ad loaded")
        }

        val lineItemId = nativeAd.getText("LineItemID")?.toString()?.toStringOrNull()

        adHolder.ad.item = buildCustomTemplateItem(nativeAd, adHolder)
        adHolder.ad.lineItemId = lineItemId
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    /**
     * Registers the promoted-collection template; it is only added when the query enables promoted
     * collections and the app version passes.
     */
    private fun promotedCollectionTemplate(builder: AdLoader.Builder, adHolder: AdManager.PlacedAd,
                                           adObservable: Subject<AdManager.PlacedAd>, pageWidthDp: Int,
                                           pageHeightDp: Int): AdLoader.Builder {
        return builder.forCustomFormatAd("11863184",
                { nativeAd ->
                    onPromotedCollectionLoaded(adObservable, adHolder, pageWidthDp, pageHeightDp, nativeAd)
                },
                { nativeCustomFormatAd, clickLabel ->
                    logPromotedCollectionClick(nativeCustomFormatAd, clickLabel)
                }
        )
    }

    /**
     * Treats "_" and blank strings as absent. For example, "_" and "  " both give null, while
     * "Acme" stays "Acme". Template fields use this so that empty placeholders are not shown as
     * text.
     */
    private fun String.toStringOrNull(): String? {
        if (this == "_" || isBlank()) {
            return null
        }
        return this
    }

    /**
     * Links the holder and its Ad into the item before it is emitted; a null item is left alone. A
     * group item keeps its type, and each of its children gets the same holder and ad. A single
     * item that is not video, mraid or mraid-adx is replaced on the Ad by a "native-ad" wrapper
     * from wrapFeedItemForAd.
     */
    private fun setAdReferenceOnItems(adHolder: AdManager.PlacedAd) {
        adHolder.ad.item?.let { item ->
            item.setAdHolder(adHolder)
            item.setFlintAd(adHolder.ad)
            if (item.isGroup()) {
                item.getItems()?.forEach {
                    it.setAdHolder(adHolder)
                    it.setFlintAd(adHolder.ad)
                }
            } else if (!item.isVideoAd() && !item.isMraidAd() && !item.isMraidAdx()) {
                // Video, mraid and mraid-adx items are not wrapped.
                adHolder.ad.item = wrapFeedItemForAd(item, adHolder)
            }
        }
    }

    /**
     * Reads the collection URL and its request parameters from the template, then fetches the
     * collection on an IO thread. The template callback returns at once, and the subject is
     * completed later from the fetch, or errored from it. A missing, blank or "_" collection URL
     * errors the request without a fetch.
     */
    private fun onPromotedCollectionLoaded(adObservable: Subject<AdManager.PlacedAd>, adHolder: AdManager.PlacedAd,
                                           pageWidthDp: Int, pageHeightDp: Int, nativeAd: NativeCustomFormatAd) {
        if (AdManager.log.isEnabled) {
            Log.d(logTag(AdManager.log), "DFP promoted collection ad loaded")
        }

        val fsaUnitId = nativeAd.getText("FSAUnitID")?.toString()?.toStringOrNull()
        val collectionUrl = nativeAd.getText("collection")?.toString()?.toStringOrNull()
        val lineItemId = nativeAd.getText("LineItemID")?.toString()?.toStringOrNull()
        val filter = nativeAd.getText("Filter")?.toString()?.toStringOrNull()
        val lang = nativeAd.getText("Lang")?.toString()?.toStringOrNull()

        if (AdManager.log.isEnabled) {
            Log.d(logTag(AdManager.log), "Promoted Collection data: $collectionUrl [Line Item ID]: $lineItemId [filter]: $filter [lang]: $lang")
        }

        if (collectionUrl == null) {
            adObservable.onError(IllegalStateException("Invalid Promoted collection"))
        } else {
            // The fetch is subscribed with ObserverAdapter and its result is forwarded only
            // through doOnNext and doOnError into the subject. The ad request's own subscriber
            // therefore waits on this fetch, bounded by the Ad Manager timeout.
            AdRequests.getAdPromotedApi(collectionUrl, lineItemId, filter, lang)
                    .subscribeOnIo()
                    .doOnNext { feedItemStream ->
                        onPromotedCollectionStream(adHolder, nativeAd, lineItemId, fsaUnitId, adObservable, pageWidthDp, pageHeightDp, feedItemStream)
                    }
                    .doOnError { throwable ->
                        propagateError(adObservable, throwable)
                    }
                    .subscribe(ObserverAdapter())
        }
    }

    /**
     * Uses the first streamed item that is a group with children as the collection. The collection
     * is decorated and stored as the holder's item, and the franchise id and type are copied from
     * it. With no FSA unit id the holder is emitted at once; otherwise a companion ad is loaded
     * first and the holder is emitted with it. A stream without such a group errors the request.
     */
    private fun onPromotedCollectionStream(adHolder: AdManager.PlacedAd, nativeAd: NativeCustomFormatAd,
                                           lineItemId: String?, fsaUnitId: String?,
                                           adObservable: Subject<AdManager.PlacedAd>, pageWidthDp: Int,
                                           pageHeightDp: Int, feedItemStream: FeedItemStream) {
        val collection = feedItemStream.getStream()?.firstOrNull { item ->
            item.isGroup() && item.getItems().hasElements()
        }

        if (collection != null) {
            adHolder.ad.item = getPromotedCollectionItem(collection, nativeAd)
            adHolder.ad.apply {
                this.lineItemId = lineItemId
                franchiseId = collection.getRemoteid()
                franchiseType = collection.getType()
            }

            setAdReferenceOnItems(adHolder)

            if (fsaUnitId == null) {
                adObservable.onNext(adHolder)
                adObservable.onComplete()
            } else {
                // The companion is a separate redirect request for the given unit, with no
                // section, no Amazon keys and no unit override. Its own failure drops the
                // collection (see onCompanionAdError).
                getSponsoredCompanionAd(null, fsaUnitId, pageWidthDp, pageHeightDp)
                        .observeOnComputation()
                        .doOnNext { dfpCompanionAd ->
                            onCompanionAdLoaded(adHolder, adObservable, dfpCompanionAd)
                        }
                        .doOnError { throwable ->
                            onCompanionAdError(adObservable, throwable)
                        }
                        .subscribe(ObserverAdapter())
            }
        } else {
            adObservable.onError(IllegalStateException("no collection is returned"))
        }
    }

    private fun logPromotedCollectionClick(nativeCustomFormatAd: NativeCustomFormatAd, clickLabel: String?) {
        logFsaTemplateClick(nativeCustomFormatAd, clickLabel)
    }

    /**
     * Attaches the loaded companion holder to the main ad and only then emits and completes, so
     * subscribers see both together.
     */
    private fun onCompanionAdLoaded(adHolder: AdManager.PlacedAd, adObservable: Subject<AdManager.PlacedAd>,
                                    dfpCompanionAd: AdManager.PlacedAd) {
        adHolder.ad.dfp_companion_ad = dfpCompanionAd
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    // The promoted collection is dropped when its companion ad fails to load.
    private fun onCompanionAdError(adObservable: Subject<AdManager.PlacedAd>, err: Throwable) {
        if (AdManager.log.isEnabled) {
            Log.d(logTag(AdManager.log), "promoted collection FSA failed to load, dropping promoted collection")
        }
        adObservable.onError(err)
    }

    /**
     * Forwards a failed collection fetch to the ad request unchanged.
     */
    private fun propagateError(adObservable: Subject<AdManager.PlacedAd>, err: Throwable) {
        adObservable.onError(err)
    }

    /**
     * Registers the promoted-storyboard template; handleUnifiedDFPAdQuery version-gates it without
     * regard to briefing.
     */
    private fun promotedStoryboardTemplate(builder: AdLoader.Builder, adHolder: AdManager.PlacedAd,
                                           adObservable: Subject<AdManager.PlacedAd>, pageWidthDp: Int,
                                           pageHeightDp: Int): AdLoader.Builder {
        return builder.forCustomFormatAd("11917292",
                { nativeAd ->
                    onPromotedStoryboardLoaded(adObservable, adHolder, pageWidthDp, pageHeightDp, nativeAd)
                },
                { nativeCustomFormatAd, clickLabel ->
                    logStoryboardClick(nativeCustomFormatAd, clickLabel)
                }
        )
    }

    /**
     * Same flow as the promoted collection, but the template's "StoryBoard" text names the content
     * to fetch, and the companion unit comes from "FSAUnitsID". A missing or blank value errors
     * the request before any fetch. The extra argument 1 is passed through to getAdPromotedApi as
     * given.
     */
    private fun onPromotedStoryboardLoaded(adObservable: Subject<AdManager.PlacedAd>, adHolder: AdManager.PlacedAd,
                                           pageWidthDp: Int, pageHeightDp: Int, nativeAd: NativeCustomFormatAd) {
        if (AdManager.log.isEnabled) {
            Log.d(logTag(AdManager.log), "DFP promoted storyboard ad loaded")
        }

        val fsaUnitId = nativeAd.getText("FSAUnitsID")?.toString()?.toStringOrNull()
        val promotedStoryboard = nativeAd.getText("StoryBoard")?.toString()?.toStringOrNull()
        val lineItemId = nativeAd.getText("LineItemID")?.toString()?.toStringOrNull()
        val filter = nativeAd.getText("Filter")?.toString()?.toStringOrNull()
        val lang = nativeAd.getText("Lang")?.toString()?.toStringOrNull()

        if (AdManager.log.isEnabled) {
            Log.d(logTag(AdManager.log), "Promoted storyboard data: $promotedStoryboard [Line Item ID]: $lineItemId [filter]: $filter [lang]: $lang")
        }

        if (promotedStoryboard.isNullOrBlank()) {
            adObservable.onError(IllegalStateException("Invalid Promoted storyboard"))
        } else {
            AdRequests.getAdPromotedApi(promotedStoryboard, lineItemId, filter, lang, 1)
                    .subscribeOnIo()
                    .doOnNext { feedItemStream ->
                        onPromotedStoryboardStream(adHolder, nativeAd, lineItemId, fsaUnitId, adObservable, pageWidthDp, pageHeightDp, feedItemStream)
                    }
                    .doOnError { throwable ->
                        propagateStoryboardError(adObservable, throwable)
                    }
                    .subscribe(ObserverAdapter())
        }
    }

    /**
     * Takes the first streamed item that is a section as the storyboard and decorates it with
     * sponsor data. With an FSA unit id it waits for a companion ad before emitting, and with none
     * it emits at once. If no section arrives, the request errors.
     */
    private fun onPromotedStoryboardStream(adHolder: AdManager.PlacedAd, nativeAd: NativeCustomFormatAd,
                                           lineItemId: String?, fsaUnitId: String?,
                                           adObservable: Subject<AdManager.PlacedAd>, pageWidthDp: Int,
                                           pageHeightDp: Int, feedItemStream: FeedItemStream) {
        val storyboard = feedItemStream.getStream()?.firstOrNull { item ->
            item.isSection()
        }

        if (storyboard != null) {
            adHolder.ad.item = getSponsoredStoryboardItem(storyboard, nativeAd)
            adHolder.ad.lineItemId = lineItemId

            setAdReferenceOnItems(adHolder)

            if (fsaUnitId == null) {
                adObservable.onNext(adHolder)
                adObservable.onComplete()
            } else {
                getSponsoredCompanionAd(null, fsaUnitId, pageWidthDp, pageHeightDp)
                        .observeOnComputation()
                        .doOnNext { dfpCompanionAd ->
                            onStoryboardCompanionLoaded(adHolder, adObservable, dfpCompanionAd)
                        }
                        .doOnError { throwable ->
                            onStoryboardCompanionError(adObservable, throwable)
                        }
                        .subscribe(ObserverAdapter())
            }
        } else {
            adObservable.onError(IllegalStateException("no storyboard is returned"))
        }
    }

    private fun logStoryboardClick(nativeCustomFormatAd: NativeCustomFormatAd, clickLabel: String?) {
        logFsaTemplateClick(nativeCustomFormatAd, clickLabel)
    }

    /**
     * Mirrors onCompanionAdLoaded: the companion is stored on the Ad before the single emit and
     * completion.
     */
    private fun onStoryboardCompanionLoaded(adHolder: AdManager.PlacedAd, adObservable: Subject<AdManager.PlacedAd>,
                                            dfpCompanionAd: AdManager.PlacedAd) {
        adHolder.ad.dfp_companion_ad = dfpCompanionAd
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    // The promoted storyboard is dropped when its companion ad fails to load.
    private fun onStoryboardCompanionError(adObservable: Subject<AdManager.PlacedAd>, throwable: Throwable) {
        if (AdManager.log.isEnabled) {
            Log.d(logTag(AdManager.log), "promoted storyboard FSA failed to load, dropping promoted storyboard")
        }
        adObservable.onError(throwable)
    }

    /**
     * Forwards a failed storyboard fetch to the ad request unchanged.
     */
    private fun propagateStoryboardError(adObservable: Subject<AdManager.PlacedAd>, throwable: Throwable) {
        adObservable.onError(throwable)
    }

    /**
     * Registers banner handling for the given sizes on the shared loader. A loaded banner view is
     * typed "mraid-adx", narrowed to the size actually served, wrapped in a BannerAdItemView and
     * emitted. Loading time is not added here; the loader's general AdListener does that.
     */
    private fun addBannerAdSizes(builder: AdLoader.Builder, adSizes: List<DfpAdSize>, adHolder: AdManager.PlacedAd,
                                 section: Section?, adObservable: Subject<AdManager.PlacedAd>,
                                 fromBriefing: Boolean): AdLoader.Builder {
        val viewLoadedListener = OnAdManagerAdViewLoadedListener { adManagerAdView ->
            if (AdManager.log.isEnabled) {
                Log.d(logTag(AdManager.log), "DFP unified request banner ad loaded")
            }

            // An empty string stands in when the SDK gives no response info, as in the other
            // paths.
            adHolder.ad.mediationAdapterClassName = adManagerAdView.responseInfo?.mediationAdapterClassName ?: ""

            adHolder.ad.ad_type = "standard"
            adHolder.ad.item.setType("mraid-adx")
            adHolder.ad.item.setDfp_ad_sizes(listOf(DfpAdSize(adManagerAdView.adSize.width, adManagerAdView.adSize.height)))

            val adItemView = BannerAdItemView(FlipboardManager.instance.appContext)
            adItemView.fromBriefing = fromBriefing
            adItemView.publisherAdView = adManagerAdView
            adItemView.bind(null, section, adHolder.ad.item)
            adHolder.adView = adItemView

            setAdReferenceOnItems(adHolder)

            adObservable.onNext(adHolder)
            adObservable.onComplete()
        }

        // Every allowed size is offered at once, for example 300x250 and 300x600, and the server
        // chooses one.
        val adSizesArray = adSizes.map { AdSize(it.width, it.height) }.toTypedArray()
        builder.forAdManagerAdView(viewLoadedListener, *adSizesArray)

        return builder.withAdManagerAdViewOptions(AdManagerAdViewOptions.Builder().build())
    }

    /**
     * Registers the plain native-ad handler. A loaded NativeAd records its mediation adapter name
     * and replaces the holder's item with the two-level item from buildNativeAdItem, which already
     * sets the holder, so the holder is emitted directly.
     */
    private fun addNativeAdLoader(builder: AdLoader.Builder, adHolder: AdManager.PlacedAd,
                                  adObservable: Subject<AdManager.PlacedAd>): AdLoader.Builder {
        return builder.forNativeAd { nativeAd ->
            if (AdManager.log.isEnabled) {
                // This only feeds the debug line: an ad counts as video when its media content
                // reports video.
                val adType = if (nativeAd.mediaContent?.hasVideoContent() == true) { "native video ad" } else { "native ad" }
                val responseInfo = nativeAd.responseInfo
                Log.d(logTag(AdManager.log), "DFP unified request $adType loaded from adapter: ${responseInfo?.mediationAdapterClassName ?: ""}")
            }

            adHolder.ad.mediationAdapterClassName = nativeAd.responseInfo?.mediationAdapterClassName ?: ""
            adHolder.ad.item = buildNativeAdItem(nativeAd, adHolder)

            adObservable.onNext(adHolder)
            adObservable.onComplete()
        }
    }

    /**
     * Returns a wrapper item of type "native-ad" whose refersTo is a synthetic "native-adx" item
     * built from the template's fields. The inner id uses the format ad's hashCode. The outer id
     * uses the ad id, so ad_id 42 gives "ad-42". Text fields pass through toStringOrNull, except
     * click_url, which is kept as the template gives it. Both levels point at the same holder and
     * format ad.
     */
    private fun buildCustomTemplateItem(customFormatAd: NativeCustomFormatAd, adHolder: AdManager.PlacedAd): FeedItem {
        val feedItem = FeedItem().apply {
            setId("synthetic-dfp-native-ad-${customFormatAd.hashCode()}")
            setType("native-adx")
            setDfpNativeCustomTemplateAd(customFormatAd)
            setTitle(customFormatAd.getText("headline")?.toString()?.toStringOrNull())
            setStrippedExcerptText(customFormatAd.getText("body")?.toString()?.toStringOrNull())
            setAuthorDisplayName(customFormatAd.getText("advertiser")?.toString()?.toStringOrNull())
            setCallToActionText(customFormatAd.getText("call_to_action")?.toString()?.toStringOrNull())
            setSourceURL(customFormatAd.getText("click_url")?.toString())
            setBrandSafetyAd(customFormatAd.getText("brand_safety")?.toString() == "1")

            // Image size comes from the drawable; with no drawable the width and height are 0
            // rather than unknown.
            customFormatAd.getImage("image")?.let { image ->
                setImage(Image(
                        original_url = image.uri.toString()
                ).apply {
                    setDrawable(image.drawable)
                    original_width = image.drawable?.intrinsicWidth ?: 0
                    original_height = image.drawable?.intrinsicHeight ?: 0
                })
            }

            // The logo becomes the author image with only its URL and drawable; its size is not
            // recorded.
            customFormatAd.getImage("logo")?.let { image ->
                setAuthorImage(Image(
                        original_url = image.uri.toString()
                ).apply {
                    setDrawable(image.drawable)
                })
            }

            setAdHolder(adHolder)
        }

        return FeedItem().apply {
            setType("native-ad")
            setRefersTo(feedItem)
            setId("ad-${adHolder.ad.ad_id}")
            setDfpNativeCustomTemplateAd(customFormatAd)
            setAdHolder(adHolder)
        }
    }

    /**
     * Builds the same two-level shape as buildCustomTemplateItem, but from a NativeAd's typed
     * fields. Only the first image is used, and only when it has a URI; width and height fall back
     * to 0 when it has no drawable.
     */
    private fun buildNativeAdItem(nativeAd: NativeAd, adHolder: AdManager.PlacedAd): FeedItem {
        val feedItem = FeedItem().apply {
            setId("synthetic-dfp-native-ad-${nativeAd.hashCode()}")
            setType("native-adx")
            setDfpUnifiedNativeAd(nativeAd)
            setTitle(nativeAd.headline?.toStringOrNull())
            setStrippedExcerptText(nativeAd.body?.toStringOrNull())
            setAuthorDisplayName(nativeAd.advertiser?.toStringOrNull())
            setCallToActionText(nativeAd.callToAction?.toStringOrNull())
            val image = nativeAd.images.firstOrNull()
            image?.uri?.let { uri ->
                setImage(Image(original_url = uri.toString()).also {
                    it.setDrawable(image.drawable)
                    it.original_width = image.drawable?.intrinsicWidth ?: 0
                    it.original_height = image.drawable?.intrinsicHeight ?: 0
                })
            }
            setAdHolder(adHolder)
        }

        return FeedItem().apply {
            setType("native-ad")
            setRefersTo(feedItem)
            setId("ad-${adHolder.ad.ad_id}")
            setDfpUnifiedNativeAd(nativeAd)
            setAdHolder(adHolder)
        }
    }

    /**
     * Hides the caret on the original item, then returns a "native-ad" wrapper that refers to it
     * and keeps its id, so lookups by id still find the slot. The wrapper carries the holder, the
     * Ad and any format ad of the original.
     */
    private fun wrapFeedItemForAd(item: FeedItem, adHolder: AdManager.PlacedAd): FeedItem {
        item.setHideCaretIcon(true)

        return FeedItem().apply {
            setType("native-ad")
            setRefersTo(item)
            setId(item.getId())
            setAdHolder(adHolder)
            setFlintAd(adHolder.ad)
            setDfpNativeCustomTemplateAd(item.getDfpNativeCustomTemplateAd())
        }
    }

    /**
     * Returns the first hint unit typed "dfp" that has a unit id, or null when none matches, in
     * which case the section has no unit of its own to offer.
     */
    @JvmStatic
    fun findDfpAdUnit(adHints: AdHints): AdUnit? {
        return adHints.getUnits().find { it.getType() == "dfp" && it.getUnit_id() != null }
    }

    /**
     * Builds the Ad Manager request from base keys first: connection, experiments, preinstall
     * flag, install promotion and CCPA string. Then the caller's map is merged with putAll, so a
     * caller key with the same name replaces a base one. has_location is written last and always
     * wins. Every value is sent through toString, so ad_position -1 becomes "-1", and a collection
     * becomes a multi-valued key.
     */
    private fun createAdManagerAdRequest(targetingKeyValues: Map<String, Any>?): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()
        val keyValues = mutableMapOf<String, Any>()
        keyValues["connection"] = FlipboardManager.instance.networkManager.getConnectionType()
        keyValues["experiments"] = ExperimentManager.getExperimentList()
        if (AndroidUtil.wasPreinstalled(FlipboardManager.instance.appContext)) {
            keyValues["bundle_status"] = "1"
        }

        val promotionId = if ("play-store" == "galaxy-store") "galaxystore" else {
            globalNoBackupSharedPrefs.getString("install_promotion_id", null)
        }
        promotionId?.let { keyValues["promotion"] = it }

        CcpaConsent.ccpaUspString?.let { keyValues["us_privacy"] = it }
        targetingKeyValues?.let { keyValues.putAll(it) }
        // "1" when a last known location exists, "0" otherwise; the same location, possibly null,
        // is also set on the request below.
        keyValues["has_location"] = if (LocationPrompts.getLastKnownLocation() == null) "0" else "1"

        // Add the key-value targeting pairs to builder.
        keyValues.forEach { entry ->
            when (val value = entry.value) {
                is Collection<*> -> {
                    builder.addCustomTargeting(entry.key, value.map { it.toString() })
                }
                else -> builder.addCustomTargeting(entry.key, value.toString())
            }
        }

        (keyValues["udid"] as? String)?.let {
            builder.setPublisherProvidedId(it)
        }

        if (AdManager.log.isEnabled) {
            Log.d(logTag(AdManager.log), "DFP request info: Targeting key/values: ${keyValues.entries.joinToString { "${it.key}=${it.value}" }}")
        }

        builder.setLocation(LocationPrompts.getLastKnownLocation())

        builder.setContentUrl("https://www.publisher.example")

        return builder.build()
    }

    /**
     * Native video creatives start muted; no other native option is changed.
     */
    private fun createNativeAdOptions(): NativeAdOptions {
        val videoOptions = VideoOptions.Builder()
                .setStartMuted(true)
                .build()
        return NativeAdOptions.Builder().setVideoOptions(videoOptions).build()
    }

    /**
     * Decorates the fetched collection item in place and returns that same object: advertiser
     * name, presenter, profile id as author username, and the brand-safety flag ("1" only). A
     * template logo becomes the group header image, and render hints are created when the item has
     * none.
     */
    private fun getPromotedCollectionItem(item: FeedItem, nativeAd: NativeCustomFormatAd): FeedItem {
        val presentedBy = nativeAd.getText("PresentedBy")?.toString()?.toStringOrNull()
        val presentedByLogo = nativeAd.getImage("logo")
        val advertiserName = nativeAd.getText("advertisername")?.toString()?.toStringOrNull()
        val profileId = nativeAd.getText("ProfileID")?.toString()?.toStringOrNull()
        val brandSafety = nativeAd.getText("brand_safety")?.toString() == "1"

        item.setDfpNativeCustomTemplateAd(nativeAd)
        item.setAdvertiserName(advertiserName)
        item.setPresentedBy(presentedBy)
        item.setAuthorUsername(profileId)
        item.setBrandSafetyAd(brandSafety)

        presentedByLogo?.let {
            val hints = item.getGroupRenderHints() ?: FeedItemRenderHints()
            hints.headerImage = Image(
                    original_url = it.uri.toString()
            )
            item.setGroupRenderHints(hints)
        }

        return item
    }

    /**
     * Decorates the fetched storyboard section in place and returns the same object. It sets the
     * sponsor name and URL, the presenter, dark and light logo URLs, and the branded-content and
     * click-out flags, each of which is true only for the text "1".
     */
    private fun getSponsoredStoryboardItem(item: FeedItem, nativeAd: NativeCustomFormatAd): FeedItem {
        val presentedBy = nativeAd.getText("Presentedby")?.toString()?.toStringOrNull()
        val sponsorUrl = nativeAd.getText("SponsorURL")?.toString()?.toStringOrNull()
        val sponsoredBy = nativeAd.getText("SponsorName")?.toString()?.toStringOrNull()
        val darkModeLogo = nativeAd.getImage("Logo")?.uri
        val lightModeLogo = nativeAd.getImage("logolightmode")?.uri
        val isBrandedContent = nativeAd.getText("Sponsored")?.toString()?.toStringOrNull() == "1"
        val isSponsoredItemUrlClickoutEnabled = nativeAd.getText("Sponsorurlclickout")?.toString()?.toStringOrNull() == "1"

        item.apply {
            setDfpNativeCustomTemplateAd(nativeAd)
            setSponsoredBy(sponsoredBy)
            setPresentedBy(presentedBy)
            setSponsorUrl(sponsorUrl)
            setSponsoredItemLogoImageUrlDarkMode(darkModeLogo?.toString())
            setSponsoredItemLogoImageUrlLightMode(lightModeLogo?.toString())
            setSponsoredByBrand(isBrandedContent)
            setSponsoredUrlClickout(isSponsoredItemUrlClickoutEnabled)
        }

        return item
    }

    /**
     * Lists the banner sizes a page can show. Each size needs its query flag and a passing minimum
     * version, and the page sizes are checked with a strict greater-than. For a 360x640 dp page
     * with every flag on, the result is [300x250, 300x600, 1x1]. At 360x500, 300x600 is left out,
     * and a page exactly 300 wide gets neither large size. 1x1 does not depend on the page size.
     */
    @JvmStatic
    fun getDfpSupportedAdSize(pageWidthDp: Int, pageHeightDp: Int, adQueryConfig: AdFlags, fromBriefing: Boolean): List<DfpAdSize> {
        val config = AppConfig.getConfigSetting()
        val dfpMinAppVersion: Map<String, String> = if (fromBriefing) {
            config.getDFPMinAppVersionBannerBriefing()
        } else {
            config.getDFPMinAppVersionBanner()
        }
        val result = ArrayList<DfpAdSize>()

        if (adQueryConfig.enable300x250 &&
                pageWidthDp > 300 &&
                pageHeightDp > 250 &&
                AdHelper.isAppVersionAtLeast(dfpMinAppVersion["300x250"], fromBriefing)) {
            result.add(DfpAdSize(300, 250))
        }

        if (adQueryConfig.enable300x600 &&
                pageWidthDp > 300 &&
                pageHeightDp > 600 &&
                AdHelper.isAppVersionAtLeast(dfpMinAppVersion["300x600"], fromBriefing)) {
            result.add(DfpAdSize(300, 600))
        }

        if (adQueryConfig.enable1x1 && AdHelper.isAppVersionAtLeast(dfpMinAppVersion["1x1"], fromBriefing)) {
            result.add(DfpAdSize(1, 1))
        }

        return result
    }

    /**
     * Builds the lazy pipeline shared by every entry point. Nothing runs until subscription. The
     * advertising-id lookup runs on an IO thread, and buildAdRequest runs on the main thread,
     * where the SDK loaders and views it creates are built and started. Defaults serve the
     * companion request: no section, no TAM, position -1.
     */
    private fun fetchAdObservable(ad: Ad, pageWidthDp: Int, pageHeightDp: Int, fromBriefing: Boolean,
                                  canPlaceVideoAd: Boolean, isScrolling: Boolean,
                                  adQueryConfig: AdFlags = AdFlags(), section: Section? = null,
                                  flipmagItem: FeedItem? = null, useSectionUnitId: Boolean = true,
                                  enableAmazonTam: Boolean = false, adPosition: Int = -1,
                                  flintWinAd: Ad? = null, brandSafetyTargetingKeys: BrandSafetyKeys2? = null,
                                  isBrandSafetyRetry: Boolean = false): Observable<AdManager.PlacedAd> {
        // The single 0 is just a trigger, so that the lookup below starts only when someone
        // subscribes.
        val start: Observable<Int> = Observable.just(0)
        return start.observeOnIo()
                .map { fetchAdvertisingId() }
                .observeOnMainThread()
                .flatMap { isLimitAdTrackingEnabled ->
                    buildAdRequest(ad, adPosition, flintWinAd, isBrandSafetyRetry, flipmagItem, section,
                            pageWidthDp, pageHeightDp, adQueryConfig, fromBriefing, isScrolling,
                            canPlaceVideoAd, brandSafetyTargetingKeys, useSectionUnitId, enableAmazonTam,
                            isLimitAdTrackingEnabled)
                }
    }

    /**
     * Prepares the Ad and its targeting keys, then picks the loading path from the ad type. First
     * the position is written onto the ad and any Flint bid, and a brand-safety retry sets the
     * impression reason. Unit-level key-values come from the magazine item's hints, or else the
     * section's. The chosen path's result then passes through an optional brand-safety fetch
     * before it is returned.
     */
    private fun buildAdRequest(ad: Ad, adPosition: Int, flintWinAd: Ad?, isBrandSafetyRetry: Boolean,
                               flipmagItem: FeedItem?, section: Section?, pageWidthDp: Int, pageHeightDp: Int,
                               adQueryConfig: AdFlags, fromBriefing: Boolean, isScrolling: Boolean,
                               canPlaceVideoAd: Boolean, brandSafetyTargetingKeys: BrandSafetyKeys2?,
                               useSectionUnitId: Boolean, enableAmazonTam: Boolean,
                               isLimitAdTrackingEnabled: Optional<String?>): ObservableSource<AdManager.PlacedAd> {
        if (AdManager.log.isEnabled) {
            Log.d(logTag(AdManager.log), "Ad position: $adPosition, ad type: ${ad.ad_type}, ad item type: ${ad.item?.getType()} ")
        }
        ad.setPosition(adPosition)
        flintWinAd?.setPosition(adPosition)
        if (isBrandSafetyRetry) {
            ad.impressionReason = "brand_safety_retry"
        }
        val adHolder = AdManager.PlacedAd(ad)

        val adHints = flipmagItem?.getAdhints() ?: section?.getMeta()?.adHints
        val adUnit = adHints?.let { findDfpAdUnit(it) }
        val supportedAdSizes = getDfpSupportedAdSize(pageWidthDp, pageHeightDp, adQueryConfig, fromBriefing)

        // Unit key-values are copied into a new map, so the keys added below do not change the
        // unit's own map.
        val targetingKeyValues: MutableMap<String, Any> = adUnit?.getKvs()?.toMutableMap() ?: LinkedHashMap()
        targetingKeyValues["ngl"] = if (isScrolling) "1" else "0"

        // Only set when an advertising id exists; otherwise the key is left out instead of sent
        // empty.
        isLimitAdTrackingEnabled.value?.let {
            targetingKeyValues["limit_ad_tracking"] = it
        }

        targetingKeyValues["ad_position"] = adPosition
        // Persistent video must be enabled, Flip TV playback eligible and the slot allowed to hold
        // video; all three must hold for "1".
        val autoplayVideoOk = VideoAdManager.isDfpPersistentVideoEnabled && VideoPlaybackResolver.isFlipTvEligible() && canPlaceVideoAd
        var shouldSendHeaderBidding = false
        targetingKeyValues["autoplay_video_ok"] = if (autoplayVideoOk) "1" else "0"

        // The Flint bid's bidder and ad id are always added when present. FLCPM is added, and the
        // bid is passed on to the loader, only when a price exists and the ad is not VAST or video
        // may auto-play. An override value replaces the real price.
        flintWinAd?.let { winningAd ->
            winningAd.flcpm?.let { flcpm ->
                if (AdManager.log.isEnabled) {
                    Log.d(logTag(AdManager.log), "flint header bidding: flcpm $flcpm ad_type ${winningAd.ad_type} sub_type ${winningAd.sub_type} ")
                }
                // A persistent video ad is only sent for bidding when video may auto-play.
                if (!winningAd.isVast() || autoplayVideoOk) {
                    targetingKeyValues["FLCPM"] = AdUnitOverrides.flcpmOverride ?: flcpm
                    shouldSendHeaderBidding = true
                }
            }

            winningAd.flint_bidder?.let {
                targetingKeyValues["flint_bidder"] = it
            }
            winningAd.flint_ad_id?.let {
                targetingKeyValues["flint_ad_id"] = it
            }
        }

        if (AdHelper.isBrandSafetyEnabled(fromBriefing)) {
            targetingKeyValues["brand_safety"] = "1"
        }

        // Only non-empty lists are added; as collections they become multi-valued keys in
        // createAdManagerAdRequest.
        brandSafetyTargetingKeys?.let {
            if (!it.tags.isEmpty()) {
                targetingKeyValues["brand_safety_tags"] = it.tags
            }
            if (!it.keywords.isEmpty()) {
                targetingKeyValues["keywords"] = it.keywords
            }
            if (!it.adjacentTopics.isEmpty()) {
                targetingKeyValues["adjacent_topics"] = it.adjacentTopics
            }
            if (!it.contentUrls.isEmpty()) {
                targetingKeyValues["content_urls"] = it.contentUrls
            }
        }

        if (isBrandSafetyRetry) {
            targetingKeyValues["brand_safety_fill"] = "1"
        }

        // Routing is tried in this order. Facebook ads go to their own loader. A "standard"
        // mraid-adx ad goes to the banner-only path, with sizes but none of the targeting built
        // above. A "native" native-adx ad goes to the unified loader without sizes, bid or
        // promoted collections. A native redirect with a unit id goes to the unified loader with
        // everything. Any other valid, non-third-party ad is served as is, and everything else
        // errors.
        val observable: Observable<AdManager.PlacedAd> = if (ad.isFacebookAd()) {
            FacebookAds.requestAd(adHolder, fromBriefing)
        } else if (ad.ad_type == "standard" && ad.item.isMraidAdx()) {
            handleDfpMraidAd(adHolder, section, fromBriefing, supportedAdSizes)
        } else if (ad.ad_type == "native" && ad.item.isNativeAdx()) {
            handleUnifiedDFPAdQuery(adHolder, section, fromBriefing, pageWidthDp, pageHeightDp, null,
                    targetingKeyValues, enablePromotedCollection = false, flintWinAd = null)
        } else if (ad.ad_type == "native" && ad.item != null && ad.item.isDfpRedirect() &&
                (adUnit != null || ad.item.getDfp_unit_id() != null)) {
            // The section's unit replaces the redirect's own unit when allowed. When
            // useSectionUnitId is false, as for companion ads, the given unit id is kept.
            if (useSectionUnitId && adUnit != null) {
                adHolder.ad.item.setDfp_unit_id(adUnit.getUnit_id())
            }
            // Amazon keys are fetched only when TAM is on and 300x250 is an allowed size, and the
            // fetch time is added to loadingTime. Because the right-hand map wins in Kotlin's map
            // plus, the code's own keys override Amazon keys with the same name.
            if (enableAmazonTam && supportedAdSizes.any { it.width == 300 && it.height == 250 }) {
                val amazonTamRequestStartTime = System.currentTimeMillis()
                getAmazonTamKeys()
                        .subscribeOnIo()
                        .flatMap { tamCustomTargetingKeyValues ->
                            ad.loadingTime += System.currentTimeMillis() - amazonTamRequestStartTime
                            handleUnifiedDFPAdQuery(adHolder, section, fromBriefing, pageWidthDp, pageHeightDp,
                                    supportedAdSizes, tamCustomTargetingKeyValues + targetingKeyValues,
                                    adQueryConfig.enablePromotedCollection,
                                    if (shouldSendHeaderBidding) flintWinAd else null, useSectionUnitId)
                        }
            } else {
                handleUnifiedDFPAdQuery(adHolder, section, fromBriefing, pageWidthDp, pageHeightDp,
                        supportedAdSizes, targetingKeyValues, adQueryConfig.enablePromotedCollection,
                        if (shouldSendHeaderBidding) flintWinAd else null, useSectionUnitId)
            }
        } else if (ad.isValid() && !ad.isThirdPartyNetworkAd()) {
            // A VAST ad is refused here unless the caller allows video in this slot; any other
            // valid ad is accepted.
            val canPlaceAd = !ad.isVast() || canPlaceVideoAd
            if (!canPlaceAd) {
                Observable.error<AdManager.PlacedAd>(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
            } else {
                setAdReferenceOnItems(adHolder)
                Observable.just(adHolder)
            }
        } else {
            Observable.error<AdManager.PlacedAd>(IllegalArgumentException("Unknown ad type: ${ad.ad_type}"))
        }

        // When ad.brandsafety is non-blank, brand safety keys are fetched and stored on the loaded
        // holder before it is emitted. A null or blank URL passes the loaded holder straight
        // through.
        return observable.flatMap { loadedAdHolder ->
            val brandSafetyUrl = ad.brandsafety
            if (brandSafetyUrl != null && brandSafetyUrl.isNotBlank()) {
                // If this fetch fails, the error replaces the already-loaded ad, and the entry
                // points turn it into a no-ad holder.
                AdRequests.fetchBrandSafetyKeys(brandSafetyUrl)
                        .doOnNext { loadedAdHolder.brandSafetyKeys = it }
                        .map { loadedAdHolder }
            } else {
                Observable.just(loadedAdHolder)
            }
        }
    }

    /**
     * Fetches a companion ad for a given unit id through the normal pipeline: a native redirect
     * with no briefing, video allowed, not scrolling and position -1. With useSectionUnitId false,
     * the unit is neither replaced by the section's nor overridden, and no Amazon keys are
     * requested.
     */
    fun getSponsoredCompanionAd(section: Section?, dfpUnitId: String, pageWidthDp: Int, pageHeightDp: Int): Observable<AdManager.PlacedAd> {
        val ad = Ad()
        ad.ad_type = "native"
        ad.sub_type = "dfp_redirect"
        ad.item = FeedItem("dfp-redirect").apply { setDfp_unit_id(dfpUnitId) }
        return fetchAdObservable(ad, pageWidthDp, pageHeightDp, false, true, false,
                section = section, useSectionUnitId = false, enableAmazonTam = false, adPosition = -1)
    }

    /**
     * There are three outcomes. An Optional of "1" or "0" (limit-ad-tracking) means an advertising
     * id exists. Optional(null) means the id is missing, the lookup threw or no info object was
     * returned (a stream cannot carry a plain null).
     */
    private fun fetchAdvertisingId(): Optional<String?> {
        var result: Optional<String?> = Optional(null)
        try {
            // The lookup blocks and is not allowed on the main thread, which is why
            // fetchAdObservable runs it on an IO thread.
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.app)
            if (adInfo != null) {
                result = if (adInfo.id != null) {
                    Optional(if (adInfo.isLimitAdTrackingEnabled) "1" else "0")
                } else {
                    Optional(null)
                }
            }
        } catch (e: Exception) {
            // Google Play Services may be unavailable; continue without the value.
            result = Optional(null)
        }
        return result
    }

    /**
     * Writes the tapped template's label to the debug log, only when the ad logger is enabled;
     * nothing else is recorded.
     */
    private fun logFsaTemplateClick(customFormatAd: NativeCustomFormatAd, clickLabel: String?) {
        if (AdManager.log.isEnabled) {
            Log.d(logTag(AdManager.log), "DFP tap on custom template, label: $clickLabel")
        }
    }
}
