// Stand-in for ExoPlayer's IMA extension (extension-ima), which no registry here serves because it
// needs the IMA SDK: an ads loader with no ad service behind it. Each ad request fails through the
// error listener the app gives, and the content plays with no ad groups.
package com.google.android.exoplayer2.ext.ima

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ads.AdPlaybackState
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.ui.AdViewProvider
import com.google.android.exoplayer2.upstream.DataSpec
import java.io.IOException

/**
 * Unlike ExoPlayer's ImaAdsLoader, which asks the IMA SDK for ads, start here posts a no-ads
 * AdError to the error listener and then an AdPlaybackState with no ad groups, so content plays
 * without ads.
 */
class ImaAdsLoader private constructor(private val adErrorListener: AdErrorEvent.AdErrorListener?) : AdsLoader {
    private val handler = Handler(Looper.getMainLooper())
    private var player: Player? = null

    override fun setPlayer(player: Player?) {
        this.player = player
    }

    override fun release() {
        handler.removeCallbacksAndMessages(null)
        player = null
    }

    override fun setSupportedContentTypes(vararg contentTypes: Int) {}

    override fun start(adsMediaSource: AdsMediaSource, adTagDataSpec: DataSpec, adsId: Any, adViewProvider: AdViewProvider, eventListener: AdsLoader.EventListener) {
        handler.post {
            val error = AdError(NO_ADS_ERROR_CODE, "No ads for ${adTagDataSpec.uri}")
            adErrorListener?.onAdError(object : AdErrorEvent {
                override val error = error
            })
            eventListener.onAdPlaybackState(AdPlaybackState(adsId))
        }
    }

    override fun stop(adsMediaSource: AdsMediaSource, eventListener: AdsLoader.EventListener) {
        handler.removeCallbacksAndMessages(null)
    }

    override fun handlePrepareComplete(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int) {}

    override fun handlePrepareError(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int, exception: IOException) {}

    class Builder(context: Context) {
        private var adErrorListener: AdErrorEvent.AdErrorListener? = null

        /**
         * Unlike the library builder, this one ignores the SDK settings and the ad event listener;
         * only the error listener reaches the loader.
         */
        fun setImaSdkSettings(settings: ImaSdkSettings) = this

        fun setAdEventListener(listener: AdEvent.AdEventListener) = this

        fun setAdErrorListener(listener: AdErrorEvent.AdErrorListener) = apply { adErrorListener = listener }

        fun build() = ImaAdsLoader(adErrorListener)
    }

    private companion object {
        /** The VAST "no ads" error code. */
        const val NO_ADS_ERROR_CODE = 1009
    }
}
