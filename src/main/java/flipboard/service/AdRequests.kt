/*
 * Builds and holds the OkHttp and Retrofit clients that talk to the Flint ad service, and offers
 * static helpers to fetch ads, report clicks, impressions and metrics, load brand safety keys and
 * fetch promoted collections. Each helper with a fromBriefing flag picks the briefing client or
 * the regular client. Both clients derive from the shared network client and add the device info
 * and URL tracking interceptors. They differ only in whether briefing access or account parameters
 * go in between. Optional provider and callback lambdas, when set and non-null, answer in place of
 * the network. Clients are created lazily on first use, so FlipboardManager and FlintSettings must
 * be ready by then.
 */
package flipboard.service

import ads.AdHelper
import app.experiments.ExperimentManager
import app.feed.LocationPrompts
import app.support.InMobiIdentity
import android.content.Context
import android.os.Build
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Cache
import okhttp3.Request
import okhttp3.CacheControl
import okhttp3.Response
import okhttp3.Interceptor
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import flipboard.app.CcpaConsent
import flipboard.app.GdprConsent
import flipboard.json.JsonConverter
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import flipboard.util.FlipboardLog
import flipboard.util.formatFlipboardAndroidUserAgent
import flipboard.util.Logger
import flipboard.util.VideoPlaybackResolver
import json.toJson
import util.IntentUtil
import util.subscribeOnIo
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import io.reactivex.rxjava3.core.Observable
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Network clients and request helpers for the Flint ad endpoints.
 */
object AdRequests {

    /**
     * Exposed through userId; the briefing interceptor calls it per request and sends its non-null
     * result as user_id.
     */
    private var userIdProvider: (() -> String?)? = null
    private var appVersionProvider: (() -> String?)? = null
    /**
     * When set and returning non-null, fetchAdQuery returns this observable instead of querying
     * the server.
     */
    private var adResultProvider: (() -> Observable<FlintObject>?)? = null
    /**
     * When set, trackAdImpression returns its result instead of calling the server, and
     * fetchAdQuery also invokes it when all impression arguments are present.
     */
    private var impressionCallback: ((String, String) -> Observable<FlintObject>?)? = null
    private var clickCallback: ((String) -> Observable<FlintObject>?)? = null
    private val brandSafetyClient by lazy { createBrandSafetyClient() }
    private val briefingClient by lazy { createBriefingClient() }
    private val briefingAccessInterceptor by lazy { BriefingAccessInterceptor() }
    private val flipboardClient by lazy { createFlipboardClient() }
    private val adApiClient by lazy { createAdApiClient() }
    private val accountInterceptor by lazy { AccountInterceptor() }
    /**
     * Written by the device interceptor on OkHttp threads and read by later requests, so it is
     * volatile; it stays null until a lookup succeeds.
     */
    @Volatile
    private var advertisingId: String? = null
    @Volatile
    private var limitAdTracking: Boolean = false
    private val deviceInfoInterceptor = DeviceInfoInterceptor()
    private val networkTrackingInterceptor = NetworkTrackingInterceptor()

    // Failed attempts to read the advertising id
    private var failureCount = 0
    /**
     * Advances by one on each fetchAdQuery made while an ad override is set, so it picks the next
     * entry of the comma-separated list.
     */
    private var overrideIndex = 0

    val userId: (() -> String?)?
        get() = userIdProvider

    val appVersion: (() -> String?)?
        get() = appVersionProvider

    /**
     * Loads and parses the brand safety keys at the given url.
     * @param url url for loading json object
     * @return an observable stream that emits brand safety key-values
     */
    fun fetchBrandSafetyKeys(url: String): Observable<BrandSafetyKeys> {
        // Accepts a cached response up to 30 days past its expiry, so keys already in the disk
        // cache can be served without a network round trip.
        val cacheControl = CacheControl.Builder().maxStale(30, TimeUnit.DAYS).build()
        // The call is only built here; it executes inside map, which runs on the IO scheduler
        // because of subscribeOnIo.
        var http = Observable.just(brandSafetyClient.newCall(Request.Builder().cacheControl(cacheControl).url(url).build()))
        return http.subscribeOnIo().map { call ->
            call.execute().use { response ->
                JsonConverter.fromJson(response.body()!!.byteStream(), BrandSafetyKeys::class.java)!!
            }
        }
    }

