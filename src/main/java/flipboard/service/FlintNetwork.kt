/*
 * Describes the ad server calls as Retrofit methods: a query for the ads of a page, carrying
 * section, page and privacy context; reports of impressions, clicks and timed metrics; and a fetch
 * of a promoted collection as a feed stream. Each method returns an Observable, so a request goes
 * out only when it is subscribed, once per subscription.
 */
package flipboard.service

import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit endpoints of the Flint ad server, relative to FlintSettings.baseUrl. Null query values
 * are left out of the request.
 */
interface FlintNetwork {

    /**
     * Paths have no leading slash so they resolve under the base URL's own path: with a base
     * ending in "/flint/" this becomes ".../flint/v3/query", while a leading "/" would drop
     * "flint/". List values such as topics and experiments repeat the key once per element, e.g.
     * topics=a&topics=b.
     */
    @GET("v3/query")
    fun adQuery(
        @Query("section_id") sectionId: String,
        @Query("partner_id") partnerId: String?,
        @Query("topics") topicIds: List<String>?,
        @Query("page_index") pageIndex: Int,
        @Query("test_ad") testAd: String?,
        @Query("test_line_item") testLineItem: String?,
        @Query("impression_value") impressionValue: String?,
        @Query("impression_event") impressionEvent: String?,
        @Query("impression_timestamp") impressionTimestamp: Long?,
        @Query("pages_since_last_ad") pagesSinceLastAd: Int?,
        @Query("subscription_status") subscriptionStatus: String?,
        @Query("network_connection_type") networkConnectionType: String?,
        @Query("root_topic") rootTopic: String?,
        @Query("refresh") refresh: Boolean?,
        @Query("autoplay") isAutoPlaySupported: String?,
        @Query("experiments") experiments: List<String>?,
        @Query("ngl") isNgl: Boolean,
        @Query("us_privacy") ccpaString: String?,
        @Query("ad_formats") adFormats: String?,
        @Query("gdpr_consent") gdprString: String?,
        @Query("custom_params") customParams: String?,
        @Query("lat") latitude: Double?,
        @Query("lng") longitude: Double?,
        @Query("unified_ids") unifiedIds: String?,
        @Query("ad_location") adLocation: String?
    ): Observable<FlintObject>

    /**
     * Unlike the optional impression fields of adQuery, value, event and timestamp are always sent
     * here; only the reason may be left out.
     */
    @GET("v3/impression")
    fun adImpression(
        @Query("impression_value") value: String,
        @Query("impression_event") event: String,
        @Query("impression_timestamp") timestamp: Long,
        @Query("reason") reason: String?,
        @Query("experiments") experiments: List<String>?
    ): Observable<FlintObject>

    @GET("v3/click")
    fun adClick(
        @Query("click_value") value: String,
        @Query("click_timestamp") timestamp: Long,
        @Query("experiments") experiments: List<String>?
    ): Observable<FlintObject>

    /**
     * Duration and timestamp always go out; the counts and expand mode appear only when given.
     */
    @GET("v3/metric")
    fun adMetric(
        @Query("metric_value") metric: String,
        @Query("metric_duration") duration: Long,
        @Query("metric_timestamp") timestamp: Long,
        @Query("uniques_displayed_count") uniquesDisplayedCount: Int?,
        @Query("engagement_count") engagementCount: Int?,
        @Query("expand_mode") expandMode: Int?,
        @Query("experiments") experiments: List<String>?
    ): Observable<FlintObject>

    /**
     * The id fills the {id} path segment from its text, URL-encoded, and gateway is always sent,
     * while the other filters are optional.
     */
    @GET("v1/promoted/{id}")
    fun getAdPromotedCollection(
        @Path("id") id: CharSequence,
        @Query("line_item_id") lineItemId: CharSequence?,
        @Query("filter") filter: CharSequence?,
        @Query("lang") lang: CharSequence?,
        @Query("gateway") gateway: Int
    ): Observable<FeedItemStream>
}
