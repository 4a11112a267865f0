// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// the loader of native, custom format and banner ads. With no ad service every request ends in
// the no-fill failure, reported to the listener on the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

class AdLoader private constructor(private val adListener: AdListener?) {

    fun loadAd(request: AdManagerAdRequest) {
        val listener = adListener ?: return
        Handler(Looper.getMainLooper()).post { listener.onAdFailedToLoad(LoadAdError.noFill()) }
    }

    class Builder(private val context: Context, private val adUnitId: String?) {
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener): Builder = this

        fun forCustomFormatAd(customFormatId: String,
                              loadedListener: NativeCustomFormatAd.OnCustomFormatAdLoadedListener,
                              clickListener: NativeCustomFormatAd.OnCustomClickListener?): Builder = this

        fun forAdManagerAdView(listener: OnAdManagerAdViewLoadedListener, vararg adSizes: AdSize): Builder = this

        fun withNativeAdOptions(options: NativeAdOptions): Builder = this

        fun withAdManagerAdViewOptions(options: AdManagerAdViewOptions): Builder = this

        fun withAdListener(listener: AdListener): Builder {
            adListener = listener
            return this
        }

        fun build(): AdLoader = AdLoader(adListener)
    }
}
