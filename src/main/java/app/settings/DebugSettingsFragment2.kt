/*
 * Builds an ads debug screen in code: a master switch keyed pref_key_enable_ads, then General,
 * Flint, GAM and Amazon categories that all depend on it. The keyed switch, checkboxes and lists
 * persist straight into the flipboard_settings preferences file. Unkeyed rows only display values
 * held by FlintSettings, AdUnitOverrides or globalSharedPrefs and open helper dialogs on click.
 * Each dialog handler passes a lambda that re-reads the value and rewrites the row's summary; the
 * GAM menu and Amazon test mode toggles and the base URL callback also show AppRestarter's restart
 * dialog. The switch must be added and the screen attached before any category declares its
 * dependency.
 */
package app.settings

import android.os.Bundle
import android.widget.Toast
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.service.AdUnitOverrides
import flipboard.service.AppConfig
import flipboard.service.FlintSettings
import flipboard.service.globalSharedPrefs
import util.IntentUtil

class DebugSettingsFragment2 : PreferenceFragmentCompat() {

    companion object {

        /**
         * Last ad report URL kept in globalSharedPrefs under last_ad_report_url; a missing or null
         * value reads as the empty string, and each write is saved with apply(), so the caller
         * does not wait for the disk write.
         */
        var lastAdReportUrl: String
            get() = globalSharedPrefs.getString("last_ad_report_url", "") ?: ""
            set(value) {
                globalSharedPrefs.edit().putString("last_ad_report_url", value).apply()
            }

        /**
         * Each override getter below maps a null override to the label (No override), so a summary
         * built from it is never null; the public ...Value wrappers return the same text.
         */
        private val adOverride: String
            get() = FlintSettings.adOverride ?: "(No override)"
        val adOverrideValue get() = adOverride

        private val gamAdUnitOverride: String
            get() = AdUnitOverrides.gamUnitIdOverride ?: "(No override)"
        val gamAdUnitOverrideValue get() = gamAdUnitOverride


        private val preRollOverride: String
            get() = AdUnitOverrides.prerollUnitIdOverride ?: "(No override)"
        val preRollOverrideValue get() = preRollOverride

        private val flcpmOverride: String
            get() = AdUnitOverrides.flcpmOverride ?: "(No override)"
        val flcpmOverrideValue get() = flcpmOverride

        private val orderOverride: String
            get() = FlintSettings.orderOverride ?: "(No override)"
        val orderOverrideValue get() = orderOverride

        /**
         * Click handler for the Flint base URL row; returning true marks the click as handled.
         */
        private fun onFlintBaseUrlClicked(
                flintBaseUrl: Preference,
                pref: Preference
        ): Boolean {

            // Whenever the dialog helper invokes this lambda, the summary is re-read from
            // FlintSettings.baseUrl so the row shows the new value, then the restart dialog is
            // shown with the reason text.
            FlintSettings.showBaseUrlDialog(flintBaseUrl.getContext()) {
                flintBaseUrl.setSummary(FlintSettings.baseUrl)
                AppRestarter.showRestartDialog(flintBaseUrl.getContext(), "Flint base URL changed")
            }

            return true
        }

        /**
         * The ad override, order override, GAM unit, pre-roll and FLCPM handlers share one shape:
         * open the matching helper dialog with the row's context, and in its callback reset the
         * summary from the ...Value getter, which shows (No override) if the override is null.
         */
        private fun onAdOverrideClicked(
                adOverride: Preference,
                pref: Preference): Boolean {

            FlintSettings.showAdOverrideDialog(adOverride.getContext()) {
                adOverride.setSummary(adOverrideValue)
            }
            return true
        }

        private fun onOrderOverrideClicked(
                orderOverride: Preference,
                pref: Preference): Boolean {

            FlintSettings.showOrderOverrideDialog(orderOverride.getContext()) {
                orderOverride.setSummary(orderOverrideValue)
            }
            return true
        }

        private fun onGamAdUnitIdClicked(
            gamAdUnitPref: Preference,
            pref: Preference): Boolean {

            AdUnitOverrides.showUnitIdOverridePicker(gamAdUnitPref.getContext()) {
                gamAdUnitPref.setSummary(gamAdUnitOverrideValue)
            }
            return true
        }

        private fun onPreRollOverrideClicked(
            preRollOverridePref: Preference,
            pref: Preference): Boolean {

            AdUnitOverrides.showPrerollAdOverrideDialog(preRollOverridePref.getContext()) {
                preRollOverridePref.setSummary(preRollOverrideValue)
            }
            return true
        }

        private fun onFlcpmOverrideClicked(
            flcpmOverridePref: Preference,
            pref: Preference): Boolean {

            AdUnitOverrides.showFlcpmOverrideDialog(flcpmOverridePref.getContext()) {
                flcpmOverridePref.setSummary(flcpmOverrideValue)
            }
            return true
        }

        /**
         * Reads lastAdReportUrl at click time, so it copies whatever was stored last, even if that
         * changed after the row's summary was set; an empty stored value is copied as the empty
         * string.
         */
        private fun onCopyAdReportUrlClicked(
            copyAdReportUrlPref: Preference,
            pref: Preference): Boolean {

            IntentUtil.copyToClipboard(copyAdReportUrlPref.getContext(), lastAdReportUrl)
            // The toast is shown on every click, including when the copied URL is empty.
            Toast.makeText(copyAdReportUrlPref.getContext(), "Copied!", Toast.LENGTH_LONG).show()
            return true
        }

        /**
         * Change listener for the GAM debug menu checkbox. It runs before the new value is saved;
         * returning true lets the CheckBoxPreference store it, so the restart dialog appears while
         * the old value is still stored.
         */
        private fun onGamDebugMenuChanged(
                gamDebugMenuPref: CheckBoxPreference,
                pref: Preference,
                newValue: Any): Boolean {

            // newValue is compared with true, so a Boolean true reads enabled and anything else
            // reads disabled; e.g. unchecking the box gives GAM debug menu disabled.
            AppRestarter.showRestartDialog(gamDebugMenuPref.getContext(), "GAM debug menu ${if (newValue == true) "enabled" else "disabled"}")
            return true
        }

        /**
         * Same contract for the Amazon test mode checkbox: the restart dialog names the new state,
         * and returning true accepts the change.
         */
        private fun onAmazonTestModeChanged(
            gamDebugMenuPref: CheckBoxPreference,
            pref: Preference,
            newValue: Any): Boolean {

            AppRestarter.showRestartDialog(gamDebugMenuPref.getContext(), "Test mode ${if (newValue == true) "enabled" else "disabled"}")
            return true
        }
    }

