/*
 * Starts a Facebook native ad request for a placed ad and returns a stream that FacebookAdListener
 * fills once the load succeeds or fails. On success the listener calls buildAdItem, which wraps
 * the native ad in a pair of feed items so the feed can show it.
 */
package app.feed

import android.util.Log
import com.facebook.ads.NativeAd
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdManager
import flipboard.service.AdManager.PlacedAd
import flipboard.service.FlipboardManager
import flipboard.util.Logger
import io.reactivex.rxjava3.subjects.ReplaySubject
import io.reactivex.rxjava3.core.Observable

object FacebookAds {

    fun requestAd(placedAd: PlacedAd, log: Boolean): Observable<PlacedAd> {
        val context = FlipboardManager.instance.context

        val nativeAd = NativeAd(context, placedAd.ad.placement_id)
        val startTimeMillis = System.currentTimeMillis()
        // A replay subject keeps the emitted ad and its terminal event for callers that subscribe
        // after the load has finished. toSerialized makes concurrent calls into the subject
        // serialized.
        val observable = ReplaySubject.create<PlacedAd>().toSerialized()
        val nativeAdLoadConfig = nativeAd.buildLoadAdConfig()
                .withAdListener(
                        FacebookAdListener(
                                placedAd,
                                startTimeMillis,
                                observable,
                                nativeAd,
                                log
                        )
                )
                .build()
        // The listener is placed in the load config before loading starts, so every outcome of
        // this request arrives through it and this method never waits for a result.
        nativeAd.loadAd(nativeAdLoadConfig)
        val logger = AdManager.log
        if (logger.isEnabled) {
            Log.d(if (logger == Logger.main) Logger.appTag else Logger.appTag + ": " + logger.name,
                    "requesting native facebook ad")
        }
        return observable
    }


    /**
     * Builds a feed item wrapping the given Facebook native ad.
     */
    fun buildAdItem(facebookAd: NativeAd, adHolder: PlacedAd): FeedItem {
        // The inner "post" item carries the ad's headline, body text, advertiser name and call to
        // action. Sharing, liking, replying and the caret icon are all turned off for it.
        val nagFeedItem = FeedItem().apply {
            val image = Image().apply {
                // Without a cover image, both original dimensions are set to 0.
                if (facebookAd.adCoverImage != null) {
                    original_width = facebookAd.adCoverImage!!.width
                    original_height = facebookAd.adCoverImage!!.height
                } else {
                    original_width = 0
                    original_height = 0
                }
            }

            this.image = image
            id = "synthetic-facebook-ad-post${facebookAd.id}"
            type = "post"
            title = facebookAd.adHeadline
            strippedExcerptText = facebookAd.adBodyText
            authorDisplayName = facebookAd.advertiserName
            callToActionText = facebookAd.adCallToAction
            canShareLink = false
            canShare = false
            canLike = false
            canReply = false
            hideCaretIcon = true
            this.adHolder = adHolder
        }
        // The outer "native-ad" item refers to the post and holds the native ad object. Both items
        // share adHolder, and both ids come from the ad id with different prefixes.
        return FeedItem().apply {
            type = "native-ad"
            refersTo = nagFeedItem
            id = "ad-${facebookAd.id}"
            facebookNativeAd = facebookAd
            this.adHolder = adHolder
        }
    }
}
