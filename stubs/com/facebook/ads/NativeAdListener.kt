// Stand-in for Facebook Audience Network (com.facebook.ads), which no registry here serves:
// the callbacks of a native ad request. The stand-in only ever calls onError.
package com.facebook.ads

interface NativeAdListener {
    fun onError(ad: Ad, error: AdError?)

    fun onAdLoaded(ad: Ad)

    fun onAdClicked(ad: Ad)

    fun onLoggingImpression(ad: Ad)

    fun onMediaDownloaded(ad: Ad)
}
