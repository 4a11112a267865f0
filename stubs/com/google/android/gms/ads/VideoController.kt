// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// the controls of a native ad's video. The stand-in serves no ad, so none exists.
package com.google.android.gms.ads

/**
 * Video controls under the names the app calls them by: a() custom controls enabled, b() muted,
 * c(mute) mute, d() pause, e() play, f(callbacks) set the lifecycle callbacks.
 */
abstract class VideoController {
    abstract fun a(): Boolean

    abstract fun b(): Boolean

    abstract fun c(mute: Boolean)

    abstract fun d()

    abstract fun e()

    abstract fun f(callbacks: VideoLifecycleCallbacks?)

    /**
     * Video lifecycle callbacks: a() ended, c() paused, d() played, e() started. Each does nothing
     * unless overridden.
     */
    abstract class VideoLifecycleCallbacks {
        open fun a() {}

        open fun c() {}

        open fun d() {}

        open fun e() {}
    }
}
