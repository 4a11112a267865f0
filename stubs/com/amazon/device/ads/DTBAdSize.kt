// Stand-in for the Amazon Publisher Services (APS/TAM) SDK, which no registry here serves:
// a slot size of a bid request.
package com.amazon.device.ads

class DTBAdSize(val width: Int, val height: Int, val slotUUID: String)
