/*
 * Builds a single-choice list of day/night theme modes and applies whichever mode the user taps.
 * onCreatePreferences makes one radio row per DayNightMode value, skips modes flagged
 * requiresApi29 on devices below API 29, and checks the row that matches
 * DayNightManager.currentMode. The local currentCheckedPreference is shared by the build loop and
 * every click handler, and it tracks the checked row so a tap can clear the old row before
 * DayNightManager.setMode runs.
 */
package app.settings

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import android.os.Build
import android.os.Bundle
import flipboard.preference.RadioButtonPreference
import flipboard.util.DayNightManager
import flipboard.util.DayNightManager.DayNightMode

class DisplayThemeFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = getPreferenceManager().createPreferenceScreen(requireContext())
        val context = requireContext()
        val currentMode = DayNightManager.currentMode
        // Stays null when no shown row matches currentMode. In that case the first tap has no row
        // to uncheck.
        var currentCheckedPreference: CheckBoxPreference? = null

        // Unchecks the previously selected mode and applies the newly selected one
        fun onThemeSelected(
                modePreference: RadioButtonPreference,
                mode: DayNightMode,
                preference: Preference?): Boolean {
            if (currentCheckedPreference != modePreference) {
                currentCheckedPreference?.setChecked(false)
                currentCheckedPreference = modePreference
            }
            // Calls setMode only when the mode changes. Tapping the row that is already checked
            // does nothing more than return true, which marks the click as handled.
            if (DayNightManager.currentMode != mode) {
                DayNightManager.setMode(mode)
            }
            return true
        }

        for (mode in DayNightMode.values()) {
            if (mode.requiresApi29 && Build.VERSION.SDK_INT < 29) {
                // do not show because lower API
                continue
            }

            val modePreference = RadioButtonPreference(context)
            modePreference.setTitle(mode.displayNameResId)
            modePreference.setChecked(mode == currentMode)
            if (modePreference.isChecked()) {
                currentCheckedPreference = modePreference
            }
            // Each lambda captures its own row and mode, so a tap always resolves to the mode of
            // the row that was tapped.
            modePreference.setOnPreferenceClickListener { preference: Preference? -> onThemeSelected(modePreference, mode, preference)}
            modePreference.setIconSpaceReserved(false)
            screen.addPreference(modePreference)
        }

        setPreferenceScreen(screen)
    }
}
