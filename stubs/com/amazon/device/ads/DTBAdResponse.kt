// Stand-in for the Amazon Publisher Services (APS/TAM) SDK, which no registry here serves:
// a bid response. The stand-in never bids, so none exists.
package com.amazon.device.ads

abstract class DTBAdResponse {
    abstract val defaultDisplayAdsRequestCustomParams: Map<String, List<String>>
}
