// Stand-in for the Amazon Publisher Services (APS/TAM) SDK, which no registry here serves:
// the error a bid request fails with.
package com.amazon.device.ads

class AdError(val message: String)
