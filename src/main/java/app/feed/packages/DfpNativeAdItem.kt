/*
 * Wraps a placed ad as a package item shown with the constructed native DFP view type.
 */
package app.feed.packages

import flipboard.service.AdManager.PlacedAd

internal class DfpNativeAdItem(adHolder: PlacedAd) : AdPackageItem<PlacedAd>(PackageAdapter.Companion.ViewType.AD_CONSTRUCTED_NATIVE_DFP, adHolder)
