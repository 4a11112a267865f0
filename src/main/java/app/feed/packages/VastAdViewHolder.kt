package app.feed.packages

import flipboard.service.AdManager

/**
 * Only fixes the view type to AD_VAST; everything else comes from AdPackageItem.
 */
open class VastAdItem(adHolder: AdManager.PlacedAd) : AdPackageItem<AdManager.PlacedAd>(PackageAdapter.Companion.ViewType.AD_VAST, adHolder)

/**
 * A VAST or DFP video ad that has a floating view to play in; shown like any [VastAdItem].
 */
class PersistentVideoAdItem(adHolder: AdManager.PlacedAd) : VastAdItem(adHolder)
