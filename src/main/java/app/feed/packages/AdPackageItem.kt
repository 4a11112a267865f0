package app.feed.packages

import flipboard.service.AdManager

/**
 * Base class for package items representing an ad.
 */
abstract class AdPackageItem<T : AdManager.PlacedAd>(
        viewType: PackageAdapter.Companion.ViewType,
        val adHolder: T,
        inGroup: Boolean = false,
        small: Boolean = true,
        fullPage: Boolean = true
) : PackageItem(viewType, inGroup, small, fullPage) {

    /**
     * Ad drift; setting it also updates the drift of the held ad.
     */
    var drift: Int = 0
        set(value) {
            // The held ad is updated on every write. Writing the ad's drift directly does not
            // change this property.
            field = value
            adHolder.ad.adDrift = value
        }
}
