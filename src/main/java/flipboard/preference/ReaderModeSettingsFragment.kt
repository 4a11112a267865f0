/*
 * Shows one radio button per ReaderMode and maps the choice onto the NglExperiment toggle: Scroll
 * means enabled, Flip means disabled. The initially checked button comes from
 * NglExperiment.isNglEnabled. A shared reference to the checked button lets each click listener
 * uncheck the previous choice, store the new setting and log a toggle usage event.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.toolbox.usage.UsageEvent
import app.experiments2.NglExperiment
import uh.StringRes

class ReaderModeSettingsFragment : PreferenceFragmentCompat() {

    private enum class ReaderMode(val displayNameResId: Int) {
        Flip(StringRes.reader_mode_flip),
        Scroll(StringRes.reader_mode_scroll),
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = getPreferenceManager().createPreferenceScreen(requireContext())
        val context = requireContext()

        val currentMode = if (NglExperiment.isNglEnabled) ReaderMode.Scroll else ReaderMode.Flip
        // Captured by every click listener, so it tracks the button last selected across clicks.
        var currentCheckedPreference: CheckBoxPreference? = null

        ReaderMode.entries.forEach { mode ->
            val preference = RadioButtonPreference(context).apply {
                setTitle(mode.displayNameResId)
                setChecked(mode == currentMode)
                if (isChecked()) {
                    currentCheckedPreference = this
                }
                setOnPreferenceClickListener {
                    // Uncheck the previously selected mode before switching.
                    if (currentCheckedPreference != this) {
                        currentCheckedPreference?.setChecked(false)
                        currentCheckedPreference = this
                    }
                    // Tapping Flip gives enabled false, so the toggle is turned off and toggle_off
                    // is logged.
                    val enabled = mode == ReaderMode.Scroll
                    NglExperiment.setNglToggle(enabled)
                    UsageEvent.create(
                        if (enabled)
                            UsageEvent.EventAction.toggle_on
                        else
                            UsageEvent.EventAction.toggle_off,
                        UsageEvent.EventCategory.general
                    ).set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.ngl_opt_in_settings).submit(true)
                    true
                }
                setIconSpaceReserved(false)
            }
            screen.addPreference(preference)
        }

        setPreferenceScreen(screen)
    }

    companion object {
        fun getCurrentModeNameResId(): Int {
            // Same rule as the fragment: isNglEnabled true gives the Scroll label, false gives the
            // Flip label.
            val currentMode = if (NglExperiment.isNglEnabled) ReaderMode.Scroll else ReaderMode.Flip
            return currentMode.displayNameResId
        }
    }
}
