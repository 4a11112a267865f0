/*
 * Decides whether a video should get a pre-roll ad and, when it should, fetches one and turns it
 * into an IMA ad tag URI. decidePrerollAd checks an ordered set of gates (fetch in progress, app
 * version, content duration, first play since foreground, frequency cap, random percentage) and
 * returns a deferred Observable. Subscribing runs fetchPrerollAd, which either emits the decision
 * at once or queries for an ad and hands the result to onFlintAdReceived or onFlintAdError. Every
 * path ends by emitting a PrerollInfo and completing. The pacing state is shared by the whole
 * object and updated by onAdEvent, onVideoChanged and the lifecycle subscription.
 */
package flipboard.service

import ads.AdHelper
import ads.BrandSafetyKeys
import com.google.ads.interactivemedia.v3.api.AdEvent
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent.PrerollReason
import flipboard.util.Logger
import app.feed.CrashReporter
import app.feed.NativeAdHelper
import app.feed.VideoAdHelper
import observers.EmptyObserver
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import toolbox.AppLifecycle
import toolbox.RxSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Manages pre-roll video ads.
 */
object PrerollAdManager {

    private val log = Logger.create("preroll_video_ad_manager")

    /**
     * Start time of the last STARTED ad event, which the frequency cap measures from; it stays 0
     * until an ad starts.
     */
    private var lastAdStartMillis = 0L
    /**
     * Non-null while a fetch is running, which decidePrerollAd reads as a fetch in progress;
     * doFinally clears it when the stream ends or is disposed.
     */
    private var adRequest: Disposable? = null
    /**
     * While false, the next decision requests an ad without the frequency cap or the random roll.
     */
    private var adStartedSinceForeground = false
    /**
     * Whether an ad was playing at the latest ad event; read by onVideoChanged.
     */
    private var adPlayingInFlight = false
    /**
     * Keeps repeat calls to subscribeLifecycle from adding more lifecycle subscribers.
     */
    private var lifecycleSubscribed = false


    private fun onLifecycleEvent(event: AppLifecycle.Event) {
        when (event) {
            is AppLifecycle.Event.Foregrounded -> {
                log.d("app foregrounded")
                // The first video after returning to the app therefore takes the first_video
                // branch.
                adStartedSinceForeground = false
            }
            is AppLifecycle.Event.Backgrounded -> Unit
        }
    }

    private fun fetchPrerollAd(
        shouldRequest: Boolean,
        feedItem: FeedItem,
        section: Section,
        prerollInfo: PrerollInfo,
        articlePackageItem: ObservableEmitter<PrerollInfo>
    ) {
        // With no request, the decided PrerollInfo is emitted and the stream completes without any
        // network call.
        if (shouldRequest) {
            val brandSafetyTargeting = buildAdTargeting(feedItem)
            // The query runs on the IO scheduler and its results are observed on the main thread;
            // storing the Disposable marks the fetch as in progress.
            adRequest = RxSchedulers.observeOnMain(
                RxSchedulers.subscribeOnIo(
                    AdRequests.fetchAdQuery(
                        section.tocRemoteId,
                        null,
                        null,
                        0,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        FlipboardManager.instance.isBoxer,
                        true,
                        AdHelper.buildAdRequestParams(
                            section.shouldAutoRefresh(),
                            FlipboardManager.instance.isBoxer,
                            0,
                            true,
                            section.meta.adHints?.let { NativeAdHelper.findDfpAdUnit(it) },
                            brandSafetyTargeting,
                            false
                        ),
                        adLocation = "preroll",
                    )
                )
            )
                .doOnNext { flintObject ->
                    if (flintObject.ads == null || flintObject.ads.isEmpty()) {
                        // Throwing turns an empty response into a stream error, so the fallback in
                        // onFlintAdError runs instead of nothing being emitted.
                        throw IllegalStateException("No ads in result object")
                    }
                }
                .map { flintObject -> flintObject.ads[0] }
                .doOnNext { flintAdResponse ->
                    onFlintAdReceived(
                        section,
                        feedItem,
                        brandSafetyTargeting,
                        prerollInfo,
                        articlePackageItem,
                        flintAdResponse
                    )
                }
                .doOnError { throwable ->
                    onFlintAdError(
                        section,
                        feedItem,
                        brandSafetyTargeting,
                        prerollInfo,
                        articlePackageItem,
                        throwable
                    )
                }
                .doFinally { clearAdRequest() }
                .subscribeWith(EmptyObserver<Any>())
        } else {
            articlePackageItem.onNext(prerollInfo)
            articlePackageItem.onComplete()
        }
    }

