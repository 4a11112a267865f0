/*
 * Receives the callbacks for one native Facebook ad load and passes the outcome on to a subject.
 * On load it adds the elapsed time to the placed ad's loading time, attaches a built feed item,
 * emits the placed ad and completes. On failure it adds the elapsed time and emits an IOException.
 * Clicks are reported through AdManager.
 */
package app.feed

import android.util.Log
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import flipboard.service.AdManager
import flipboard.service.AdManager.PlacedAd
import flipboard.util.Logger
import io.reactivex.rxjava3.subjects.Subject
import textutil.format
import java.io.IOException

/**
 * startTimeMillis is when the request began, and both load outcomes add the time since then to the
 * ad's loading time.
 */
class FacebookAdListener(private val placedAd : PlacedAd,
                         private val startTimeMillis: Long,
                         private val observable : Subject<PlacedAd>,
                         private val nativeAd: NativeAd,
                         private val log: Boolean) : NativeAdListener {

    /**
     * Fires when a user interacts with the ad
     */
    override fun onAdClicked(ad: Ad) {
        AdManager.logAdClick(placedAd.ad.click_value, placedAd.ad.click_tracking_urls, placedAd.ad, log)
        val logger = AdManager.log
        if (logger.isEnabled) {
            // The log tag is the bare app tag for the main logger; for any other logger it is the
            // app tag plus ": " and the logger name.
            Log.d(if (logger == Logger.main) Logger.appTag else Logger.appTag + ": " + logger.name,
                    "native facebook ad clicked")
        }
    }

    override fun onLoggingImpression(ad: Ad) {}

    override fun onMediaDownloaded(ad: Ad) {}

    override fun onAdLoaded(ad: Ad) {
        val logger = AdManager.log
        if (logger.isEnabled) {
            Log.d(if (logger == Logger.main) Logger.appTag else Logger.appTag + ": " + logger.name,
                    "native facebook ad loaded")
        }
        this.placedAd.ad.loadingTime += (System.currentTimeMillis() - startTimeMillis)
        this.placedAd.ad.item = FacebookAds.buildAdItem(nativeAd, placedAd)
        // onNext has to come before onComplete, because a completed subject ignores any later
        // emission.
        observable.onNext(placedAd)
        observable.onComplete()
    }

    /**
     * Fires when a given ad fails to load
     */
    override fun onError(ad: Ad, error: AdError?) {
        this.placedAd.ad.loadingTime += (System.currentTimeMillis() - startTimeMillis)
        val errorMsg = if (error != null) {
            format("Facebook error %s (%s)",
                    error.errorMessage,
                    error.errorCode)
        } else {
            "Facebook error, error object is null"
        }
        val logger = AdManager.log
        if (logger.isEnabled) {
            Log.d(if (logger == Logger.main) Logger.appTag else Logger.appTag + ": " + logger.name, errorMsg)
        }
        // The error reaches the subject only while something is subscribed. With no observers the
        // failure is only logged, and the subject gets no terminal event.
        if(observable.hasObservers()) {
            observable.onError(IOException(errorMsg))
        }
    }
}
