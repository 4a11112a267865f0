// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// a served native ad. The stand-in serves no ad, so none exists.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable
import android.net.Uri
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.ResponseInfo

abstract class NativeAd {
    abstract val advertiser: String?
    abstract val body: String?
    abstract val callToAction: String?
    abstract val headline: String?
    abstract val icon: Image?
    abstract val images: List<Image>
    abstract val mediaContent: MediaContent?
    abstract val responseInfo: ResponseInfo?

    abstract fun destroy()

    /** An image asset. */
    abstract class Image {
        abstract val drawable: Drawable?
        abstract val uri: Uri?
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
