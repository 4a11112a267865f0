/*
 * Gathers the helpers around feed ads: it resolves ad insertion and prep counts from preference
 * overrides or app config, builds the key-value map sent with each ad request and flattens it to
 * query strings, and reads the limit-ad-tracking flag with a cached, capped retry. The video
 * callbacks share the caller's quartile flag array, which trackQuartileMetrics updates so that
 * each quartile is reported only once. Ad reporting runs in a fixed sequence. An action sheet
 * picks a report type, a confirm dialog calls reportAd2, and the server reply may carry an upload
 * URL. uploadAdReport then sends a screenshot plus JSON copies of the item and the report body to
 * that URL.
 */
package ads

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.View
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.activities.FlipboardActivity
import flipboard.app.CcpaConsent
import flipboard.app.flipping.Screenshot
import flipboard.app.flipping.Screenshotter
import flipboard.gui.board.AdReportType
import flipboard.gui.board.AdReportType.broken
import flipboard.gui.board.AdReportType.deceptive
import flipboard.gui.board.AdReportType.fake_story
import flipboard.gui.board.AdReportType.inappropriate
import flipboard.gui.board.AdReportType.irrelevant
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.AdReportingBody
import flipboard.model.AdUnit
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.model.flapresponse.AdReportResponse
import flipboard.service.AdManager
import flipboard.service.AdManager.AdEvent2.IMPRESSION
import flipboard.service.AdManager2
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.PlayerConfig
import flipboard.service.Section
import flipboard.service.getGlobalNoBackupSharedPrefs
import flipboard.service.getGlobalSharedPrefs
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction.enter
import flipboard.toolbox.usage.UsageEvent.EventAction.exit
import flipboard.toolbox.usage.UsageEvent.EventCategory.general
import flipboard.toolbox.usage.UsageEvent.EventDataType.report_ad
import flipboard.util.Logger
import flipboard.util.VideoPlaybackResolver
import flipboard.util.saveBitmap
import flipboard.util.showToast
import helpers.IntentUtil
import helpers.getColor
import helpers.subscribeOnIo
import helpers.toJsonRequestBody
import helpers.toSingle
import app.settings.DebugSettingsFragment2
import app.experiments.ExperimentManager
import feed.ActionSheetDialog
import app.feed.CrashReporter
import app.feed.NativeAdHelper
import feed.setTitleFromResource
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import observers.EmptyObserver
import oh.VideoSession
import video.getDeviceVolume
import okhttp3.MediaType
import okhttp3.RequestBody
import data.TopicPackageItem
import io.reactivex.rxjava3.core.Observable
import res.ColorRes
import res.StringRes
import json.JsonUtil
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Optional

object AdHelper {
    private val log = Logger.create(AdHelper::class.java.simpleName)

    /**
     * The override is stored as a string in global prefs. The default "-1", or any value at or
     * below -1, falls back to the config range clamped to at least 1, so a config value of 0 gives
     * 1. An override of 0 or more is returned unchanged, because only the fallback is clamped.
     */
    @JvmStatic
    val adInsertionRangeFlipping: Int
        get() {
            var adInsertionRangeFlipping = getGlobalSharedPrefs().getString("pref_key_ad_insertion_range_override_flipping", "-1")?.toInt() ?: -1
            if (adInsertionRangeFlipping <= -1) {
                // never below 1
                adInsertionRangeFlipping = AppConfig.get().adInsertionRange.coerceAtLeast(1)
            }
            return adInsertionRangeFlipping
        }

    /**
     * Follows the same rule as the flipping range but uses the NGL key and config field. For
     * example, override "3" returns 3, while override "-5" falls back to adInsertionRangeNGL,
     * raised to 1 if lower.
     */
    @JvmStatic
    val adInsertionRangeNgl: Int
        get() {
            var adInsertionRangeNgl = getGlobalSharedPrefs().getString("pref_key_ad_insertion_range_override_ngl", "-1")?.toInt() ?: -1
            if (adInsertionRangeNgl <= -1) {
                // never below 1
                adInsertionRangeNgl = AppConfig.get().adInsertionRangeNGL.coerceAtLeast(1)
            }
            return adInsertionRangeNgl
        }

