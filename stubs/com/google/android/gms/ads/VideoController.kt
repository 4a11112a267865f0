// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// the controls of a native ad's video. The stand-in serves no ad, so none exists.
package com.google.android.gms.ads

abstract class VideoController {
    abstract val isCustomControlsEnabled: Boolean

    abstract val isMuted: Boolean

    abstract fun mute(mute: Boolean)

    abstract fun pause()

    abstract fun play()

    abstract fun setVideoLifecycleCallbacks(callbacks: VideoLifecycleCallbacks?)

    /** Video lifecycle callbacks. Each does nothing unless overridden. */
    abstract class VideoLifecycleCallbacks {
        open fun onVideoEnd() {}

        open fun onVideoPause() {}

        open fun onVideoPlay() {}

        open fun onVideoStart() {}
    }
}
