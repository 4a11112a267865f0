// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// the Ad Manager banner view. With no ad service a load ends in the no-fill failure, reported to
// adListener on the main looper, and the view stays empty.
package com.google.android.gms.ads.admanager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo

class AdManagerAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private var adSizes: List<AdSize> = emptyList()

    /** No ad was served, so there is no response. */
    val responseInfo: ResponseInfo?
        get() = null

    /** The first requested size; AdSize.INVALID when none was set. */
    val adSize: AdSize
        get() = adSizes.firstOrNull() ?: AdSize.INVALID

    fun setAdSizes(vararg sizes: AdSize) {
        adSizes = sizes.toList()
    }

    fun loadAd(request: AdManagerAdRequest) {
        val listener = adListener ?: return
        Handler(Looper.getMainLooper()).post { listener.onAdFailedToLoad(LoadAdError.noFill()) }
    }

    /** There is no ad to pause, resume or destroy. */
    fun pause() {}

    fun resume() {}

    fun destroy() {
        adListener = null
    }
}
