package app.feed.packages

import flipboard.service.AdManager

/**
 * Only fixes the view type to AD_VAST; everything else comes from AdPackageItem.
 */
class VastAdViewHolder(adHolder: AdManager.PlacedAd) : AdPackageItem<AdManager.PlacedAd>(PackageAdapter.Companion.ViewType.AD_VAST, adHolder)