    /**
     * Builds the hierarchy in a fixed order: preferences file, root screen, master switch, attach,
     * then the categories, whose call order here is their order on screen.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()

        // Must run before any keyed preference is attached, so values and defaults are read from
        // and written to flipboard_settings and not the default preferences file.
        getPreferenceManager().setSharedPreferencesName("flipboard_settings")
        val root: PreferenceScreen = getPreferenceManager().createPreferenceScreen(context)

        val enableAds = SwitchPreferenceCompat(context)
        enableAds.setKey("pref_key_enable_ads")
        enableAds.setTitle("Enable ads")
        enableAds.setSummary("(currently only applies to Flipping UI)")
        // Defaults to on, so on a fresh install the dependent categories start enabled.
        enableAds.setDefaultValue(true)
        enableAds.setIconSpaceReserved(false)
        root.addPreference(enableAds)

        // Attaching the root here, with the switch already in it, lets the later setDependency
        // calls find pref_key_enable_ads; the library registers a dependency at once and fails
        // when the key cannot be found in the hierarchy.
        setPreferenceScreen(root)

        // Each call appends one category to the attached root, giving General, Flint, GAM, Amazon
        // from top to bottom.
        addAdPrepSettings(root)
        addFlintSettings(root)
        addGamSettings(root)
        addAmazonSettings(root)
    }

    /**
     * Adds the GAM category: two persisted checkboxes, one of which prompts a restart on change,
     * and three unkeyed rows that show and edit AdUnitOverrides values.
     */
    private fun addGamSettings(root: PreferenceScreen) {

        val context = requireContext()
        val parent = PreferenceCategory(context)
        parent.setTitle("GAM")
        parent.setIconSpaceReserved(false)
        root.addPreference(parent)

        // Set after the category is added to the root so the key lookup can succeed; while the
        // switch is off, this category and everything in it are disabled.
        parent.setDependency("pref_key_enable_ads")

        val directRequest = CheckBoxPreference(context)
        directRequest.setKey("pref_key_enable_dfp_direct_request")
        directRequest.setTitle("Enable GAM direct request")
        directRequest.setDefaultValue(false)
        directRequest.setIconSpaceReserved(false)
        parent.addPreference(directRequest)

        val debugMenu = CheckBoxPreference(context)
        debugMenu.setKey("pref_key_enable_dfp_debug_menu_in_toolbar")
        debugMenu.setTitle("Enable GAM debug menu in Toolbar overflow")
        debugMenu.setSingleLineTitle(false)
        debugMenu.setDefaultValue(false)
        // The lambda hands over the checkbox itself along with the listener's preference argument,
        // so the handler has a context for its dialog.
        debugMenu.setOnPreferenceChangeListener { preference, newValue -> onGamDebugMenuChanged(debugMenu, preference, newValue) }
        debugMenu.setIconSpaceReserved(false)
        parent.addPreference(debugMenu)

        // No key is set on the override rows, so nothing is persisted for them; their summary is
        // the current override or (No override), read once here and refreshed only by the click
        // callback.
        val gamAdUnitPref = Preference(context)
        gamAdUnitPref.setTitle("GAM Ad Unit ID Override")
        gamAdUnitPref.setSummary(gamAdUnitOverride)
        gamAdUnitPref.setOnPreferenceClickListener { preference -> onGamAdUnitIdClicked(gamAdUnitPref, preference) }
        gamAdUnitPref.setIconSpaceReserved(false)
        parent.addPreference(gamAdUnitPref)

        val preRollOverridePref = Preference(context)
        preRollOverridePref.setTitle("Pre-roll Ad Unit ID Override")
        preRollOverridePref.setSummary(preRollOverride)
        preRollOverridePref.setOnPreferenceClickListener { preference -> onPreRollOverrideClicked(preRollOverridePref, preference) }
        preRollOverridePref.setIconSpaceReserved(false)
        parent.addPreference(preRollOverridePref)

        val flcpmOverridePref = Preference(context)
        flcpmOverridePref.setTitle("FLCPM Override")
        flcpmOverridePref.setSummary(flcpmOverride)
        flcpmOverridePref.setOnPreferenceClickListener { preference -> onFlcpmOverrideClicked(flcpmOverridePref, preference) }
        flcpmOverridePref.setIconSpaceReserved(false)
        parent.addPreference(flcpmOverridePref)

    }

