package flipboard.gui

import android.view.View
import flipboard.model.Ad

/** Told when a floating ad view is dismissed; [position] is the ad's position in the feed. */
fun interface FloaterDismissListener {
    fun onDismiss(position: Int)

    /** Receives the events of an ad shown in a feed. */
    interface AdListener2 {
        fun onAdClicked(ad: Ad)

        fun onAdViewAttached(ad: Ad, adView: View)

        fun onAdViewDetached(ad: Ad)

        fun onAdImpression(ad: Ad)
    }
}
