// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves:
// SDK start-up and the ad debug tools. With no ad service there is nothing to start or inspect.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /** Starts the SDK. There is no ad service to connect to, so nothing is done. */
    @JvmStatic
    fun initialize(context: Context?) {}

    /** Opens the ad debug menu for an ad unit. With no ad service there is no menu to show. */
    @JvmStatic
    fun openDebugMenu(context: Context?, adUnitId: String) {}
}
