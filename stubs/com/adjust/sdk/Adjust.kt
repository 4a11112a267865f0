// Stand-in for the Adjust attribution SDK, which no registry here serves:
// event tracking. There is no attribution service, so events are sent nowhere.
package com.adjust.sdk

object Adjust {
    @JvmStatic
    fun trackEvent(event: AdjustEvent?) {}

    /** There is no attribution service, so no install's origin is ever known. */
    @JvmStatic
    fun getAttribution(): AdjustAttribution? = null
}
