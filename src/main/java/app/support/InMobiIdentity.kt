/*
 * Initializes the InMobi SDK without GDPR consent, then sends the hashed, normalized account email
 * to InMobi's Unified ID service and keeps the returned IDs as a string. Control runs from init to
 * the SDK callback onSdkInitialized, which pushes the "flipboard" account email. pushEmailToInMobi
 * can also be called directly, but it does nothing until that callback has reported success. The
 * last pushed email and the joined IDs live in global user shared prefs. A new email resets both,
 * and IDs are fetched only while none are stored.
 */
package app.support

import android.annotation.SuppressLint
import android.content.Context
import app.feed.CrashReporter
import app.feed.md5
import app.feed.sha1
import app.feed.sha256
import app.util.optionalString
import com.inmobi.ads.exceptions.SdkNotInitializedException
import com.inmobi.sdk.InMobiSdk
import com.inmobi.unifiedId.InMobiUnifiedIdService
import com.inmobi.unifiedId.InMobiUserDataModel
import com.inmobi.unifiedId.InMobiUserDataTypes
import flipboard.json.JsonConverter
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.getGlobalUserSharedPrefs
import org.json.JSONObject

object InMobiIdentity {
    private val emailPattern = "\\s*([^+@]+)\\+*.*(@(?:gmail|google)\\.com)\\s*".toRegex()

    fun init(context: Context) {
        val consent = JSONObject()
        consent.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, false)
        consent.put("gdpr", "0")
        // The SDK reports the outcome through this callback, passing null on success.
        InMobiSdk.init(context, "YOUR_INMOBI_ACCOUNT_ID", consent) { onSdkInitialized(it) }
    }

    /**
     * Set only by a successful init callback and never cleared. It gates every push and fetch.
     */
    private var sdkInitialized = false

    private fun onSdkInitialized(e: Error?) {
        // On failure the flag stays false, so pushEmailToInMobi ignores every later call.
        if (e == null) {
            sdkInitialized = true
            val userEmail = FlipboardManager.instance.user.getAccount("flipboard")?.userService()?.email
            pushEmailToInMobi(userEmail)
        }
    }

    /**
     * Stores the raw email as given, not the normalized one, so a change only in case or dots
     * still counts as a new email.
     */
    private var lastEmailPushedToInMobi by getGlobalUserSharedPrefs().optionalString("last_email_pushed_to_inmobi")

    /** InMobi Unified Id values as a combined string. */
    var unifiedIdsStringForFlint by getGlobalUserSharedPrefs().optionalString("unified_ids_string")

    @JvmStatic
    fun resetUnifiedIds() {
        try {
            // The local values are cleared before the SDK call, so they are gone even when reset
            // throws because the SDK isn't ready.
            lastEmailPushedToInMobi = null
            unifiedIdsStringForFlint = null
            InMobiUnifiedIdService.reset()
        } catch (e: SdkNotInitializedException) {
            // The SDK is not initialized yet, so there is nothing to reset there.
        }
    }

    @JvmStatic
    fun pushEmailToInMobi(email: String?) {
        if (!sdkInitialized) {
            // Too early; onSdkInitialized pushes the account email once the SDK is ready.
            return
        }
        // This config flag stops both the push and the fetch.
        if (AppConfig.config.disableInMobiUnifiedId) {
            return
        }
        email?.let {
            // Pushing the same email again is skipped, but a fetch can still follow below.
            if (it != lastEmailPushedToInMobi) {
                // Clears the IDs stored for the previous email before the new one is sent.
                resetUnifiedIds()
                val userWithEmail = normalizeEmail(it)
                InMobiUnifiedIdService.push(InMobiUserDataModel.Builder()
                        .emailId(InMobiUserDataTypes.Builder()
                                .md5(userWithEmail.md5())
                                .sha1(userWithEmail.sha1())
                                .sha256(userWithEmail.sha256())
                                .build())
                        .build()
                )
                lastEmailPushedToInMobi = it
            }
            // Fetches only while no IDs are cached. A failed or empty fetch leaves the value null,
            // so the next call tries again.
            if (unifiedIdsStringForFlint == null && lastEmailPushedToInMobi != null) {
                InMobiUnifiedIdService.fetchUnifiedIds { unifiedIdsJsonObject: JSONObject?, error: Error? -> onFetchUnifiedIds(unifiedIdsJsonObject, error) }
            }
        }
    }

    private fun onFetchUnifiedIds(unifiedIdsJsonObject: JSONObject?, error: Error?) {
        // On an error or an empty result the stored value is left as is. It is still null, because
        // a fetch only starts when nothing is cached.
        if (error == null && unifiedIdsJsonObject != null) {
            try {
                // Each entry becomes "src,envelope", with expiry dropped, and entries are joined
                // by ';'. Example: two entries give "a,x;b,y".
                unifiedIdsStringForFlint = JsonConverter.fromJson(unifiedIdsJsonObject.toString(), InMobiFetchResponse::class.java)?.ufids?.joinToString(";") { "${it.src},${it.envelope}" }
            } catch (t: Throwable) {
                // Any parse failure clears the value and reports the raw JSON as a non-fatal
                // error.
                unifiedIdsStringForFlint = null
                CrashReporter.logNonFatal(t, "There was an error unwrapping InMobi unified ID's $unifiedIdsJsonObject")
            }
        }
    }

    @SuppressLint("DefaultLocale")
    fun normalizeEmail(email: String): String {
        var email = email
        email = email.lowercase(java.util.Locale.ROOT)
        val result = emailPattern.matchEntire(email)
        if (result != null) {
            val (username, domain) = result.destructured
            if (username.isNotBlank() && domain.isNotBlank()) {
                return username.replace(".", "") + domain
            }
        }
        email = email.trim()
        return email
    }

    private data class InMobiFetchResponse(
            val ufids: List<InMobiIds>? = null
    )

    private data class InMobiIds(
            val src: String,
            val envelope: String,
            val expiry: String
    )
}
