// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// the advertising id lookup. It answers as a device without an advertising id and with
// limit-ad-tracking on.
package com.google.android.gms.ads.identifier

import android.content.Context

object AdvertisingIdClient {
    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info = Info(null, true)

    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)
}
