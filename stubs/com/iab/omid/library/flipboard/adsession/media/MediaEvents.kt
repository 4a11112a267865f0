// Stand-in for the IAB Open Measurement SDK (OM SDK), which no registry here serves:
// the video events of a session. There is no measurement service, so events are sent nowhere.
package com.iab.omid.library.flipboard.adsession.media

import com.iab.omid.library.flipboard.adsession.AdSession

class MediaEvents private constructor(val adSession: AdSession) {
    fun start(duration: Float, mediaPlayerVolume: Float) {}

    fun firstQuartile() {}

    fun midpoint() {}

    fun thirdQuartile() {}

    fun complete() {}

    fun pause() {}

    fun resume() {}

    fun playerStateChange(playerState: PlayerState) {}

    companion object {
        @JvmStatic
        fun createMediaEvents(adSession: AdSession): MediaEvents = MediaEvents(adSession)
    }
}
