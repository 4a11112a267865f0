// Stand-in for the IAB Open Measurement SDK (OM SDK), which no registry here serves:
// a measurement session. The SDK is never active here, so making a session fails the way it
// does before activation, with an IllegalStateException.
package com.iab.omid.library.flipboard.adsession

import android.view.View

abstract class AdSession {
    abstract fun registerAdView(adView: View?)

    abstract fun start()

    abstract fun finish()

    companion object {
        @JvmStatic
        fun createAdSession(configuration: AdSessionConfiguration, context: AdSessionContext): AdSession {
            throw IllegalStateException("Method called before OM SDK activation")
        }
    }
}
