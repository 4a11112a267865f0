// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// the media of a native ad. The stand-in serves no ad, so none exists.
package com.google.android.gms.ads

abstract class MediaContent {
    abstract fun hasVideoContent(): Boolean

    abstract fun getVideoController(): VideoController

    abstract fun getAspectRatio(): Float
}
