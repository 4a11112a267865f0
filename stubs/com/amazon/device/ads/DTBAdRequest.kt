// Stand-in for the Amazon Publisher Services (APS/TAM) SDK, which no registry here serves:
// a bid request. With no bidding service every request ends in onFailure with no fill, posted
// on the main looper.
package com.amazon.device.ads

import android.os.Handler
import android.os.Looper

class DTBAdRequest {
    private val customTargets = LinkedHashMap<String, String>()
    private var sizes: List<DTBAdSize> = emptyList()

    fun putCustomTarget(key: String, value: String) {
        customTargets[key] = value
    }

    fun setSizes(vararg sizes: DTBAdSize) {
        this.sizes = sizes.toList()
    }

    fun loadAd(callback: DTBAdCallback) {
        Handler(Looper.getMainLooper()).post { callback.onFailure(AdError("No fill")) }
    }
}
