// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// the video options of a native ad request.
package com.google.android.gms.ads

class VideoOptions private constructor(val startMuted: Boolean) {
    class Builder {
        private var startMuted = true

        /** Sets whether video starts muted. */
        fun setStartMuted(startMuted: Boolean): Builder {
            this.startMuted = startMuted
            return this
        }

        fun build(): VideoOptions = VideoOptions(startMuted)
    }
}
