/*
 * Builds a settings screen with one row that opens the full settings activity and four keyed
 * checkboxes stored in "flipboard_settings". The companion reads two of those same keys back with
 * the same false default, so a key renamed in one place must change in the other. Only the
 * snap-scrolling checkbox offers a restart when it changes.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.resources.StringRes
import flipboard.service.SharedPrefs
import flipboard.service.getGlobalSharedPrefs
import flipboard.preference.FLPreferenceActivity

class GeneralSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(requireContext())

        val settings = Preference(requireContext()).apply {
            setTitle(StringRes.settings_entry_title)
            setOnPreferenceClickListener {
                // Returning true marks the click as handled.
                FLPreferenceActivity.start(context)
                true
            }
            isSingleLineTitle = false
        }
        screen.addPreference(settings)

        val pref = CheckBoxPreference(requireContext()).apply {
            key = "pref_key_allow_web_view_force_dark_mode"
            title = "Allow WebView force dark mode"
            setDefaultValue(false)
            isSingleLineTitle = false
        }
        screen.addPreference(pref)

        val useCustomTabs = CheckBoxPreference(requireContext()).apply {
            key = "pref_key_use_chrome_custom_tabs"
            title = "Use Chrome Custom Tabs"
            setDefaultValue(false)
            isSingleLineTitle = false
        }
        screen.addPreference(useCustomTabs)

        // The companion's isAlwaysAllowRotation reads this key back.
        val alwaysAllowRotation = CheckBoxPreference(requireContext()).apply {
            key = "pref_key_always_allow_rotation"
            title = "Always allow rotation"
            setDefaultValue(false)
            isSingleLineTitle = false
        }
        screen.addPreference(alwaysAllowRotation)

        val enableNglSnapScrolling = CheckBoxPreference(requireContext()).apply {
            key = "pref_key_enable_ngl_snap_scrolling"
            title = "Enable NGL snap-scrolling"
            setDefaultValue(false)
            // The listener returns true, so the toggle is saved before the user answers the
            // restart dialog; cancelling keeps the new value without restarting.
            setOnPreferenceChangeListener { _, newValue ->
                AppRestarter.showRestartDialog(
                    context,
                    "NGL snap-scrolling " + if (newValue == true) "enabled" else "disabled"
                )
                true
            }
            isSingleLineTitle = false
        }
        screen.addPreference(enableNglSnapScrolling)

        preferenceScreen = screen
    }

    companion object {
        /**
         * This is a getter, so every access reads the stored value again; a key that was never set
         * reads as false.
         */
        val isAlwaysAllowRotation: Boolean
            get() = getGlobalSharedPrefs().getBoolean("pref_key_always_allow_rotation", false)

        /**
         * Matches the checkbox key above; a change here only takes full effect after the restart
         * the checkbox offers.
         */
        val isNglSnapScrollingEnabled: Boolean
            get() =
                getGlobalSharedPrefs().getBoolean("pref_key_enable_ngl_snap_scrolling", false)

        /** The tablet UI is on when the app-mode override is "Tablet". */
        fun isTabletUiEnabled(): Boolean =
            SharedPrefs.main().getString("pref_app_mode_override", null) == "Tablet"
    }
}
