// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// the callbacks an ad load reports to. The stand-in only ever calls onAdFailedToLoad.
package com.google.android.gms.ads

/**
 * Callbacks of a banner or ad loader request. Every callback does nothing unless overridden.
 * h() is the loaded callback, s() the clicked callback and g() the impression callback, under the
 * names the app calls them by.
 */
abstract class AdListener {
    open fun onAdFailedToLoad(adError: LoadAdError) {}

    open fun h() {}

    open fun s() {}

    open fun g() {}
}
