/*
 * Starts comScore analytics with a single publisher configuration, then keeps that configuration's
 * "cs_ucfr" persistent label in step with CCPA consent. start must run first: it adds the
 * publisher client and starts the library, and only then subscribes to consent status changes.
 * applyConsent looks the configuration up again by the same publisher id, so it does nothing if no
 * such client is registered. Stream errors are reported as non-fatal crashes.
 */
package app.support

import android.content.Context
import flipboard.app.ConsentManager
import app.feed.CrashReporter
import rx.EmptyObserver
import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import flipboard.app.CcpaConsent
import flipboard.util.Logger

object ComscoreHelper {

    private val log = Logger.create("ComscoreHelper")
    private const val comscorePublisherId = "YOUR_COMSCORE_PUBLISHER_ID"
    private fun logError(throwable: Throwable) {
        CrashReporter.logNonFatal(throwable, null)
    }

    private fun applyConsent(consent: ConsentManager.Status?) {
        consent?.let {
            // Only rejectedAll maps to "0"; every other non-null status sets "1", and a null
            // status changes nothing.
            Analytics.getConfiguration().getPublisherConfiguration(comscorePublisherId)?.let { publisherConfiguration ->
                publisherConfiguration.setPersistentLabel("cs_ucfr", if (it == ConsentManager.Status.rejectedAll) "0" else "1")
                Analytics.notifyHiddenEvent()
            }
        }

    }

    fun start(context: Context) {
        // Build type "release" compared with "staging": true only for the staging build
        val isStaging = "release" == "staging"
        if (isStaging) {
            log.d("Start Comscore library")
        }

        val publisherConfig = PublisherConfiguration.Builder()
                .publisherId(comscorePublisherId)
                .build()
        Analytics.getConfiguration().apply {
            addClient(publisherConfig)
            if (isStaging) {
                enableImplementationValidationMode()
            }
        }
        // Clients are added to the configuration before start.
        Analytics.start(context)

        // Subscribed last, so consent changes are only applied after the library has started.
        CcpaConsent.consentManager().statusChanges().toObservable()
            .doOnNext { applyConsent(it) }
            .doOnError { logError(it) }
            .subscribe(EmptyObserver())
    }
}