    /**
     * Resolves the override the same way as the ranges but without clamping, so a config adPrep of
     * 0 or below is returned as it is.
     */
    @JvmStatic
    val adPrepFlipping: Int
        get() {
            var adPrepFlipping = getGlobalSharedPrefs().getString("pref_key_ad_prep_override_flipping", "-1")?.toInt() ?: -1
            if (adPrepFlipping <= -1) {
                adPrepFlipping = AppConfig.get().adPrep
            }
            return adPrepFlipping
        }

    /**
     * The NGL counterpart of the prep count, with the same fallback and also unclamped.
     */
    val adPrepNgl: Int
        get() {
            var adPrepNgl = getGlobalSharedPrefs().getString("pref_key_ad_prep_override_ngl", "-1")?.toInt() ?: -1
            if (adPrepNgl <= -1) {
                adPrepNgl = AppConfig.get().adPrepNGL
            }
            return adPrepNgl
        }

    /**
     * The key-values as one URL query string, e.g. "ngl=1&tags=a,b": list values are joined with
     * commas, and null values are left out.
     */
    fun Map<String, Any?>.flattenToQueryString(): String =
        entries.filter { it.value != null }.joinToString("&") { (key, value) ->
            val text = if (value is Collection<*>) value.joinToString(",") else value.toString()
            // Both the key and the joined text pass through Uri.encode, so characters such as '&',
            // '=' and spaces inside a value are percent-encoded and cannot split the pair.
            android.net.Uri.encode(key) + "=" + android.net.Uri.encode(text)
        }

    /**
     * Builds the targeting map for one ad slot. Values are plain strings, numbers or lists; lists
     * are later joined with commas by flattenToQueryString or joinQueryParams. Keys whose
     * condition fails are left out rather than set to "0", except ngl and autoplay_video_ok, which
     * are always present.
     */
    @JvmStatic
    fun buildAdRequestParams(
        sectionNgl: Boolean,
        brandSafetyEnabled: Boolean,
        position: Int,
        videoAutoplaysOk: Boolean,
        adUnit: AdUnit?,
        brandSafetyKeys2: BrandSafetyKeys2?,
        brandSafetyFill: Boolean
    ): Map<String, Any?> {
        // Starts from a copy of the ad unit's own key-values, so the fixed keys written below
        // replace any kvs entry with the same name, while other entries pass through. A null unit
        // or null kvs starts with an empty map.
        val adRequestParams: MutableMap<String, Any?> = adUnit?.kvs?.toMutableMap() ?: mutableMapOf()
        adRequestParams["ngl"] = if (sectionNgl) "1" else "0"
        adRequestParams["ad_position"] = position
        // Autoplay is reported as "1" only when all three conditions hold: the global autoplay
        // setting, device eligibility and the caller's flag.
        val autoplayOk: Boolean = AdManager2.isAutoplayEnabled && VideoPlaybackResolver.isFlipTvEligible()
                && videoAutoplaysOk
        adRequestParams["autoplay_video_ok"] = if (autoplayOk) "1" else "0"
        // brandSafetyEnabled is passed on as the force override, which only changes the version
        // check inside isBrandSafetyEnabled; tablets and non-US locales still leave the key out.
        if (isBrandSafetyEnabled(brandSafetyEnabled)) {
            adRequestParams["brand_safety"] = "1"
        }
        // Each list is added only when it is non-empty, and it is stored as a list rather than a
        // joined string.
        brandSafetyKeys2?.let {
            if (it.tags.isNotEmpty()) {
                adRequestParams["brand_safety_tags"] = it.tags
            }
            if (it.keywords.isNotEmpty()) {
                adRequestParams["keywords"] = it.keywords
            }
            if (it.adjacentTopics.isNotEmpty()) {
                adRequestParams["adjacent_topics"] = it.adjacentTopics
            }
            if (it.contentUrls.isNotEmpty()) {
                adRequestParams["content_urls"] = it.contentUrls
            }
        }
        if (brandSafetyFill) {
            adRequestParams["brand_safety_fill"] = "1"
        }
        // The connection type and experiment list are read fresh on every call, so each request
        // reflects the current state.
        adRequestParams["connection"] = FlipboardManager.instance.networkManager.getConnectionType()
        adRequestParams["experiments"] = ExperimentManager.getExperimentList()

        // bundle status key value
        if (IntentUtil.isBundleStatusEnabled(FlipboardManager.instance.context)) {
            adRequestParams["bundle_status"] = "1"
        }
        val installTrackedId =
            if ("play-store" == "galaxy-store") {
                "galaxystore"
            } else {
                // When nothing is stored the value is null, and the promotion key is left out
                // below.
                getGlobalNoBackupSharedPrefs().getString("install_promotion_id", null)
            }
        if (installTrackedId != null) {
            adRequestParams["promotion"] = installTrackedId
        }

        // us_privacy is added only when a privacy string exists.
        CcpaConsent.getUsPrivacyString()?.let { adRequestParams["us_privacy"] = it }

        return adRequestParams
    }

