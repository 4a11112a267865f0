// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// the callbacks an ad load reports to. The stand-in only ever calls onAdFailedToLoad.
package com.google.android.gms.ads

/** Callbacks of a banner or ad loader request. Every callback does nothing unless overridden. */
abstract class AdListener {
    open fun onAdFailedToLoad(adError: LoadAdError) {}

    open fun onAdLoaded() {}

    open fun onAdClicked() {}

    open fun onAdImpression() {}
}
