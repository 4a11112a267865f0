package flipboard.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import flipboard.service.FlipboardManager
import flipboard.service.SharedPrefs
import toolbox.EventBus
import java.util.Locale

/** The same GDPR consent state under the names the ad code uses. */
typealias GdprConsent = AppState
typealias GdprManager = AppState

/**
 * GDPR consent: whether it applies to this user (EEA, UK and Switzerland), the user's answer to
 * the consent prompt, and what follows from it for ads and location. A TCF consent string written
 * by a consent library under the IAB key is passed on to ad requests.
 */
object AppState {

    /** Debug override of whether GDPR applies; stored as the ordinal under [PREF_OVERRIDE]. */
    enum class GdprOverride(val displayName: String) {
        NO_OVERRIDE("No override"),
        FORCE_ENABLED("Always applies"),
        FORCE_DISABLED("Never applies")
    }

    private const val PREF_OVERRIDE = "pref_key_override_enable_gdpr_consent"
    private const val PREF_ANSWER = "gdpr_consent_given"
    private const val IAB_TC_STRING = "IABTCF_TCString"
    private const val IAB_GDPR_APPLIES = "IABTCF_gdprApplies"

    /** Countries where GDPR (or its UK and Swiss counterparts) applies. */
    private val gdprCountries = setOf(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
        "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH"
    )

    /** Posts true or false each time the user answers the prompt. */
    @JvmField
    val eventBus: EventBus<Boolean> = EventBus()

    @JvmStatic
    val instance: AppState
        get() = this

    private fun override(): GdprOverride {
        val stored = SharedPrefs.main().getString(PREF_OVERRIDE, null)?.toIntOrNull()
        return GdprOverride.values().getOrNull(stored ?: 0) ?: GdprOverride.NO_OVERRIDE
    }

    @JvmStatic
    val isApplicable: Boolean
        get() = when (override()) {
            GdprOverride.FORCE_ENABLED -> true
            GdprOverride.FORCE_DISABLED -> false
            GdprOverride.NO_OVERRIDE -> Locale.getDefault().country.uppercase(Locale.ROOT) in gdprCountries
        }

    /** The user's answer: true accepted, false rejected, null not answered yet. */
    private val answer: Boolean?
        get() = if (SharedPrefs.main().contains(PREF_ANSWER)) SharedPrefs.main().getBoolean(PREF_ANSWER, false) else null

    /** Ads wait while GDPR applies and the user has not answered. */
    @JvmStatic
    fun isWaitingForConsent(): Boolean = isApplicable && answer == null

    /** The TCF string a consent library stored; null where GDPR does not apply. */
    @JvmStatic
    val consentString: String?
        get() = if (isApplicable) iabPrefs(FlipboardManager.instance.appContext).getString(IAB_TC_STRING, null) else null

    /** Personal data use is restricted while GDPR applies and the user has not accepted. */
    @JvmStatic
    fun isRestricted(): Boolean = isApplicable && answer != true

    /** Location use follows the same answer as the rest of personal data. */
    @JvmStatic
    fun isLocationRestricted(): Boolean = isRestricted()

    /** "1" asks for non-personalized ads; null when personalized ads are allowed. */
    fun npaValue(): String? = if (isRestricted()) "1" else null

    @JvmStatic
    fun isSettingAvailable(): Boolean = isApplicable

    @JvmStatic
    fun showSettings(activity: Activity) {
        showConsentPrompt(activity, true)
    }

    /** Shows the prompt when GDPR applies and the user has not answered yet. */
    @JvmStatic
    fun showConsentPromptIfNeeded(activity: Activity): Boolean = showConsentPrompt(activity, false)

    /**
     * Shows the consent prompt where GDPR applies; with [force] also when the user answered
     * before. Returns whether it was shown.
     */
    @JvmStatic
    fun showConsentPrompt(activity: Activity, force: Boolean): Boolean {
        if (!isApplicable || activity.isFinishing) return false
        if (!force && answer != null) return false
        AlertDialog.Builder(activity)
            .setTitle(R.string.privacy_policy_title)
            .setPositiveButton(R.string.ok_button) { _, _ -> store(activity, true) }
            .setNegativeButton(R.string.not_now_button) { _, _ -> store(activity, false) }
            .setCancelable(false)
            .show()
        return true
    }

    /** A resumed screen shows the prompt when an answer is still missing. */
    @JvmStatic
    fun onActivityResumed(activity: Activity) {
        showConsentPromptIfNeeded(activity)
    }

    private fun store(context: Context, accepted: Boolean) {
        SharedPrefs.main().edit().putBoolean(PREF_ANSWER, accepted).apply()
        iabPrefs(context).edit().putInt(IAB_GDPR_APPLIES, 1).apply()
        eventBus.post(accepted)
    }

    /** Forgets the answer and the IAB consent values. */
    @JvmStatic
    fun clearConsent(context: Context) {
        SharedPrefs.main().edit().remove(PREF_ANSWER).apply()
        iabPrefs(context).edit().remove(IAB_TC_STRING).remove(IAB_GDPR_APPLIES).apply()
    }

    private fun iabPrefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
}
