// Stand-in for the IAB Open Measurement SDK (OM SDK), which no registry here serves:
// the properties of a video ad given with its loaded event.
package com.iab.omid.library.flipboard.adsession.media

class VastProperties private constructor(val isSkippable: Boolean, val isAutoPlay: Boolean, val position: Position) {
    companion object {
        @JvmStatic
        fun createVastPropertiesForNonSkippableMedia(isAutoPlay: Boolean, position: Position): VastProperties =
            VastProperties(false, isAutoPlay, position)
    }
}
