// Stand-in for the InMobi SDK, which no registry here serves:
// SDK start-up. There is no InMobi service to start, so init reports a failure to its listener
// on the main looper and the SDK stays uninitialized.
package com.inmobi.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

object InMobiSdk {
    const val IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available"

    @JvmStatic
    fun init(context: Context, accountId: String, consentObject: JSONObject?, listener: SdkInitializationListener) {
        Handler(Looper.getMainLooper()).post {
            listener.onInitializationComplete(Error("InMobi SDK is not available"))
        }
    }
}