    @JvmStatic
    fun trackAdClick(
        value: String,
        timestamp: Long,
        fromBriefing: Boolean
    ): Observable<FlintObject> {
        // A clickCallback that returns non-null replaces the network call entirely; otherwise the
        // client is chosen by fromBriefing.
        return clickCallback?.invoke(value)
            ?: getClient(fromBriefing)
                .adClick(value, timestamp, ExperimentManager.getExperimentList())
    }

    @JvmStatic
    fun trackAdImpression(
        value: String,
        event: String,
        timestamp: Long,
        fromBriefing: Boolean,
        reason: String?
    ): Observable<FlintObject> {
        // Same override rule as clicks: a non-null callback result wins over the network call.
        return impressionCallback?.invoke(value, event) ?: getClient(
            fromBriefing
        ).adImpression(
            value,
            event,
            timestamp,
            reason,
            ExperimentManager.getExperimentList()
        )
    }

    @JvmStatic
    fun trackAdMetric(
        metric: String,
        duration: Long,
        timestamp: Long,
        uniquesDisplayedCount: Int?,
        engagementCount: Int?,
        expandMode: Int?,
        fromBriefing: Boolean
    ): Observable<FlintObject> {
        // Metrics have no override hook and always go to the client chosen by fromBriefing.
        return getClient(fromBriefing)
            .adMetric(
                metric,
                duration,
                timestamp,
                uniquesDisplayedCount,
                engagementCount,
                expandMode,
                ExperimentManager.getExperimentList()
            )
    }

    @JvmStatic
    @JvmOverloads
    fun fetchAdQuery(
        sectionId: String,
        partnerId: String?,
        topicIds: List<String>?,
        pageIndex: Int,
        impressionValue: String?,
        impressionEvent: String?,
        impressionTimestamp: Long?,
        pagesSinceLastAd: Int?,
        subscriptionStatus: String?,
        rootTopic: String?,
        refresh: Boolean?,
        fromBriefing: Boolean,
        isNgl: Boolean,
        customParams: Map<String, Any?>?,
        isAutoPlaySupported: Boolean = true,
        adFormats: String? = null,
        adLocation: String? = null
    ): Observable<FlintObject> {
        // With an override of "a,b,c", successive calls send a, then b, then c, then a again,
        // because the index is taken modulo the list size.
        val testAdParam = FlintSettings.adOverride?.let { adsJoined ->
            adsJoined.split(",").let {
                val result = it[overrideIndex % it.size]
                val log = AdManager.log
                if (log.isEnabled) {
                    // The main logger uses the bare tag; any other logger gets its name appended
                    // after the tag.
                    Log.d(
                        if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                        "ad override: $result"
                    )
                }
                overrideIndex++
                return@let result
            }
        }

        val testLineItemParam = FlintSettings.orderOverride
        // Null leaves the parameter out of the query, and "never" is sent when the device is not
        // FlipTV eligible or the caller turned autoplay off.
        val isAutoPlaySupportedQuery = if (VideoPlaybackResolver.isFlipTvEligible() && isAutoPlaySupported) null else "never"
        val networkConnectionType = FlipboardManager.instance.networkManager.getConnectionType()

        // Consent strings are sent only where the regime applies; a null value leaves the
        // parameter off the query.
        val ccpaString = if (CcpaConsent.isApplicable) {
            CcpaConsent.consentString
        } else {
            null
        }

        val gdprString = if (GdprConsent.isApplicable) {
            GdprConsent.consentString
        } else {
            null
        }

        // Both coordinates are null when no location is known, and then neither is sent.
        val latitude = LocationPrompts.getLastKnownLocation()?.latitude
        val longitude = LocationPrompts.getLastKnownLocation()?.longitude
        val callback = impressionCallback
        // The impression callback fires only when value, event and timestamp are all non-null,
        // before the ad query is built.
        if (callback != null && impressionValue != null && impressionEvent != null && impressionTimestamp != null) {
            callback(impressionValue, impressionEvent)
        }

        // If adResultProvider yields non-null, the query is skipped, so the doOnNext logging
        // applies only to server responses.
        return adResultProvider?.invoke() ?: getClient(fromBriefing)
            .adQuery(
                sectionId,
                partnerId,
                topicIds,
                pageIndex,
                testAdParam,
                testLineItemParam,
                impressionValue,
                impressionEvent,
                impressionTimestamp,
                pagesSinceLastAd,
                subscriptionStatus,
                networkConnectionType,
                rootTopic,
                refresh,
                isAutoPlaySupportedQuery,
                ExperimentManager.getExperimentList(),
                isNgl,
                ccpaString,
                adFormats,
                gdprString,
                with(AdHelper) { customParams?.flattenToQueryString() },
                latitude,
                longitude,
                InMobiIdentity.unifiedIdsStringForFlint,
                adLocation
            ).doOnNext {
                logAdReceived(it)
            }
    }

