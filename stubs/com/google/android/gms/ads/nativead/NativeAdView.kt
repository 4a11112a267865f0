// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// the frame that wraps a native ad's views and names its asset views.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Holds the native ad and the views that show its assets. With no ad service nothing tracks
 * the registered views.
 */
class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var advertiserView: View? = null
    var iconView: View? = null
    var mediaView: MediaView? = null
    private var nativeAd: NativeAd? = null

    fun setNativeAd(ad: NativeAd?) {
        nativeAd = ad
    }
}
