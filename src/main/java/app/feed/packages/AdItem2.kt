package app.feed.packages

import flipboard.service.AdManager

/**
 * An MRAID ad (300x250, 300x600 or full bleed) that has a backup ad. A full-bleed ad takes the
 * full-page MRAID view type.
 */
class AdItem2(adHolder: AdManager.PlacedAd) : AdPackageItem<AdManager.PlacedAd>(
    if (adHolder.ad.item?.isMraidFullBleed == true) PackageAdapter.Companion.ViewType.AD_MRAID_FULL_PAGE else PackageAdapter.Companion.ViewType.AD_MRAID,
    adHolder
)