    private fun logAdReceived(flintObject: FlintObject) {
        // Only users whose uid is in the config's DebugUsers get the full ad JSON written to the
        // Crashlytics log; a null JSON is skipped.
        if (AppConfig.getConfigSetting().DebugUsers.contains(FlipboardManager.instance.currentUser.uid)) {
            val adList = flintObject.toJson()
            if (adList != null) {
                val crashlytics = FirebaseCrashlytics.getInstance()
                crashlytics.log("Flint Ad Received - $adList")
            }
        }
    }

    /**
     * Uses the ad API client, which adds no interceptors, so no device, account or tracking
     * parameters are attached.
     */
    @JvmStatic
    fun getAdPromotedApi(
        id: CharSequence,
        lineItemId: CharSequence?,
        filter: CharSequence?,
        lang: CharSequence?,
        gateway: Int = 0
    ): Observable<FeedItemStream> {
        return adApiClient.getAdPromotedCollection(
            id,
            lineItemId,
            filter,
            lang,
            gateway
        )
    }

    private fun getClient(briefingAccess: Boolean): FlintNetwork {
        return if (briefingAccess) briefingClient else flipboardClient
    }

    private fun createBrandSafetyClient(): OkHttpClient {
        // Starting from the shared client keeps its settings and adds a separate cache just for
        // brand safety responses.
        val okHttpBuilder = FlipboardManager.instance.networkManager.client.newBuilder()

        // 10 MB disk cache for the brand safety responses
        val brandSafetyCacheDir = FlipboardManager.instance.appContext
            .getDir("brand-safety-cache", Context.MODE_PRIVATE)
        // The size is 10 × 1024 × 1024 = 10,485,760 bytes.
        okHttpBuilder.cache(Cache(brandSafetyCacheDir, 10 * 1024 * 1024L))
        return okHttpBuilder.build()
    }

    /**
     * Network client for Briefing endpoints.
     */
    private fun createBriefingClient(): FlintNetwork {
        // Interceptor order matters: device parameters go first, then the briefing parameters, and
        // the tracking interceptor runs last so it records the URL with all of them.
        val builder = FlipboardManager.instance.networkManager.client.newBuilder()
        builder.interceptors().apply {
            add(deviceInfoInterceptor)
            add(briefingAccessInterceptor)
            add(networkTrackingInterceptor)
        }

        return createRetrofitBuilder(builder.build(), null).build().create(FlintNetwork::class.java)
    }

    private fun createFlipboardClient(): FlintNetwork {
        // Same chain as the briefing client, with account parameters in place of the briefing
        // ones.
        val builder = FlipboardManager.instance.networkManager.client.newBuilder()
        builder.interceptors().apply {
            add(deviceInfoInterceptor)
            add(accountInterceptor)
            add(networkTrackingInterceptor)
        }

        return createRetrofitBuilder(builder.build(), null).build().create(FlintNetwork::class.java)
    }

