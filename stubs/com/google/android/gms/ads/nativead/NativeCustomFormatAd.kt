// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// a served custom format (template) ad. The stand-in serves no ad, so none exists.
package com.google.android.gms.ads.nativead

import android.view.View

abstract class NativeCustomFormatAd {
    abstract val customFormatId: String?
    abstract val availableAssetNames: List<String>
    abstract val displayOpenMeasurement: DisplayOpenMeasurement?

    abstract fun getText(assetName: String): CharSequence?

    abstract fun getImage(assetName: String): NativeAd.Image?

    abstract fun performClick(assetName: String)

    abstract fun recordImpression()

    abstract fun destroy()

    /** Open measurement of a displayed ad. */
    abstract class DisplayOpenMeasurement {
        abstract fun setView(view: View)

        abstract fun start(): Boolean
    }

    fun interface OnCustomFormatAdLoadedListener {
        fun onCustomFormatAdLoaded(ad: NativeCustomFormatAd)
    }

    fun interface OnCustomClickListener {
        fun onCustomClick(ad: NativeCustomFormatAd, assetName: String)
    }
}
