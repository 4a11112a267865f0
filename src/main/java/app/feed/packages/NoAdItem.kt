/*
 * Package row for a placed ad that uses the no-ad view type.
 */
package app.feed.packages

import flipboard.service.AdManager

class NoAdItem(
        adHolder: AdManager.PlacedAd
) : AdPackageItem<AdManager.PlacedAd>(PackageAdapter.Companion.ViewType.AD_NO_AD, adHolder, small = false, fullPage = false)
