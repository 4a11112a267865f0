package oh

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView

import com.iab.omid.library.flipboard.Omid
import com.iab.omid.library.flipboard.ScriptInjector
import com.iab.omid.library.flipboard.adsession.AdSession
import com.iab.omid.library.flipboard.adsession.AdSessionConfiguration
import com.iab.omid.library.flipboard.adsession.AdSessionContext
import com.iab.omid.library.flipboard.adsession.CreativeType
import com.iab.omid.library.flipboard.adsession.ImpressionType
import com.iab.omid.library.flipboard.adsession.Owner
import com.iab.omid.library.flipboard.adsession.Partner
import com.iab.omid.library.flipboard.adsession.VerificationScriptResource

import flipboard.model.VendorVerification

import java.io.IOException
import java.net.URL
import java.nio.charset.StandardCharsets

object OmidManager {
    /**
     * Assigned only in activate; creating a session before that throws because this lateinit is
     * unset.
     */
    private lateinit var partner: Partner

    private var activated = false

    private var debugMode = false

    /**
     * No-op default, so errors logged before activate are dropped.
     */
    private var logToServer  = { _: Throwable, _ : String? -> }

    private fun loadOmidScript(context: Context): String {
        val res = context.resources

        var omidText = ""
        try {
            res.openRawResource(R.raw.omid_script).use { inputStream ->
                val result = ByteArray(inputStream.available())
                val read = inputStream.read(result)
                omidText = String(result, 0, read, StandardCharsets.UTF_8)
            }
        } catch (e: IOException) {
            // The empty string is returned, so sessions and injected HTML then carry an empty OMID
            // script.
            Log.d("Omid", "Yikes, omid resource not found")
        }

        return omidText
    }

    /**
     * Returns the device media volume as a float value between 0 and 1
     *
     * @param context
     * @return a float value with the current device volume
     */
    @JvmStatic
    fun getDeviceVolume(context: Context): Float {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // E.g. current 7 of max 15 gives about 0.47.
        return calculateVolumeRatio(currentVolume, maxVolume)
    }

    @JvmStatic
    fun activate(application: Application, appVersion: String, debug: Boolean, logToServer: (Throwable, String?) -> Unit) {
        /*
        * Provide the name of your publisher along with its version
        */
        partner = Partner.createPartner("ExamplePublisher", appVersion)

        /*
        * Activate the OMID Native SDK
        */
        Omid.activate(application)

        // Reflects the SDK's own result, so it stays false on an incompatible version even though
        // activate ran.
        activated = Omid.isActive()

        this.logToServer = logToServer

        // Incompatibility is reported, not thrown; every session factory then returns null.
        if (!activated) {
            logToServer(RuntimeException("Can not activate Omid. Versions are incompatible"), null)
        }

        // Only affects the debug fallback verification script in createNativeSession.
        debugMode = debug
    }

    fun createWebViewSession(webView: WebView): AdSession {
        /*
         * Create an ad session configuration that indicates the session type and ad unit type
         */
        val config = AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.HTML_DISPLAY,
                ImpressionType.VIEWABLE,
                Owner.NATIVE,
                null,
                false)

        val adSession = AdSession.createAdSession(
                config,
                AdSessionContext.createHtmlAdSessionContext(
                        partner,
                        webView,
                        null,
                        ""))

        // Registers the WebView as the view whose viewability the session measures.
        adSession.registerAdView(webView)

        return adSession
    }

    /**
     * Reads the current callback each time, so callers see the one passed to activate.
     */
    val logger get() = logToServer

    fun createNativeSession(nativeAdView: View?, context: Context, scripts: List<VendorVerification>, isVideoAd: Boolean): AdSession {
        val creativeType = if (isVideoAd) CreativeType.VIDEO else CreativeType.NATIVE_DISPLAY
        // Only video sessions name a native media events owner; VideoSession builds MediaEvents on
        // this session.
        val videoEventsOwner = if (isVideoAd) Owner.NATIVE else null

        /*
         * Create an ad session configuration that indicates the session type and ad unit type
         */
        val config = AdSessionConfiguration.createAdSessionConfiguration(
                creativeType,
                ImpressionType.VIEWABLE,
                Owner.NATIVE,
                videoEventsOwner,
                false)


        //Load the OMID Javascript library
        val script = loadOmidScript(context)

        val verificationScripts = ArrayList<VerificationScriptResource>()

        // Copied so the debug fallback never changes the caller's list.
        var filteredVendorScripts = scripts.toMutableList()

        // in debug mode, add the IAB validation script when no vendor script is given
        if (filteredVendorScripts.isEmpty() && debugMode) {
            filteredVendorScripts.add(
                    VendorVerification().apply {
                        url = "https://s3-us-west-2.amazonaws.com/omsdk-files/compliance-js/omid-validation-verification-script-v1.js"
                        vendorKey = "iabtechlab.com-omid"
                        verificationParameters = "iabtechlab-ExamplePublisher"
                    })
        }

        /*
         * Create a List of VerificationScriptResources with each one representing
         * a third party vendor's verification script that is executed in the publisher's ad
         */
        for (vendorEntry in filteredVendorScripts) {
            val vendorUrl: String? = vendorEntry.url
            // Entries with a null or invalid URL are skipped silently, so the list may end up
            // empty.
            if (vendorUrl != null && URLUtil.isValidUrl(vendorUrl)) {
                val verification: VerificationScriptResource
                // The vendor key is passed only together with verification parameters.
                if (vendorEntry.verificationParameters == null) {
                    verification = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(URL(vendorUrl))
                } else {
                    verification = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorEntry.vendorKey,
                            URL(vendorUrl),
                            vendorEntry.verificationParameters)
                }
                verificationScripts.add(verification)
            }
        }


        /**
         * Configure the AdSessionContext with information about the native ad framework
         * and pass it to the the AdSession, which can then be started
         */
        val adSession = AdSession.createAdSession(
                config,
                AdSessionContext.createNativeAdSessionContext(
                        partner,
                        script,
                        verificationScripts,
                        null,
                        ""))

        /*
         * Register the native ad view with the session
         */
        adSession.registerAdView(nativeAdView)
        return adSession
    }

    /**
     * Returns the HTML with the OMID script inserted; an empty script if the resource failed to
     * load.
     */
    fun injectScript(context: Context, adHtml: String): String {
        val script = loadOmidScript(context)

        return ScriptInjector.injectScriptContentIntoHtml(script, adHtml)
    }

    fun isActive() = activated

    private fun calculateVolumeRatio(currentVolume: Int, maxVolume: Int): Float {
        // Non-positive max or current volume gives 0, avoiding division by zero.
        return if (maxVolume <= 0 || currentVolume <= 0) {
            0.0f
        } else {
            val ratio = currentVolume.toFloat() / maxVolume
            // Clamped so a current volume above max still yields 1.
            if (ratio > 1.0f) 1.0f else ratio
        }
    }
}
