package helpers

import ads.BrandSafetyKeys2
import app.feed.NativeAdHelper
import flipboard.model.Ad
import flipboard.model.AdHints
import flipboard.model.AdUnit
import flipboard.service.AdManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import oh.AdFlags

/** The DFP ad unit that [adHints] name, or null. */
fun findDfpAdUnit(adHints: AdHints): AdUnit? = NativeAdHelper.findDfpAdUnit(adHints)

/**
 * [NativeAdHelper.getSingleAdObservable] with its optional arguments at their defaults, and the
 * brand-safety keys given. [requestDepth] and [isPhone] belong to the ad query the ads came from
 * and do not change how an ad is fetched.
 */
@Suppress("UNUSED_PARAMETER")
fun getSingleAdObservableDefaults(
    ads: List<Ad>, pageWidthDp: Int, pageHeightDp: Int, fromBriefing: Boolean, canPlaceVideoAd: Boolean,
    isScrolling: Boolean, adQueryConfig: AdFlags, section: Section?, requestDepth: Int = 0,
    brandSafetyKeys: BrandSafetyKeys2? = null, isPhone: Boolean = true
): Observable<AdManager.PlacedAd> = NativeAdHelper.getSingleAdObservable(
    ads, pageWidthDp, pageHeightDp, fromBriefing, canPlaceVideoAd, isScrolling, adQueryConfig, section,
    brandSafetyTargetingKeys = brandSafetyKeys
)

/**
 * [NativeAdHelper.getNetworkAdsObservable] with its optional arguments at their defaults, and the
 * brand-safety keys given. [requestDepth] and [isPhone] belong to the ad query the ads came from
 * and do not change how an ad is fetched.
 */
@Suppress("UNUSED_PARAMETER")
fun getNetworkAdsObservableDefaults(
    ads: List<Ad>, pageWidthDp: Int, pageHeightDp: Int, fromBriefing: Boolean, canPlaceVideoAd: Boolean,
    isScrolling: Boolean, adQueryConfig: AdFlags, section: Section?, requestDepth: Int = 0,
    brandSafetyKeys: BrandSafetyKeys2? = null, isPhone: Boolean = true
): Observable<AdManager.PlacedAd> = NativeAdHelper.getNetworkAdsObservable(
    ads, pageWidthDp, pageHeightDp, fromBriefing, canPlaceVideoAd, isScrolling, adQueryConfig, section,
    brandSafetyTargetingKeys = brandSafetyKeys
)
