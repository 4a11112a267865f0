/*
 * Wraps a placed ad for the storyboard native view type. It shows the item the ad refers to, or
 * the ad item itself when there is none.
 */
package app.feed.packages

import flipboard.service.AdManager.PlacedAd

internal class NativeAdItem2(adHolder: PlacedAd) : AdPackageItem<PlacedAd>(PackageAdapter.Companion.ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD, adHolder) {
    val item = adHolder.ad.item.refersTo ?: adHolder.ad.item
    val sectionTileImage = adHolder.ad.item.section?.tileImage
}
