// Stand-in for the Google IMA SDK (interactive media ads), which no registry here serves:
// the event an ad request or playback fails with.
package com.google.ads.interactivemedia.v3.api

interface AdErrorEvent {
    val error: AdError

    fun interface AdErrorListener {
        fun onAdError(adErrorEvent: AdErrorEvent)
    }
}