    /**
     * Adds the Amazon category with a single test mode checkbox, off by default, whose change
     * prompts a restart.
     */
    private fun addAmazonSettings(root: PreferenceScreen) {

        val context = requireContext()
        val parent = PreferenceCategory(context)
        parent.setTitle("Amazon")
        parent.setIconSpaceReserved(false)
        root.addPreference(parent)

        parent.setDependency("pref_key_enable_ads")

        val enableTestMode = CheckBoxPreference(context)
        enableTestMode.setKey("pref_key_enable_amazon_aps_test_mode")
        enableTestMode.setTitle("Enable Amazon ads test mode")
        enableTestMode.setDefaultValue(false)
        enableTestMode.setOnPreferenceChangeListener { preference, newValue -> onAmazonTestModeChanged(enableTestMode, preference, newValue) }
        enableTestMode.setIconSpaceReserved(false)
        parent.addPreference(enableTestMode)

    }

    /**
     * Adds the Flint category: base URL, ad override and order override rows backed by
     * FlintSettings, plus a persisted frequency cap list.
     */
    private fun addFlintSettings(root: PreferenceScreen) {

        val context = requireContext()
        val parent = PreferenceCategory(context)
        parent.setTitle("Flint")
        parent.setIconSpaceReserved(false)
        root.addPreference(parent)

        parent.setDependency("pref_key_enable_ads")

        val flintBaseUrl = Preference(context)
        flintBaseUrl.setTitle("Flint base URL")
        // Unlike the override rows, this summary shows FlintSettings.baseUrl directly, with no
        // placeholder text.
        flintBaseUrl.setSummary(FlintSettings.baseUrl)
        flintBaseUrl.setOnPreferenceClickListener { preference -> onFlintBaseUrlClicked(flintBaseUrl, preference) }
        flintBaseUrl.setIconSpaceReserved(false)
        parent.addPreference(flintBaseUrl)

        val adOverride = Preference(context)
        adOverride.setTitle("Ad override")
        adOverride.setSummary(adOverrideValue)
        adOverride.setOnPreferenceClickListener { preference -> onAdOverrideClicked(adOverride, preference) }
        adOverride.setIconSpaceReserved(false)
        parent.addPreference(adOverride)

        val orderOverride = Preference(context)
        orderOverride.setTitle("Order override")
        orderOverride.setSummary(orderOverrideValue)
        orderOverride.setOnPreferenceClickListener { preference -> onOrderOverrideClicked(orderOverride, preference) }
        orderOverride.setIconSpaceReserved(false)
        parent.addPreference(orderOverride)

        // Stored as a string under its key; SimpleSummaryProvider sets the summary to the label of
        // the selected value, so with the default -1 the first label is shown.
        val frequencyCapOverride = ListPreference(context)
        frequencyCapOverride.setKey("pref_key_persistent_video_ad_frequency_cap_override")
        frequencyCapOverride.setTitle("Persistent Video Ad Frequency Cap Override")
        frequencyCapOverride.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        frequencyCapOverride.setDialogTitle("Persistent Video Ad Frequency Cap Override")
        // Labels and stored values are matched by index, so both arrays must keep the same length
        // and order. The first label embeds showPersistentVideoTimeoutSeconds as read at build
        // time; e.g. a config value of 120 gives (No override, default: 120s).
        frequencyCapOverride.setEntries(arrayOf(
                "(No override, default: ${AppConfig.getConfig().showPersistentVideoTimeoutSeconds}s)",
                "Disable frequency cap",
                "30 seconds",
                "1 minute (60s)",
                "5 minutes (300s)",
                "1 hour (3600s)"
        ))
        // -1 stands for no override and 0 for a disabled cap; picking 5 minutes stores the string
        // 300, not an integer.
        frequencyCapOverride.setEntryValues(arrayOf(
                "-1",
                "0",
                "30",
                "60",
                "300",
                "3600"
        ))
        frequencyCapOverride.setDefaultValue("-1")
        frequencyCapOverride.setIconSpaceReserved(false)
        parent.addPreference(frequencyCapOverride)

    }

