/*
 * Wraps a placed ad as a package item with the shadow ad view type.
 */
package app.feed.packages

import flipboard.service.AdManager.PlacedAd

internal class ShadowAdItem(adHolder: PlacedAd) : AdPackageItem<PlacedAd>(PackageAdapter.Companion.ViewType.AD_SHADOW, adHolder)