    private fun onFlintAdReceived(
        section: Section,
        feedItem: FeedItem,
        brandSafetyTargeting: BrandSafetyKeys?,
        prerollInfo: PrerollInfo,
        articlePackageItem: ObservableEmitter<PrerollInfo>,
        flintAdResponse: Ad,
    ) {
        log.d("[tryToLoadAd] received a flint ad -- type: ${flintAdResponse.ad_type}, subtype: ${flintAdResponse.sub_type}")
        // A null URI means no usable tag, which is reported in a fresh PrerollInfo with
        // failed_to_create_tag rather than the decided one.
        val adTagUri = VideoAdHelper.buildAdTagUri(
            section,
            feedItem,
            flintAdResponse,
            brandSafetyTargeting
        )
        if (adTagUri != null) {
            log.d("[tryToLoadAd] IMA ad tag URI created successfully: $adTagUri")
            // Only on success is the decided PrerollInfo, with its original reason, emitted with
            // the URI attached.
            prerollInfo.adTagUri = adTagUri
            articlePackageItem.onNext(prerollInfo)
        } else {
            log.d("[tryToLoadAd] failed to create IMA ad tag URI")
            articlePackageItem.onNext(PrerollInfo(PrerollReason.failed_to_create_tag))
        }
        // Completes after either branch, so the subscriber always sees the stream end.
        articlePackageItem.onComplete()
    }

    private fun onFlintAdError(
        section: Section,
        feedItem: FeedItem,
        brandSafetyTargeting: BrandSafetyKeys?,
        prerollInfo: PrerollInfo,
        articlePackageItem: ObservableEmitter<PrerollInfo>,
        throwable: Throwable,
    ) {
        // Flint request failed, fall back to fetching ad directly from GAM
        log.d("[tryToLoadAd] flint ad query failed, fall back to fetch from GAM", throwable)

        // Passing null for the ad builds the tag without a received ad, so a tag can still be made
        // when the query failed or returned no ads.
        val adTagUri = VideoAdHelper.buildAdTagUri(section, feedItem, null, brandSafetyTargeting)
        if (adTagUri != null) {
            log.d("[tryToLoadAd] fallback IMA ad tag URI created successfully: $adTagUri")
            prerollInfo.adTagUri = adTagUri
            articlePackageItem.onNext(prerollInfo)
        } else {
            log.d("[tryToLoadAd] failed to create fallback IMA ad tag URI")
            articlePackageItem.onNext(PrerollInfo(PrerollReason.failed_to_create_tag))
        }

        articlePackageItem.onComplete()

        // Reported after the emitter completes, so the subscriber already has its result.
        CrashReporter.logNonFatal(
            throwable,
            "preroll_video_ad_manager: Flint request failed"
        )
    }

    /**
     * A finished, failed or disposed fetch no longer blocks later decisions.
     */
    private fun clearAdRequest() {
        adRequest = null
    }

    /**
     * Returns null when brand safety is off; otherwise the URL set holds the first non-null of
     * h264URL, videoSiteURL and sourceURL, or is empty when all three are null.
     */
    fun buildAdTargeting(feedItem: FeedItem): BrandSafetyKeys? {
        return if (AdHelper.isBrandSafetyEnabled(FlipboardManager.instance.isBoxer)) {
            BrandSafetyKeys(
                feedItem.brandSafetyTags.toSet(),
                feedItem.brandSafetyKeywords.toSet(),
                feedItem.brandSafetyAdjacentTopics.toSet(),
                setOfNotNull(feedItem.h264URL ?: feedItem.videoSiteURL ?: feedItem.sourceURL)
            )
        } else {
            null
        }
    }

    fun subscribeLifecycle() {
        if (lifecycleSubscribed) {
            return
        }
        // Sends each app lifecycle event to onLifecycleEvent.
        AppLifecycle.events()
            .doOnNext { event -> onLifecycleEvent(event) }
            .subscribe()
        lifecycleSubscribed = true
    }

