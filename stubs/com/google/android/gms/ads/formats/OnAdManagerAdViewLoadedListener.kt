// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// the callback of a banner ad loaded through an ad loader. The stand-in serves no ad.
package com.google.android.gms.ads.formats

import com.google.android.gms.ads.admanager.AdManagerAdView

fun interface OnAdManagerAdViewLoadedListener {
    fun onAdManagerAdViewLoaded(adView: AdManagerAdView)
}
