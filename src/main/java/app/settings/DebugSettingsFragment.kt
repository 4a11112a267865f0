/*
 * Builds a developer settings screen entirely in code, grouped into Server, Localization, General,
 * Feeds and two consent categories. Rows with a key are stored by the preference framework in the
 * named preferences file chosen in onCreatePreferences. Rows without a key call out to helper
 * objects (server config, locale override, template picker, consent stores) and refresh their own
 * summary from those objects in a callback. Many changes end by offering a restart through
 * AppRestarter.showRestartDialog, and the companion exposes the server tracing flag by reading the
 * key its switch writes.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.support.LocaleOverride
import flipboard.activities.GenericFragmentActivity
import flipboard.app.AppState
import flipboard.app.CcpaConsent
import flipboard.gui.section.SectionTemplatePicker
import flipboard.service.ServerConfig
import flipboard.service.getGlobalSharedPrefs

/**
 * Debug settings fragment.
 */
class DebugSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Create preferences for the settings screen.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The file name must be set before any keyed preference is created and attached, because
        // keyed rows read their initial values from the preference manager's store and save to it.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        // Categories appear in call order, which differs from the order of the methods below:
        // Feeds comes before the two consent groups.
        addServerPreferences(screen)
        addLocalizationPreferences(screen)
        addGeneralPreferences(screen)
        addFeedPreferences(screen)
        addCcpaConsentPreferences(screen)
        addGdprConsentPreferences(screen)
        preferenceScreen = screen
    }

    /**
     * Add server related preferences to the settings screen.
     */
    private fun addServerPreferences(screen: PreferenceScreen) {
        val c = PreferenceCategory(requireContext())
        c.setTitle("Server")
        c.isIconSpaceReserved = false
        screen.addPreference(c)

        // A preference for setting a custom base URL.
        val baseUrl = Preference(requireContext())
        baseUrl.title = "Flap base URL"
        baseUrl.summary = ServerConfig.flapBaseUrl
        baseUrl.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // The callback given to the dialog re-reads the base URL into the summary and then
            // offers a restart.
            ServerConfig.showBaseUrlDialog(it.context) {
                baseUrl.summary = ServerConfig.flapBaseUrl
                AppRestarter.showRestartDialog(baseUrl.context, "Flap base URL changed")
            }
            true
        }
        baseUrl.isIconSpaceReserved = false
        c.addPreference(baseUrl)

        // A preference for forcing server tracing.
        val serverTracing = SwitchPreferenceCompat(requireContext())
        // isServerTracingEnabled in the companion reads this same key, so the key string and the
        // false default must stay in step there.
        serverTracing.key = "force_enable_server_tracing"
        serverTracing.title = "Force enable server tracing"
        serverTracing.setDefaultValue(false)
        serverTracing.isIconSpaceReserved = false
        c.addPreference(serverTracing)

        // A preference to go view request logs.
        val requestLogs = Preference(requireContext())
        requestLogs.title = "Request Logs"
        requestLogs.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // Opens the request log screen through the generic fragment host, passing code 3 and
            // the "settings" tag unchanged.
            startActivity(GenericFragmentActivity.createIntent(requestLogs.context, "Request Logs", 3, "settings"))
            true
        }
        requestLogs.isIconSpaceReserved = false
        c.addPreference(requestLogs)
    }

    /**
     * Add localization / locale related preferences to the screen.
     */
    private fun addLocalizationPreferences(screen: PreferenceScreen) {
        val c = PreferenceCategory(requireContext())
        c.setTitle("Localization")
        c.isIconSpaceReserved = false
        screen.addPreference(c)

        val locale = Preference(requireContext())
        locale.title = "Locale Override"
        locale.summary = buildLocaleLabel()
        locale.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // This c shadows the category c and holds the locale in effect before the picker
            // opens, so the callback can tell whether anything changed; the addPreference call
            // below still means the category, because the shadowing ends with the lambda.
            val c = LocaleOverride.effectiveLocale
            LocaleOverride.showLocaleOverridePicker(it.context) {
                locale.summary = buildLocaleLabel()
                // A restart is offered only on a real change; picking the locale already in effect
                // updates the summary but shows no dialog.
                if (LocaleOverride.effectiveLocale != c) {
                    AppRestarter.showRestartDialog(locale.context, "Locale changed")
                }
            }
            true
        }
        locale.isIconSpaceReserved = false
        c.addPreference(locale)
    }

    /**
     * Add general miscellaneous preferences to the screen.
     */
    private fun addGeneralPreferences(screen: PreferenceScreen) {
        val c = PreferenceCategory(requireContext())
        c.setTitle("General")
        c.isIconSpaceReserved = false
        screen.addPreference(c)

        // A preference for setting overriding the app mode.
        val appMode = ListPreference(requireContext())
        appMode.key = "pref_app_mode_override"
        appMode.title = "Application Mode Override"
        // SimpleSummaryProvider shows the selected entry, or a not-set text when no value is
        // stored.
        appMode.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        appMode.setDialogTitle("Application Mode Override")
        val entries = arrayOf("(Auto-detect)", "Phone", "Tablet")
        // Entries double as entry values, so the stored string is the visible label itself, such
        // as "Tablet"; renaming a label changes what is stored.
        appMode.entries = entries
        appMode.entryValues = entries
        appMode.setDefaultValue("(Auto-detect)")
        appMode.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            if (newValue != getGlobalSharedPrefs().getString("pref_app_mode_override", null)) {
                AppRestarter.showRestartDialog(appMode.context, "Application Mode Changed")
            }
            true
        }
        appMode.isIconSpaceReserved = false
        c.addPreference(appMode)

        // A preference for crashing the app.
        val crash = Preference(requireContext())
        crash.title = "Test crash"
        crash.summary = "Throws an exception, crashing the app"
        crash.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // The exception escapes the click handler, so the listener never returns a value and
            // the app crashes.
            throw RuntimeException("Test crash")
        }
        crash.isIconSpaceReserved = false
        c.addPreference(crash)

        // A preference to control whether the local topics dialog shows on cold app launch.
        val showLocalTopicsDialog = SwitchPreferenceCompat(requireContext())
        // No default value is set, so the key stays absent and the switch shows unchecked until it
        // is first toggled.
        showLocalTopicsDialog.key = "pref_key_should_show_location_dialog"
        showLocalTopicsDialog.title = "Show local topics dialog"
        showLocalTopicsDialog.summary = "on cold app launch"
        // Every change prompts a restart, with no comparison against the old value.
        showLocalTopicsDialog.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
            AppRestarter.showRestartDialog(showLocalTopicsDialog.context, "Should show local topics dialog changed")
            true
        }
        showLocalTopicsDialog.isIconSpaceReserved = false
        c.addPreference(showLocalTopicsDialog)

        val dialogTest = Preference(requireContext())
        dialogTest.title = "Dialog Viewer"
        // A fragment class name makes this row navigate instead of handling the click itself;
        // opening it depends on the host answering the preference start-fragment callback.
        dialogTest.fragment = DialogTestPreferences::class.java.name
        dialogTest.isIconSpaceReserved = false
        c.addPreference(dialogTest)
    }

    /**
     * Add CCPA consent related debug controls / tools to the screen.
     */
    private fun addCcpaConsentPreferences(screen: PreferenceScreen) {
        val c = PreferenceCategory(requireContext())
        c.setTitle("Consent")
        c.isIconSpaceReserved = false
        screen.addPreference(c)

        val overrideConsent = ListPreference(requireContext())
        overrideConsent.key = "pref_key_override_enable_ccpa_consent"
        overrideConsent.title = "Override enable CCPA consent"
        overrideConsent.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        overrideConsent.dialogTitle = "Override enable CCPA consent"
        // Entries show each override's displayName, while entry values store its ordinal as a
        // string, so the third constant is saved as "2"; reordering or inserting constants changes
        // which override an existing saved value means.
        CcpaConsent.CcpaOverride.values().map { it.displayName }.toTypedArray().apply {
            overrideConsent.entries = this
        }
        CcpaConsent.CcpaOverride.values().map { it.ordinal.toString() }.toTypedArray().apply {
            overrideConsent.entryValues = this
        }
        // The default is NO_OVERRIDE's ordinal string, matching the entry-value format above.
        overrideConsent.setDefaultValue(CcpaConsent.CcpaOverride.NO_OVERRIDE.ordinal.toString())
        overrideConsent.isIconSpaceReserved = false
        c.addPreference(overrideConsent)

        val useConsentStagingEnvironment: Preference = CheckBoxPreference(requireContext())
        useConsentStagingEnvironment.key = "pref_key_use_consent_staging_environment"
        useConsentStagingEnvironment.title = "Use Staging Environment"
        useConsentStagingEnvironment.setDefaultValue(false)
        useConsentStagingEnvironment.isIconSpaceReserved = false
        c.addPreference(useConsentStagingEnvironment)

        val clearConsent = Preference(requireContext())
        clearConsent.title = "Clear all consent data"
        clearConsent.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // Consent data is cleared at once on tap, before the restart dialog appears, so
            // declining the restart does not undo it.
            CcpaConsent.clearConsent(it.context)
            AppRestarter.showRestartDialog(it.context, "Consent data cleared")
            true
        }
        clearConsent.isIconSpaceReserved = false
        c.addPreference(clearConsent)
    }

    /**
     * Add GDPR consent related debug controls / tools to the screen.
     */
    private fun addGdprConsentPreferences(screen: PreferenceScreen) {
        val c = PreferenceCategory(requireContext())
        c.setTitle("GDPR Consent")
        c.isIconSpaceReserved = false
        screen.addPreference(c)

        // Same shape as the CCPA list but over AppState.GdprOverride with its own key, so the two
        // overrides are stored and chosen separately.
        val overrideConsent = ListPreference(requireContext())
        overrideConsent.key = "pref_key_override_enable_gdpr_consent"
        overrideConsent.title = "Override enable GDPR consent"
        overrideConsent.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        overrideConsent.dialogTitle = "Override enable GDPR consent"
        AppState.GdprOverride.values().map { it.displayName }.toTypedArray().apply {
            overrideConsent.entries = this
        }
        AppState.GdprOverride.values().map { it.ordinal.toString() }.toTypedArray().apply {
            overrideConsent.entryValues = this
        }
        overrideConsent.setDefaultValue(AppState.GdprOverride.NO_OVERRIDE.ordinal.toString())
        overrideConsent.isIconSpaceReserved = false
        c.addPreference(overrideConsent)

        val useConsentStagingEnvironment: Preference = CheckBoxPreference(requireContext())
        // The key differs from the CCPA staging checkbox's, although both rows share a title.
        useConsentStagingEnvironment.key = "pref_key_use_gdpr_staging_environment"
        useConsentStagingEnvironment.title = "Use Staging Environment"
        useConsentStagingEnvironment.setDefaultValue(false)
        useConsentStagingEnvironment.isIconSpaceReserved = false
        c.addPreference(useConsentStagingEnvironment)

        val clearConsent = Preference(requireContext())
        clearConsent.title = "Clear all GDPR consent data"
        clearConsent.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            AppState.clearConsent(it.context)
            AppRestarter.showRestartDialog(it.context, "Consent data cleared")
            true
        }
        clearConsent.isIconSpaceReserved = false
        c.addPreference(clearConsent)
    }

    /**
     * Add feed-related preferences to the screen.
     */
    private fun addFeedPreferences(screen: PreferenceScreen) {
        val c = PreferenceCategory(requireContext())
        c.setTitle("Feeds")
        c.isIconSpaceReserved = false
        screen.addPreference(c)

        val sectionTemplate = Preference(requireContext())
        sectionTemplate.title = "Force section template (temporarily)"
        // The summary falls back to "(Not forced)" when forcedTemplate is null.
        sectionTemplate.summary = SectionTemplatePicker.forcedTemplate?.name ?: "(Not forced)"
        sectionTemplate.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // The row has no key, so the choice lives only in SectionTemplatePicker; the callback
            // just copies the chosen name into the summary.
            SectionTemplatePicker.pickTemplate(it.context) { templateName ->
                sectionTemplate.summary = templateName
            }
            true
        }
        sectionTemplate.isIconSpaceReserved = false
        c.addPreference(sectionTemplate)
    }

    companion object {
        /**
         * Gets boolean indicating whether server tracing is always enabled.
         */
        fun isServerTracingEnabled(): Boolean = getGlobalSharedPrefs().getBoolean("force_enable_server_tracing", false)

        /**
         * Gets a label to display in the UI for the current locale setting.
         */
        private fun buildLocaleLabel(): String = with(LocaleOverride) {
            // An explicit override is shown as it is; otherwise the system locale is shown with a
            // note, so a system locale printing as en_US with no override gives "en_US (following
            // system locale)".
            currentLocaleOverride ?: "${systemLocale} (following system locale)"
        }
    }
}
