/*
 * Builds a settings screen in code with two sections: Flint ad and order overrides, and GAM
 * checkboxes with ad unit overrides. The override rows store no value of their own. A click opens
 * a dialog from FlintSettings or AdUnitOverrides, and that dialog gets a callback that reads the
 * override back from the same object into the row's summary. The checkbox rows are saved under
 * their keys in the "flipboard_settings" preferences file, which is named on the manager before
 * any row is attached.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.service.AdUnitOverrides
import flipboard.service.FlintSettings

/** Settings screen showing Ad overrides. */
class AdSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Name the file before the screen and its keyed checkboxes are attached, so their values
        // are read from and written to this file and not the default one.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        addFlintSection(screen)
        addGamSection(screen)
        // The screen is assigned only after both sections are filled, so the fragment binds the
        // whole tree at once.
        preferenceScreen = screen
    }

    private fun addFlintSection(screen: PreferenceScreen) {
        val context = requireContext()
        PreferenceCategory(context).apply {
            title = "Flint"
            isSingleLineTitle = false
            // The category joins the screen before it gets children, because a group must already
            // be attached to a preference manager before rows can be added to it.
            screen.addPreference(this)

            val adOverridePreference = Preference(context).apply {
                title = "Ad override"
                // The summary is read once here and refreshed only by the click handler's dialog
                // callback.
                summary = adOverrideValue()
                setOnPreferenceClickListener {
                    onAdOverrideClicked(it)
                }
                isSingleLineTitle = false
            }
            addPreference(adOverridePreference)

            val orderOverridePreference = Preference(context).apply {
                title = "Order override"
                summary = orderOverrideValue()
                setOnPreferenceClickListener {
                    onOrderOverrideClicked(it)
                }
                isSingleLineTitle = false
            }
            addPreference(orderOverridePreference)
        }
    }

    private fun addGamSection(screen: PreferenceScreen) {
        val context = requireContext()
        PreferenceCategory(context).apply {
            title = "GAM"
            isSingleLineTitle = false
            screen.addPreference(this)

            // The key makes the checked state persist; a missing value reads as unchecked.
            CheckBoxPreference(context).apply {
                key = "pref_key_enable_dfp_direct_request"
                title = "Enable GAM direct request"
                setDefaultValue(false)
                isSingleLineTitle = false
                addPreference(this)
            }

            CheckBoxPreference(context).apply {
                key = "pref_key_enable_dfp_debug_menu_in_toolbar"
                title = "Enable GAM debug menu in Toolbar overflow"
                // This row stays hidden, but its key, default and change listener are still set
                // up.
                isVisible = false
                setDefaultValue(false)
                // The listener returns true, so the new value is saved no matter what the user
                // picks in the restart dialog. The check newValue == true compares an Any?, so any
                // non-Boolean value reads as "disabled".
                setOnPreferenceChangeListener { _, newValue ->
                    AppRestarter.showRestartDialog(
                            context,
                            "GAM debug menu " + if (newValue == true) "enabled" else "disabled"
                    )
                    true
                }
                isSingleLineTitle = false
                addPreference(this)
            }

            val gamAdUnitIdOverridePreference = Preference(context).apply {
                title = "GAM Ad Unit ID Override"
                summary = gamAdUnitValue()
                setOnPreferenceClickListener {
                    onGamAdUnitClicked(it)
                }
                isSingleLineTitle = false
            }
            addPreference(gamAdUnitIdOverridePreference)

            val prerollAdUnitOverridePreference = Preference(context).apply {
                title = "Pre-roll Ad Unit ID Override"
                summary = prerollAdUnitValue()
                setOnPreferenceClickListener {
                    onPrerollAdUnitClicked(it)
                }
                isSingleLineTitle = false
            }
            addPreference(prerollAdUnitOverridePreference)
        }
    }

    /**
     * Each onXClicked handler has the same shape: open the dialog, pass a callback that re-reads
     * the summary, and return true so the click counts as handled.
     */
    private fun onAdOverrideClicked(preference: Preference): Boolean {
        val context = preference.context
        FlintSettings.showAdOverrideDialog(context) {
            preference.summary = adOverrideValue()
        }
        return true
    }

    private fun onOrderOverrideClicked(preference: Preference): Boolean {
        val context = preference.context
        FlintSettings.showOrderOverrideDialog(context) {
            preference.summary = orderOverrideValue()
        }
        return true
    }

    private fun onGamAdUnitClicked(preference: Preference): Boolean {
        val context = preference.context
        AdUnitOverrides.showUnitIdOverridePicker(context) {
            preference.summary = gamAdUnitValue()
        }
        return true
    }

    private fun onPrerollAdUnitClicked(preference: Preference): Boolean {
        val context = preference.context
        AdUnitOverrides.showPrerollAdOverrideDialog(context) {
            preference.summary = prerollAdUnitValue()
        }
        return true
    }

    /**
     * A null override shows the "(No override)" placeholder; any other value is shown as it is.
     */
    private fun adOverrideValue(): String = FlintSettings.adOverride ?: "(No override)"

    private fun orderOverrideValue(): String = FlintSettings.orderOverride ?: "(No override)"

    private fun gamAdUnitValue(): String =
            AdUnitOverrides.gamUnitIdOverride ?: "(No override)"

    private fun prerollAdUnitValue(): String =
            AdUnitOverrides.prerollUnitIdOverride ?: "(No override)"
}
