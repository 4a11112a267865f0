/*
 * Receives the callbacks for one ad view. Attaching stores the view and may open a verification
 * session, an impression starts that session and logs it with the view, and detaching finishes and
 * drops the session. onAdViewAttached must run before onAdImpression, which reads the lateinit
 * adView.
 */
package app.feed.packages

import flipboard.gui.FloaterDismissListener
import oh.NativeAdSession
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.AdManager2

class AdActionListener(
        private val activity: FlipboardActivity,
        private val adManager: AdManager2
) : FloaterDismissListener.AdListener2 {
    private lateinit var adView: View
    private var verificationSession: NativeAdSession? = null

    override fun onAdClicked(ad: Ad) {
        val adItem = ad.item.refersTo ?: ad.item
        AdManager.handleAdClick(activity, null, adItem.flintAd, adItem.sourceURL)
        AdManager.logAdClick(adItem.clickValue, adItem.clickTrackingUrls, adItem.flintAd, adManager.fromBriefing)
    }

    override fun onAdViewAttached(ad: Ad, adView: View) {
        this.adView = adView
        val verificationScripts = ad.vendor_verification_scripts
        // A session is created only when scripts exist, the ad is not a DFP unified native ad, its
        // sub_type is not "facebook" and no impression was logged yet.
        verificationSession = if (verificationScripts != null && ad.item.dfpUnifiedNativeAd == null
                && ad.sub_type != "facebook" && !ad.impressionLogged) {
            val sessionFactory = NativeAdSession.factory
            sessionFactory.create(adView, activity, verificationScripts)
        } else {
            null
        }
    }

    override fun onAdViewDetached(ad: Ad) {
        verificationSession?.finish()
        verificationSession = null
    }

    override fun onAdImpression(ad: Ad) {
        verificationSession?.start()
        adManager.logImpression(ad, ad.impression_tracking_urls, AdManager.AdEvent2.IMPRESSION, verificationSession, adView)
    }
}