    /**
     * Adds the General category: the ad fetch toast checkbox, four numeric override lists and the
     * report URL copy row.
     */
    private fun addAdPrepSettings(root: PreferenceScreen) {

        val context = requireContext()
        val enableDebugging = PreferenceCategory(context)
        enableDebugging.setTitle("General")
        enableDebugging.setIconSpaceReserved(false)
        root.addPreference(enableDebugging)

        enableDebugging.setDependency("pref_key_enable_ads")

        val enableToast = CheckBoxPreference(context)
        enableToast.setKey("pref_key_enable_ad_fetch_toast")
        enableToast.setTitle("Enable ad fetch toast")
        enableToast.setDefaultValue(false)
        enableToast.setIconSpaceReserved(false)
        enableDebugging.addPreference(enableToast)

        // The ad prep list offers -1 for no override plus the values 0 through 9, all stored as
        // strings; the first label quotes AppConfig's adPrep as read at build time.
        val adPrepFlipping = ListPreference(context)
        adPrepFlipping.setKey("pref_key_ad_prep_override_flipping")
        adPrepFlipping.setTitle("Ad Prep Override (Flipping)")
        adPrepFlipping.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        adPrepFlipping.setDialogTitle("Ad Prep Override (Flipping)")
        adPrepFlipping.setEntries(arrayOf(
                "(No override, default: ${AppConfig.getConfig().adPrep})",
                "0",
                "1",
                "2",
                "3",
                "4",
                "5",
                "6",
                "7",
                "8",
                "9"
        ))
        adPrepFlipping.setEntryValues(arrayOf(
                "-1",
                "0",
                "1",
                "2",
                "3",
                "4",
                "5",
                "6",
                "7",
                "8",
                "9"
        ))
        adPrepFlipping.setDefaultValue("-1")
        adPrepFlipping.setIconSpaceReserved(false)
        enableDebugging.addPreference(adPrepFlipping)

        // Same scheme as the Flipping list, with the default label taken from adPrepNGL.
        val adPrepNgl = ListPreference(context)
        adPrepNgl.setKey("pref_key_ad_prep_override_ngl")
        adPrepNgl.setTitle("Ad Prep Override (NGL)")
        adPrepNgl.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        adPrepNgl.setDialogTitle("Ad Prep Override (NGL)")
        adPrepNgl.setEntries(arrayOf(
                "(No override, default: ${AppConfig.getConfig().adPrepNGL})",
                "0",
                "1",
                "2",
                "3",
                "4",
                "5",
                "6",
                "7",
                "8",
                "9"
        ))
        adPrepNgl.setEntryValues(arrayOf(
                "-1",
                "0",
                "1",
                "2",
                "3",
                "4",
                "5",
                "6",
                "7",
                "8",
                "9"
        ))
        adPrepNgl.setDefaultValue("-1")
        adPrepNgl.setIconSpaceReserved(false)
        enableDebugging.addPreference(adPrepNgl)

        val insertionRangeFlipping = ListPreference(context)
        insertionRangeFlipping.setKey("pref_key_ad_insertion_range_override_flipping")
        insertionRangeFlipping.setTitle("Ad Insertion Range Override (Flipping)")
        insertionRangeFlipping.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        insertionRangeFlipping.setDialogTitle("Ad Insertion Range Override (Flipping)")
        // The default label shows the config range raised to at least 1, so a config value of 0 or
        // less is displayed as 1; the stored -1 is unaffected.
        insertionRangeFlipping.setEntries(arrayOf(
                "(No override, default: ${AppConfig.getConfig().adInsertionRange.coerceAtLeast(1)})",
                "1",
                "2",
                "3",
                "4",
                "5"
        ))
        // Insertion range choices start at 1, with no 0 entry, unlike the ad prep lists.
        insertionRangeFlipping.setEntryValues(arrayOf(
                "-1",
                "1",
                "2",
                "3",
                "4",
                "5"
        ))
        insertionRangeFlipping.setDefaultValue("-1")
        insertionRangeFlipping.setIconSpaceReserved(false)
        enableDebugging.addPreference(insertionRangeFlipping)

        val insertionRangeNgl = ListPreference(context)
        insertionRangeNgl.setKey("pref_key_ad_insertion_range_override_ngl")
        insertionRangeNgl.setTitle("Ad Insertion Range Override (NGL)")
        insertionRangeNgl.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        insertionRangeNgl.setDialogTitle("Ad Insertion Range Override (NGL)")
        insertionRangeNgl.setEntries(arrayOf(
                "(No override, default: ${AppConfig.getConfig().adInsertionRangeNGL.coerceAtLeast(1)})",
                "1",
                "2",
                "3",
                "4",
                "5"
        ))
        insertionRangeNgl.setEntryValues(arrayOf(
                "-1",
                "1",
                "2",
                "3",
                "4",
                "5"
        ))
        insertionRangeNgl.setDefaultValue("-1")
        insertionRangeNgl.setIconSpaceReserved(false)
        enableDebugging.addPreference(insertionRangeNgl)

        // Summary shows the URL stored when the screen was built, or an empty summary if none has
        // been saved.
        val copyReportUrlPref = Preference(context)
        copyReportUrlPref.setTitle("Copy the last ad report's S3 url")
        copyReportUrlPref.setSummary(lastAdReportUrl)
        copyReportUrlPref.setIconSpaceReserved(false)
        copyReportUrlPref.setOnPreferenceClickListener { preference -> onCopyAdReportUrlClicked(copyReportUrlPref, preference) }
        enableDebugging.addPreference(copyReportUrlPref)

    }
}
