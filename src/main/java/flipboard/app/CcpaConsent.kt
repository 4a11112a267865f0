package flipboard.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import flipboard.service.SharedPrefs
import java.util.Locale

/**
 * California (CCPA) consent: whether it applies to this user, the user's "do not sell" answer, and
 * the IAB US Privacy string sent with ad requests. The string is kept under the IAB key in the
 * default preferences, where ad libraries read it too.
 */
object CcpaConsent {

    /** Debug override of whether CCPA applies; stored as the ordinal under [PREF_OVERRIDE]. */
    enum class CcpaOverride(val displayName: String) {
        NO_OVERRIDE("No override"),
        FORCE_ENABLED("Always applies"),
        FORCE_DISABLED("Never applies")
    }

    private const val PREF_OVERRIDE = "pref_key_override_enable_ccpa_consent"
    private const val PREF_OPTED_OUT = "ccpa_opted_out"
    private const val IAB_US_PRIVACY = "IABUSPrivacy_String"

    /** The object itself, for callers that reach it through an instance. */
    @JvmStatic
    val instance: CcpaConsent
        get() = this

    private fun override(): CcpaOverride {
        val stored = SharedPrefs.main().getString(PREF_OVERRIDE, null)?.toIntOrNull()
        return CcpaOverride.values().getOrNull(stored ?: 0) ?: CcpaOverride.NO_OVERRIDE
    }

    /** CCPA applies to users in the United States unless the debug override says otherwise. */
    @JvmStatic
    val isApplicable: Boolean
        get() = when (override()) {
            CcpaOverride.FORCE_ENABLED -> true
            CcpaOverride.FORCE_DISABLED -> false
            CcpaOverride.NO_OVERRIDE -> Locale.getDefault().country == "US"
        }

    fun isSettingAvailable(): Boolean = isApplicable

    private fun iabPrefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    private val isOptedOut: Boolean
        get() = SharedPrefs.main().getBoolean(PREF_OPTED_OUT, false)

    /**
     * The US Privacy string: version 1, notice given, the opt-out answer, not covered by the LSPA.
     * Null where CCPA does not apply.
     */
    @JvmStatic
    val consentString: String?
        get() = if (isApplicable) "1Y" + (if (isOptedOut) "Y" else "N") + "N" else null

    @JvmStatic
    val ccpaUspString: String?
        get() = consentString

    @JvmStatic
    fun getUsPrivacyString(): String? = consentString

    fun usPrivacyString(): String? = consentString

    fun consentManager(): ConsentManager = ConsentManager

    /** Loads the stored answer at startup and publishes it to the consent listeners. */
    @JvmStatic
    fun initialize(context: Context) {
        store(context, isOptedOut)
    }

    private fun store(context: Context, optedOut: Boolean) {
        SharedPrefs.main().edit().putBoolean(PREF_OPTED_OUT, optedOut).apply()
        val editor = iabPrefs(context).edit()
        val usPrivacy = consentString
        if (usPrivacy != null) editor.putString(IAB_US_PRIVACY, usPrivacy) else editor.remove(IAB_US_PRIVACY)
        editor.apply()
        ConsentManager.publish(optedOut)
    }

    /** Lets the user opt out of (or back into) the sale of their personal information. */
    @JvmStatic
    fun showSettings(activity: Activity) {
        val builder = AlertDialog.Builder(activity).setTitle(R.string.settings_ccpa)
        if (isOptedOut) {
            builder.setPositiveButton(R.string.undo) { _, _ -> store(activity, false) }
        } else {
            builder.setPositiveButton(R.string.confirm_button) { _, _ -> store(activity, true) }
        }
        builder.setNegativeButton(R.string.cancel_button, null).show()
    }

    /** Forgets the user's answer and the stored US Privacy string. */
    @JvmStatic
    fun clearConsent(context: Context) {
        SharedPrefs.main().edit().remove(PREF_OPTED_OUT).apply()
        iabPrefs(context).edit().remove(IAB_US_PRIVACY).apply()
    }
}
