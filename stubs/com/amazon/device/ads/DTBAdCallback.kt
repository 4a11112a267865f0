// Stand-in for the Amazon Publisher Services (APS/TAM) SDK, which no registry here serves:
// the callbacks of a bid request. The stand-in only ever calls onFailure.
package com.amazon.device.ads

interface DTBAdCallback {
    fun onFailure(adError: AdError)

    fun onSuccess(adResponse: DTBAdResponse)
}