    fun onAdEvent(adEvent: AdEvent, wasPlaying: Boolean) {
        // Recorded on every event, including progress ticks, so it reflects the most recent event.
        adPlayingInFlight = wasPlaying
        // AD_PROGRESS fires repeatedly during playback, so it is left out of the log.
        if (adEvent.type != AdEvent.AdEventType.AD_PROGRESS) {
            log.d("ad event: ${adEvent.type.name}")
            adEvent.adData?.let { adData ->
                log.d("ad event log: $adData")
            }
        }
        // Only STARTED feeds pacing: it sets the frequency-cap clock and marks that an ad has run
        // since foregrounding.
        if (adEvent.type == AdEvent.AdEventType.STARTED) {
            lastAdStartMillis = System.currentTimeMillis()
            adStartedSinceForeground = true
        }
    }

    fun onVideoChanged() {
        // Switching videos mid-ad resets the foreground flag, so the next video takes the
        // first_video branch and requests an ad.
        if (adPlayingInFlight) {
            adPlayingInFlight = false
            adStartedSinceForeground = false
            log.d("video changed while playing ad, next video will have guaranteed ad")
        }
    }

    fun decidePrerollAd(section: Section, feedItem: FeedItem): Observable<PrerollInfo> {
        val secondsElapsedSinceLastAd = TimeUnit.MILLISECONDS.toSeconds(
            System.currentTimeMillis() - lastAdStartMillis
        )
        var shouldRequest = true
        // Branches are checked in order and the first match wins, so an in-progress fetch or an
        // old app version blocks a request even on the first video after foregrounding.
        val prerollInfo: PrerollInfo = when {
            adRequest != null -> {
                log.d("[tryToLoadAd] skip, another pre-roll video ad fetch is already in progress")
                shouldRequest = false
                PrerollInfo(PrerollReason.pre_roll_fetch_in_progress)
            }
            !AdHelper.isAppVersionAtLeast(AppConfig.current().prerollVideoMinAppVersion, false) -> {
                log.d("[tryToLoadAd] pre-roll video ads not enabled for current app version: 4.2.81 (requires ${AppConfig.current().prerollVideoMinAppVersion})")
                shouldRequest = false
                PrerollInfo(PrerollReason.incompatible_app_version)
            }
            // A duration of zero or below skips this gate; with a threshold of 60, a 30-second
            // video is skipped, while duration 0 moves on.
            feedItem.duration > 0 && feedItem.duration < AppConfig.current().prerollVideoAdMinContentDuration -> {
                log.d("[tryToLoadAd] skip since video duration is under given threshold of ${AppConfig.current().prerollVideoAdMinContentDuration}")
                shouldRequest = false
                PrerollInfo(PrerollReason.duration_threshold)
            }
            !adStartedSinceForeground -> {
                log.d("[tryToLoadAd] fetching pre-roll video ad, first attempt after opening/foregrounding app")
                PrerollInfo(PrerollReason.first_video)
            }
            // With a cap of 120 seconds and the last ad started 90 seconds ago, 90 < 120 gives
            // frequency_cap.
            secondsElapsedSinceLastAd < AppConfig.current().prerollVideoAdPacingMinSecondsBetweenAds -> {
                log.d("[tryToLoadAd] skip due to frequency cap, elapsed seconds since last ad: $secondsElapsedSinceLastAd (requires >= ${AppConfig.current().prerollVideoAdPacingMinSecondsBetweenAds})")
                shouldRequest = false
                PrerollInfo(PrerollReason.frequency_cap)
            }
            else -> {
                // The roll is 1 to 100 inclusive, so a percent of 25 requests on rolls 1 to 25; 0
                // never requests and 100 always does.
                val rolledNumber = (1..100).random()
                if (rolledNumber <= AppConfig.current().prerollVideoAdPacingPercentToCallAd) {
                    log.d("[tryToLoadAd] fetching pre-roll video ad, rolled a $rolledNumber (requires <= ${AppConfig.current().prerollVideoAdPacingPercentToCallAd} to load ad)")
                    PrerollInfo(PrerollReason.show_ad)
                } else {
                    log.d("[tryToLoadAd] lucky! no ad! rolled a $rolledNumber (requires <= ${AppConfig.current().prerollVideoAdPacingPercentToCallAd} to load ad)")
                    shouldRequest = false
                    PrerollInfo(PrerollReason.dont_show_ad)
                }
            }
        }

        // The fetch waits for subscription, and each subscription runs fetchPrerollAd again with
        // the same decision; adRequest is set only then.
        return Observable.create { articlePackageItem ->
            fetchPrerollAd(shouldRequest, feedItem, section, prerollInfo, articlePackageItem)
        }
    }

}
