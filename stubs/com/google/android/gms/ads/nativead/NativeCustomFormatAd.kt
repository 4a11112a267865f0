// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// a served custom format (template) ad. The stand-in serves no ad, so none exists.
package com.google.android.gms.ads.nativead

import android.view.View

/**
 * The app calls some members by short names: a() custom format id, b() asset names,
 * c() record impression, d(name) text asset, f(name) perform click, g() open measurement.
 */
abstract class NativeCustomFormatAd {
    abstract val customFormatId: String?
    abstract val availableAssetNames: List<String>
    abstract val displayOpenMeasurement: DisplayOpenMeasurement?

    abstract fun getText(assetName: String): CharSequence?

    abstract fun getImage(assetName: String): NativeAd.Image?

    abstract fun performClick(assetName: String)

    abstract fun c()

    abstract fun destroy()

    fun a(): String? = customFormatId

    fun b(): List<String> = availableAssetNames

    fun d(assetName: String): CharSequence? = getText(assetName)

    fun f(assetName: String) = performClick(assetName)

    fun g(): DisplayOpenMeasurement? = displayOpenMeasurement

    /** Open measurement of a displayed ad; a(view) is setView, under the name the app calls it by. */
    abstract class DisplayOpenMeasurement {
        abstract fun setView(view: View)

        abstract fun start(): Boolean

        fun a(view: View) = setView(view)
    }

    fun interface OnCustomFormatAdLoadedListener {
        fun onCustomFormatAdLoaded(ad: NativeCustomFormatAd)
    }

    fun interface OnCustomClickListener {
        fun onCustomClick(ad: NativeCustomFormatAd, assetName: String)
    }
}
