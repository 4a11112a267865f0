package app.feed

import android.content.Context
import android.net.Uri
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import experiments.ExperimentSettings
import flipboard.json.JsonConverter
import flipboard.service.FlipboardManager
import reporting.logException

/**
 * Receives the Play Store's install referral at the first launch. A referral that carries a link
 * (an invite or any shared short link) is lengthened, and the answer goes to both of its readers:
 * the "key_playstore_flipit_redirect" pref (LaunchActivity) and ExperimentSettings.lengthenedSubject
 * (the first-launch cover, which waits for it).
 */
object PlayStoreReferral {

    /** Asks the Play Store for the referral once per install; later calls after an answer do nothing. */
    @JvmStatic
    fun fetchIfNeeded(context: Context) {
        val prefs = FlipboardManager.instance.prefs
        if (prefs.getBoolean("key_playstore_referral_read", false)) return
        val client = InstallReferrerClient.newBuilder(context).build()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    val referrer = try {
                        client.installReferrer.installReferrer
                    } catch (e: Exception) {
                        logException(e)
                        null
                    }
                    prefs.edit().putBoolean("key_playstore_referral_read", true).apply()
                    // Organic installs carry only campaign fields; a shared link is the referral itself.
                    val link = referrer?.let { Uri.decode(it) }
                    if (link != null && (link.startsWith("http://") || link.startsWith("https://"))) {
                        lengthen(link)
                    }
                }
                client.endConnection()
            }

            override fun onInstallReferrerServiceDisconnected() {
                // Nothing is pending; the next launch asks again until an answer came.
            }
        })
    }

    private fun lengthen(link: String) {
        FlipboardManager.instance.flapClient.lengthenUrl(link).subscribe({ response ->
            if (LengthenedUrlHelper.isValidResponse(response)) {
                FlipboardManager.instance.prefs.edit()
                    .putString("key_playstore_flipit_redirect", JsonConverter.toJson(response)).apply()
                ExperimentSettings.lengthenedSubject.onNext(response)
            }
        }, { logException(it) })
    }
}
