// Stand-in for the IAB Open Measurement SDK (OM SDK), which no registry here serves:
// the configuration of a session.
package com.iab.omid.library.flipboard.adsession

class AdSessionConfiguration private constructor(
    val creativeType: CreativeType,
    val impressionType: ImpressionType,
    val impressionOwner: Owner,
    val mediaEventsOwner: Owner?,
    val isolateVerificationScripts: Boolean
) {
    companion object {
        @JvmStatic
        fun createAdSessionConfiguration(creativeType: CreativeType, impressionType: ImpressionType, impressionOwner: Owner,
                                         mediaEventsOwner: Owner?, isolateVerificationScripts: Boolean): AdSessionConfiguration =
            AdSessionConfiguration(creativeType, impressionType, impressionOwner, mediaEventsOwner, isolateVerificationScripts)
    }
}