    /**
     * Unlike flattenToQueryString, keys and values are not URL-encoded and null values are kept.
     * For example, mapOf("a" to listOf(1, 2), "b" to null) gives "a=1,2&b=null".
     */
    fun Map<String, Any?>.joinQueryParams(): String {
        return entries.joinToString(separator = "&") {
            val value = if (it.value is Collection<*>) {
                (it.value as Collection<*>).joinToString(",")
            } else {
                it.value
            }
            "${it.key}=${value}"
        }
    }

    /**
     * Holds the result of the last successful advertising ID lookup and stays empty until one
     * succeeds.
     */
    private var limitAdTrackingEnabled = Optional.empty<Boolean>()

    /**
     * Counts failed lookups. Once it reaches three, no more lookups run and the flag reads as
     * false, because nothing here resets the count.
     */
    private var adInfoErrorCount = 0

    /**
     * The cached Optional is captured when this method is called, not at subscription. The
     * advertising ID call runs inside map, so it runs on whatever thread the subscriber chooses.
     */
    fun observeLimitAdTracking(context: Context): Observable<Boolean> {
        return Observable.just(limitAdTrackingEnabled)
            .map { value -> fetchLimitAdTracking(context, value) }
    }

    private fun fetchLimitAdTracking(context: Context, value: Optional<Boolean>): Boolean {
        // Play Services is queried only when no value is cached and fewer than three errors have
        // occurred; otherwise the cached value is returned, or false when empty.
        return if (!value.isPresent && adInfoErrorCount < 3) {
            try {
                val result = Optional.of(AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled)
                limitAdTrackingEnabled = result
                result.get()
            } catch (e: Exception) {
                // Each failure counts toward the limit of three, and the caller gets false for
                // this attempt.
                adInfoErrorCount = adInfoErrorCount + 1
                val internalLog = Logger.main
                if (internalLog.isEnabled) {
                    // Picks the log tag: the plain tag for the main logger, or the tag plus the
                    // logger's name for any other. internalLog is Logger.main here, so the plain
                    // tag is used.
                    Log.d(
                        if (internalLog === Logger.main) Logger.tag else Logger.tag + ": " + internalLog.name,
                        "Play Services not available"
                    )
                }
                // retried on the next call
                limitAdTrackingEnabled = Optional.empty()
                false
            }
        } else {
            value.orElse(false)
        }
    }

    @JvmStatic
    fun isBrandSafetyEnabled(forceOverride: Boolean = false): Boolean {
        // Language and country are both compared with Locale.US, so en_GB and es_US both count as
        // non-US.
        val us = Locale.getDefault().language == Locale.US.language && Locale.getDefault().country == Locale.US.country
        // Tablets and non-US locales return false. Otherwise the version check below decides,
        // with forceOverride passed through as ignoreDate.
        return if (FlipboardManager.instance.isTablet || !us) {
            false
        } else {
            isAppVersionAtLeast(PlayerConfig.get().adBrandSafetyMinAppVersion, forceOverride)
        }
    }

    /**
     * Enabled unless app config sets disableAdReportButton.
     */
    fun isAdReportButtonEnabled() = !AppConfig.get().disableAdReportButton

    /**
     * Fired when the video ad is paused
     */
    @JvmStatic
    @Synchronized
    fun onAdPaused(adMetricValues: AdMetricValues?, ad: Ad?, trackings: List<Tracking>?, trackVideoEvents: Boolean) {
        // Logs the pause metric, then fires the URLs of the first tracking entry that has a pause
        // list. Null trackings skip the URL step.
        AdManager.logAdMetricSimple(adMetricValues?.pause, ad, true, trackVideoEvents)
        fireTrackingUrls(trackings?.find { it.pause != null }?.pause)
    }


