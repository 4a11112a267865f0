/*
 * Builds an OMID session for a native ad view, as a video or display creative, and hands it out
 * through a companion factory. The factory returns null rather than throwing when OMID is inactive
 * or setup fails.
 */
package oh

import android.content.Context
import android.view.View
import com.iab.omid.library.flipboard.adsession.AdSession
import flipboard.model.VendorVerification

open class NativeAdSession(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>, isVideoAd: Boolean) : AdSessionTracker() {

    /**
     * Built during construction, so an exception here reaches create, which logs it and returns
     * null.
     */
    override val session: AdSession = OmidManager.createNativeSession(
            nativeAdView,
            adContext,
            scripts,
            isVideoAd
    )

    // returns null when Omid is not active or the session could not be created
    companion object NativeAdSessionFactory {
        val factory: NativeAdSessionFactory
            get() = this

        fun create(
                nativeAdView: View,
                adContext: Context,
                scripts: List<VendorVerification>,
                isVideoAd: Boolean = false): NativeAdSession? {
            return try {
                if (OmidManager.isActive())
                    return NativeAdSession(nativeAdView, adContext, scripts, isVideoAd)
                else null
            } catch (e: Exception) {
                OmidManager.logger(e, null)
                null
            }
        }
    }
}