    private fun createRetrofitBuilder(flapClient: OkHttpClient, baseUrl: String?): Retrofit.Builder {
        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        retrofitBuilder.client(flapClient)
        // A null baseUrl falls back to FlintSettings.baseUrl, which is how both Flint clients get
        // their host.
        var baseAdUrl = baseUrl ?: FlintSettings.baseUrl
        // Retrofit needs a base URL that ends in a slash; for example "host/v1" becomes
        // "host/v1/".
        if (!baseAdUrl.endsWith("/")) {
            baseAdUrl += "/"
        }
        retrofitBuilder.baseUrl(baseAdUrl)
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(JsonConverter.gson))
        return retrofitBuilder
    }

    private fun createAdApiClient(): FlintNetwork {
        val builder = FlipboardManager.instance.networkManager.client.newBuilder()
        // Passes its own fixed base URL instead of the FlintSettings one.
        return createRetrofitBuilder(builder.build(), "https://adapi.example/").build().create(FlintNetwork::class.java)
    }

    /**
     * Adds device, locale and advertising id query parameters and the user agent header.
     */
    class DeviceInfoInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            val urlBuilder = originalRequest.url().newBuilder()
            urlBuilder
                .addQueryParameter("locale", Locale.getDefault().toString())
            val manager = FlipboardManager.instance
            urlBuilder.addQueryParameter("device", manager.flapClient.device)
            urlBuilder.addQueryParameter("model", manager.flapClient.model)
            urlBuilder.addQueryParameter("udid", manager.udid)
            urlBuilder.addQueryParameter("os_version", Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT)
            // The blocking Play Services lookup runs on the request thread. It is retried on later
            // requests until it succeeds or has thrown three times. A null info is not counted as
            // a failure, so it is tried again next time.
            if (advertisingId == null && failureCount < 3) {
                try {
                    val info = AdvertisingIdClient.getAdvertisingIdInfo(manager.context)
                    if (info != null) {
                        limitAdTracking = info.isLimitAdTrackingEnabled
                        advertisingId = info.id
                    }
                } catch (e: Exception) {
                    if (Logger.main.isEnabled) {
                        Log.w(Logger.tag, "Play Services not available", e)
                    }
                    failureCount++
                }
            }
            // Both parameters are sent only once an id has been read. With limit ad tracking on, a
            // constant UUID replaces the real id, and the flag still reports true.
            advertisingId?.let {
                if (!limitAdTracking) {
                    urlBuilder.addQueryParameter("advertising_id", it)
                } else {
                    urlBuilder.addQueryParameter("advertising_id", UUID(0, 0).toString())
                }
                urlBuilder.addQueryParameter("limit_ad_tracking", limitAdTracking.toString())
            }
            val urlWithParams = urlBuilder.build()

            val request = originalRequest.newBuilder().url(urlWithParams)

            // The User-Agent header is replaced only when a default user agent is available;
            // otherwise the request keeps its original header.
            IntentUtil.getDefaultUserAgent(manager.appContext).first?.let {
                val userAgentString = formatFlipboardAndroidUserAgent(it)
                request.header("User-Agent", userAgentString)
            }

            return chain.proceed(request.build())
        }
    }

    /**
     * Appends the current user's uid and the client version name to every request made through the
     * regular client.
     */
    class AccountInterceptor : Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            val urlWithParams = originalRequest.url().newBuilder().also {
                val manager = FlipboardManager.instance
                it.addQueryParameter("user_id", manager.currentUser.uid)
                it.addQueryParameter("ver", manager.flapClient.versionName)
            }.build()
            val request = originalRequest.newBuilder().url(urlWithParams).build()

            return chain.proceed(request)
        }
    }

    /**
     * Records the url of each request.
     */
    class NetworkTrackingInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            val manager = FlipboardManager.instance
            // Because this interceptor is added last, the recorded URL already carries the
            // parameters added by the earlier interceptors.
            manager.crashInfo.trackNetworkUrl(originalRequest.url().toString())
            return chain.proceed(originalRequest)
        }
    }

    /**
     * This adds the query parameters for Briefing access.
     */
    class BriefingAccessInterceptor : Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            val builder = originalRequest.url().newBuilder()
            builder.addQueryParameter("isFlipboardInstalled", "true")
            // user_id is added only when the provider is set and returns non-null.
            userId?.let {
                it.invoke()?.let { userId ->
                    builder.addQueryParameter("user_id", userId)
                }
            }
            builder.addQueryParameter("ver", "0.73")
            // app_version follows the same rule as user_id: provider set and result non-null.
            appVersion?.let {
                it.invoke()?.let { appVersion ->
                    builder.addQueryParameter("app_version", appVersion)
                }
            }

            // Marks the user_id above as a briefing access token value rather than a regular
            // account uid.
            builder.addQueryParameter("user_id_type", "flipboard_briefing_access_token")
            val urlWithParams = builder.build()
            val request = originalRequest.newBuilder().url(urlWithParams)
            return chain.proceed(request.build())
        }
    }
}
