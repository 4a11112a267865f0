// Stand-in for Facebook Audience Network (com.facebook.ads), which no registry here serves:
// a native ad and its load. With no ad service a load ends in onError with no fill, posted on
// the main looper, and the ad's assets stay empty.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

class NativeAd(private val context: Context, override val placementId: String) : Ad {
    /** The ad is never loaded, so it has no assets. */
    val adCoverImage: Image? get() = null
    val adHeadline: String? get() = null
    val adBodyText: String? get() = null
    val advertiserName: String? get() = null
    val adCallToAction: String? get() = null

    /** The placement id identifies the ad. */
    val id: String get() = placementId

    fun buildLoadAdConfig(): NativeAdLoadConfigBuilder = NativeAdLoadConfigBuilder()

    fun loadAd(config: NativeLoadAdConfig) {
        val listener = config.listener ?: return
        Handler(Looper.getMainLooper()).post {
            listener.onError(this, AdError(AdError.NO_FILL_ERROR_CODE, "No fill"))
        }
    }

    /** An unloaded ad has nothing to bind to the views. */
    fun registerViewForInteraction(view: View, mediaView: MediaView, clickableViews: List<View>) {}

    fun unregisterView() {}

    class Image(val url: String, val width: Int, val height: Int)

    class NativeAdLoadConfigBuilder internal constructor() {
        private var listener: NativeAdListener? = null

        fun withAdListener(listener: NativeAdListener): NativeAdLoadConfigBuilder {
            this.listener = listener
            return this
        }

        fun build(): NativeLoadAdConfig = NativeLoadAdConfig(listener)
    }

    class NativeLoadAdConfig internal constructor(internal val listener: NativeAdListener?)
}
