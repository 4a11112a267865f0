package app.feed.packages

import app.feed.packages.PackageAdapter.Companion.ViewType
import flipboard.service.AdManager

/**
 * Constructed native ad
 */
class AdItem(adHolder: AdManager.PlacedAd) : AdPackageItem<AdManager.PlacedAd>(ViewType.AD_CONSTRUCTED_NATIVE, adHolder)
