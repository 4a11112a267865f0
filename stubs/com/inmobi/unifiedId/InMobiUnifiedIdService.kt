// Stand-in for the InMobi SDK, which no registry here serves:
// the unified id service. There is no service: pushed user data goes nowhere, there are no
// ids to reset, and a fetch reports a failure to its listener on the main looper.
package com.inmobi.unifiedId

import android.os.Handler
import android.os.Looper

object InMobiUnifiedIdService {
    @JvmStatic
    fun push(data: InMobiUserDataModel?) {}

    @JvmStatic
    fun reset() {}

    @JvmStatic
    fun fetchUnifiedIds(listener: UnifiedIdInterface) {
        Handler(Looper.getMainLooper()).post {
            listener.onFetchCompleted(null, Error("InMobi unified id service is not available"))
        }
    }
}
