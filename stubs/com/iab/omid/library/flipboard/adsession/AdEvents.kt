// Stand-in for the IAB Open Measurement SDK (OM SDK), which no registry here serves:
// the load and impression events of a session. There is no measurement service, so events are
// sent nowhere.
package com.iab.omid.library.flipboard.adsession

import com.iab.omid.library.flipboard.adsession.media.VastProperties

class AdEvents private constructor(val adSession: AdSession) {
    fun loaded() {}

    fun loaded(vastProperties: VastProperties) {}

    fun impressionOccurred() {}

    companion object {
        @JvmStatic
        fun createAdEvents(adSession: AdSession): AdEvents = AdEvents(adSession)
    }
}
