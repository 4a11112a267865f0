package app.settings

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.g_2
import android.os.Build
import android.os.Bundle
import flipboard.preference.RadioButtonPreference
import flipboard.util.DayNightManager
import flipboard.util.DayNightManager.DayNightMode

class DisplayThemeFragment : g_2() {
    override fun T3(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = O3().a(W0())
        val context = j3()
        val currentMode = DayNightManager.getSavedMode()
        // Tracks the single checked row. It stays null when the saved mode is hidden on this API
        // level, so the first selection then unchecks nothing.
        var currentCheckedPreference: CheckBoxPreference? = null

        // Unchecks the previously selected mode and applies the newly selected one
        fun onThemeSelected(
                modePreference: RadioButtonPreference,
                mode: DayNightMode,
                preference: Preference?): Boolean {
            if (currentCheckedPreference != modePreference) {
                currentCheckedPreference?.V0(false)
                currentCheckedPreference = modePreference
            }
            // Skips setMode when the saved mode already matches, e.g. when the checked row is
            // tapped again.
            if (DayNightManager.getSavedMode() != mode) {
                DayNightManager.setMode(mode)
            }
            return true
        }

        for (mode in DayNightMode.values()) {
            // Modes with requiresApi29 get no row below API 29.
            if (mode.requiresApi29 && Build.VERSION.SDK_INT < 29) {
                // do not show because lower API
                continue
            }

            val modePreference = RadioButtonPreference(context)
            modePreference.M0(mode.displayNameResId)
            modePreference.V0(mode == currentMode)
            if (modePreference.U0()) {
                currentCheckedPreference = modePreference
            }
            modePreference.F0 { preference: Preference? -> onThemeSelected(modePreference, mode, preference)}
            modePreference.z0(false)
            screen.U0(modePreference)
        }

        Z3(screen)
    }
}
