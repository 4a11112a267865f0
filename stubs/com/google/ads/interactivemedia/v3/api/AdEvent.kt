// Stand-in for the Google IMA SDK (interactive media ads), which no registry here serves:
// an event of a playing video ad. With no ad service no ad plays, so no event is sent.
package com.google.ads.interactivemedia.v3.api

interface AdEvent {
    val type: AdEventType
    val adData: Map<String, String>?

    fun interface AdEventListener {
        fun onAdEvent(adEvent: AdEvent)
    }

    enum class AdEventType {
        STARTED,
        AD_PROGRESS,
        CONTENT_PAUSE_REQUESTED,
        CONTENT_RESUME_REQUESTED
    }
}