    /**
     * Fires every quartile up to the given position that hasn't been fired yet
     */
    @JvmStatic
    fun trackQuartileMetricsSimple(
            item: FeedItem?,
            position: Int,
            adMetricValues: AdMetricValues?,
            videoSession: VideoSession?,
            duration: Float,
            context: Context?,
            trackings: List<Tracking>?,
            firedQuartileMetrics: BooleanArray,
            trackVideoEvents: Boolean,
            trackVideoPing: Boolean
    ) {
        // Delegates with persistent set to false, so the persistent-ad analytics events are never
        // logged from this path.
        trackQuartileMetrics(
            item,
            position,
            adMetricValues,
            videoSession,
            duration,
            context,
            trackings,
            firedQuartileMetrics,
            trackVideoEvents,
            trackVideoPing,
            false
        )
    }

    /**
     * Fires every quartile up to the given position that hasn't been fired yet
     */
    @JvmStatic
    @Synchronized
    fun trackQuartileMetrics(
            item: FeedItem? = null,
            position: Int,
            adMetricValues: AdMetricValues?,
            videoSession: VideoSession? = null,
            duration: Float = 0f,
            context: Context? = null,
            trackings: List<Tracking>?,
            firedQuartileMetrics: BooleanArray,
            trackVideoEvents: Boolean,
            trackVideoPing: Boolean,
            persistent: Boolean = false
    ) {
        // Positions outside 0..100 are reported as non-fatal and ignored. This also keeps position
        // / 25 within 0..4 for indexing, so the flag array needs at least five entries.
        if (position !in 0..100) {
            CrashReporter.logNonFatal(IllegalStateException("Position percentage is wrong $position"))
            return
        }

        // allow checking the first (start), second (0.25), third (0.5),
        // fourth (0.75), or fifth (1.0) quartile
        val quartilesToFire = mutableListOf<Int>()
        // Walks back from the current quartile and stops at the first one already fired. For
        // example, position 60 gives index 2; with only flag 0 set, the list becomes [2, 1] and
        // quartile 0 is not revisited.
        for (i in position / 25 downTo 0) {
            if (firedQuartileMetrics[i]) {
                // already fired
                break
            }
            // Indices are collected in descending order, so when several quartiles are caught up
            // at once the later quartile's events fire first.
            quartilesToFire.add(i)
        }
        quartilesToFire.forEach {
            // Flags are set only when metric values exist. With null adMetricValues nothing is
            // logged or marked, so the same quartiles are attempted again on the next call.
            if (adMetricValues != null) {
                firedQuartileMetrics[it] = true
                AdManager.logAdMetricNoTime(
                    adMetricValues.impressionForPosition(it),
                    null,
                    false,
                    trackVideoEvents,
                    trackVideoPing
                )

                // Without trackings only the quartile metric is logged. Tracking URLs, video
                // session callbacks and analytics events all need a non-null list.
                if (trackings != null) {
                    when (it) {
                        0 -> {
                            val start = trackings.find { tracking -> tracking.start != null }?.start
                            fireTrackingUrls(start)
                            // The volume is read on the calling thread and defaults to 0 without a
                            // context. The session start itself is posted to the UI thread.
                            val deviceVolume = context?.getDeviceVolume() ?: 0f
                            FlipboardManager.instance.runOnUiThread {
                                videoSession?.start(duration, deviceVolume)
                            }
                            item?.let { feedItem ->
                                feedItem.flintAd?.let {
                                    // The ad's own impression URLs and the VAST impression URLs
                                    // are merged, in that order, and logged as one impression at
                                    // the start quartile only.
                                    val impressionUrls = mutableListOf<String>()
                                    it.impression_tracking_urls?.let { urls -> impressionUrls.addAll(urls) }
                                    feedItem.VAST?.ad?.impression?.let { urls -> impressionUrls.addAll(urls) }
                                    AdManager.logImpression(it.impressionValue, IMPRESSION, impressionUrls, trackVideoPing, it, null)
                                    FlipboardManager.instance.runOnUiThread { videoSession?.trackImpression() }
                                }
                            }

                            // The persistent flag adds a start event here and a completion event
                            // at quartile 4, on top of the regular playback percent events.
                            if (persistent) {
                                FlipboardManager.instance.analytics.logEvent("see_persistent_video_ad", null)
                            }
                            FlipboardManager.instance.analytics.logEvent("playback_percent_0", null)
                        }
                        1 -> {
                            fireTrackingUrls(trackings.find { tracking -> tracking.firstQuartile != null }?.firstQuartile)
                            FlipboardManager.instance.runOnUiThread {
                                videoSession?.firstQuartile()
                            }
                            FlipboardManager.instance.analytics.logEvent("playback_percent_25", null)
                        }
                        2 -> {
                            fireTrackingUrls(trackings.find { tracking -> tracking.midpoint != null }?.midpoint)
                            FlipboardManager.instance.runOnUiThread {
                                videoSession?.midpoint()
                            }
                            FlipboardManager.instance.analytics.logEvent("playback_percent_50", null)
                        }
                        3 -> {
                            fireTrackingUrls(trackings.find { tracking -> tracking.thirdQuartile != null }?.thirdQuartile)
                            FlipboardManager.instance.runOnUiThread {
                                videoSession?.thirdQuartile()
                            }
                            FlipboardManager.instance.analytics.logEvent("playback_percent_75", null)
                        }
                        // The last quartile is reached only at position 100, since 100 / 25 is the
                        // only value giving index 4.
                        4 -> {
                            fireTrackingUrls(trackings.find { tracking -> tracking.complete != null }?.complete)
                            FlipboardManager.instance.runOnUiThread {
                                videoSession?.complete()
                            }
                            FlipboardManager.instance.analytics.logEvent("playback_percent_100", null)
                            if (persistent) {
                                FlipboardManager.instance.analytics.logEvent("persistent_video_ad_completed", null)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs only the rewind metric; no tracking URLs or video session calls are made for a rewind.
     */
    @JvmStatic
    @Synchronized
    fun onAdRewind(adMetricValues: AdMetricValues?, ad: Ad?, trackVideoEvents: Boolean) {
        AdManager.logAdMetricSimple(adMetricValues?.rewind, ad, true, trackVideoEvents)
    }

    /**
     * Fired when the ad is expanded to fullscreen
     */
    @Synchronized
    fun onAdTapToExpand(
            adMetricValues: AdMetricValues?,
            ad: Ad?,
            videoSession: VideoSession? = null,
            trackings: List<Tracking>? = null,
            trackVideoEvents: Boolean
    ) {
        // Logs the metric, notifies the video session and then fires the first fullscreen tracking
        // list found; each step is skipped when its input is null.
        AdManager.logAdMetricSimple(adMetricValues?.tap_to_expand, ad, true, trackVideoEvents)
        videoSession?.expand()
        fireTrackingUrls(trackings?.find { it.fullscreen != null }?.fullscreen)
    }

    /**
     * A null list is skipped, so callers can pass the result of a failed find directly.
     */
    private fun fireTrackingUrls(urls: List<String>?) {
        urls?.let { AdManager.fireTrackingUrls(it) }
    }

    /**
     * Returns true when the parsed required version is no higher than a fixed reference version,
     * with ignoreDate choosing which reference is used. A null requirement always returns false.
     */
    fun isAppVersionAtLeast(appVersionNeeded: String?, ignoreDate: Boolean): Boolean {
        return if (appVersionNeeded == null) {
            false
        } else FlipboardManager.instance.parseVersion(appVersionNeeded) <= FlipboardManager.instance.parseVersion(if (ignoreDate) "3.3.5" else "4.2.81")
    }

    /**
     * Shows the report sheet and records usage. An enter event is submitted after the sheet is
     * shown, and an exit event is submitted when it is dismissed, with success and method
     * describing the outcome.
     */
    fun showReportAdDialog(activity: FlipboardActivity, section: Section?, ad: FeedItem, view: View) {
        var exitEvent = UsageEvent.create(exit, general)
        exitEvent[CommonEventData.type] = report_ad
        // The item id is attached only when the ad carries a query id; the enter event below
        // follows the same rule.
        ad.adHolder?.ad?.queryId?.let { exitEvent[CommonEventData.item_id] = it }
        val actionSheet = ActionSheetDialog.create(activity)

        // Runs from the sheet's dismiss listener, so the exit event is submitted once per
        // dismissal, whether a type was confirmed or the sheet was closed.
        fun submitExitEvent(typeSelected: Boolean, dialog: DialogInterface) {
            exitEvent[CommonEventData.success] = if (typeSelected) 1 else 0
            exitEvent.submit()
        }

        // Only a confirmed report sets this flag. The positive button writes it before dismissing
        // the sheet, because the dismiss listener reads it to fill success.
        var typeSelected = false
        fun showDialog(reportType: AdReportType) = setTitleFromResource(MaterialAlertDialogBuilder(activity), StringRes.report_ad_confirm_title)
            .setNegativeButton(StringRes.cancel_button) { _, _ -> actionSheet.dismiss() }
            .setPositiveButton(StringRes.confirm_button) { _, _ ->
                reportAd2(activity, section, ad, reportType, view)
                // The method is recorded before dismiss for the same reason, so the exit event
                // carries the chosen report type name.
                exitEvent[CommonEventData.method] = reportType.name
                typeSelected = true
                actionSheet.dismiss()
            }
            .show()

        // Each of the five actions opens its own confirm dialog. Cancel dismisses the whole sheet,
        // which submits the exit event with success 0.
        actionSheet.addHeaderFromResource(StringRes.report_ad_title)
        actionSheet.addActionFromResource(StringRes.report_ad_deceptive) { showDialog(deceptive) }
        actionSheet.addActionFromResource(StringRes.report_ad_broken) { showDialog(broken) }
        actionSheet.addActionFromResource(StringRes.report_ad_irrelevant) { showDialog(irrelevant) }
        actionSheet.addActionFromResource(StringRes.report_ad_inappropriate) { showDialog(inappropriate) }
        actionSheet.addActionFromResource(StringRes.report_ad_fake_story) { showDialog(fake_story) }
        actionSheet.setOnDismissListener { dialog -> submitExitEvent(typeSelected, dialog) }
        actionSheet.show()

        var enterEvent = UsageEvent.create(enter, general)
        enterEvent[CommonEventData.type] = report_ad
        ad.adHolder?.ad?.queryId?.let { enterEvent[CommonEventData.item_id] = it }
        enterEvent.submit()

    }

    /**
     * Sends one ad report for the chosen type. Because the request runs on the IO scheduler, its
     * reply or error is handled later by onReportAdResponse or onReportAdError.
     */
    private fun reportAd2(activity: FlipboardActivity, section: Section?, item: FeedItem, type: AdReportType, view: View) {
        // Title, text and image come from the item this one refers to when there is one.
        // Advertiser, mediation adapter, click, impression and flint ids come from the wrapper
        // item itself.
        val displayedItem = item.refersTo ?: item
        val adUnitId = section?.meta?.adHints?.let { NativeAdHelper.findDfpAdUnit(it) }?.unit_id
        val adMetadata = AdReportingBody(
            displayedItem.strippedTitle,
            displayedItem.strippedExcerptText ?: displayedItem.subtitle ?: displayedItem.caption,
            item.dfpUnifiedNativeAd?.advertiser ?: item.advertiserName,
            item.adHolder?.ad?.mediationAdapterClassName ?: item.dfpUnifiedNativeAd?.responseInfo?.mediationAdapterClassName,
            displayedItem.image?.image ?: displayedItem.availableImage?.image,
            item.clickValue,
            item.impressionValue,
            item.flintAd?.flint_ad_id,
            item.flintAd?.orderId,
            adUnitId
        )
        val queryId = item.adHolder?.ad?.queryId?.toString()
        val tocRemoteId = section?.getTOCRemoteId()
        // Attachments are allowed unless app config disables them, and always on internal builds.
        // The same flag is sent with the report and checked again before uploading.
        val shouldUploadScreenshotOrPayload = !AppConfig.get().disableAdReportAttachmentUpload
                || FlipboardManager.instance.isInternalBuild
        // The report is sent only when both the query id and the section's TOC remote id exist;
        // otherwise a non-fatal is logged and nothing is sent.
        if (queryId != null && tocRemoteId != null) {
            FlipboardManager.instance.flapClient.client.reportAd(queryId, tocRemoteId, type.name, shouldUploadScreenshotOrPayload, adMetadata.wrapper)
                .toSingle()
                .subscribeOnIo()
                .doOnNext { response ->
                    onReportAdResponse(adMetadata, shouldUploadScreenshotOrPayload, view, item, type, response)
                }
                .doOnError { throwable -> onReportAdError(throwable) }
                .subscribe(EmptyObserver())
        } else {
            CrashReporter.logNonFatal(RuntimeException("No queryId To report ad with"))
        }
        // The toast is shown right away whatever happens to the request, including when nothing
        // was sent.
        showToast(view, activity, StringRes.report_ad_sent, null)
    }

    private fun onReportAdResponse(
        adMetadata: AdReportingBody,
        shouldUploadScreenshotOrPayload: Boolean,
        contentView: View,
        ad: FeedItem,
        type: AdReportType,
        response: AdReportResponse
    ) {
        log.d("Successfully reported ad %s", adMetadata.toString())
        // An upload happens only when the reply carries a presigned URL and attachments are
        // allowed.
        response.presignedUrl?.let { url ->
            if (shouldUploadScreenshotOrPayload) {
                uploadAdReport(url, contentView, ad, adMetadata, type)
            }
        }
    }

    private fun onReportAdError(throwable: Throwable) {
        CrashReporter.logNonFatal(throwable, "Error reporting ad")
    }

    /**
     * Builds up to three parts and posts them to the presigned URL with the playback cookies. Any
     * part may be null; the screenshot is null for irrelevant reports or when the file cannot be
     * written.
     */
    private fun uploadAdReport(
        url: String,
        contentView: View,
        ad: FeedItem,
        adMetadata: AdReportingBody,
        type: AdReportType
    ) {
        val context = contentView.context
        var screenshot: Screenshot? = null
        // Irrelevant reports are sent without a screenshot
        if (type !== irrelevant) {
            screenshot = Screenshotter.create(context, getColor(context, ColorRes.background))
                .capture(contentView)
        }

        val screenshotBodyPart: RequestBody? = screenshot?.let {
            // Adds a trailing slash only when the cache path lacks one, so the file name is joined
            // correctly either way.
            val pathBuilder = StringBuilder(context.cacheDir.absolutePath)
            if (pathBuilder[pathBuilder.length - 1] != '/') {
                pathBuilder.append("/")
            }
            val screenshotFile = File(pathBuilder.append("report_ad_screenshot.jpg").toString())
            // Deleting and then recreating the fixed file name replaces any screenshot left from
            // an earlier report.
            screenshotFile.delete()
            try {
                screenshotFile.createNewFile()
                saveBitmap(it.bitmap, screenshotFile)
                // The bitmap is released after it is saved to disk, before the request body is
                // built from the file.
                Screenshotter.recycle(it)
                RequestBody.create(MediaType.get("image/jpeg"), screenshotFile)
            } catch (e: IOException) {
                // On a write failure the screenshot part becomes null, and the upload still runs
                // with the JSON parts.
                CrashReporter.logNonFatal(e, "Failed to upload ad info to S3")
                null
            }
        }

        // Serializes both the feed item and the report metadata as JSON bodies; a null result from
        // toJson leaves that part out.
        val adBodyPart: RequestBody? = JsonUtil.toJson(ad)?.toJsonRequestBody()
        val adReportBodyPart: RequestBody? = JsonUtil.toJson(adMetadata)?.toJsonRequestBody()
        FlipboardManager.instance.flapClient.client
            .uploadAdDataToS3(url, VideoPlaybackResolver.getCookies(), screenshotBodyPart, adBodyPart, adReportBodyPart)
            .toSingle()
            .subscribeOnIo()
            .doOnNext { onAdUploadSuccess(url, it) }
            .doOnError { onAdUploadError(it) }
            .subscribe(EmptyObserver())
    }

    /**
     * On internal builds the URL is kept for display in debug settings.
     */
    private fun onAdUploadSuccess(url: String, its: TopicPackageItem?) {
        log.d("Successfully uploaded ad info")
        if (FlipboardManager.instance.isInternalBuild) {
            DebugSettingsFragment2.lastAdReportUrl = url
        }
    }

    /**
     * On internal builds the debug settings field is overwritten with an error message, so a
     * failed upload does not leave a previous URL showing.
     */
    private fun onAdUploadError(throwable: Throwable) {
        CrashReporter.logNonFatal(throwable, "Error reporting ad")
        if (FlipboardManager.instance.isInternalBuild) {
            DebugSettingsFragment2.lastAdReportUrl = "There was an error uploading the ad payload"
        }
    }
}
