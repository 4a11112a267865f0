/*
 * Builds a settings screen with one radio-style row per AutoPlayOption, using rows created in code
 * rather than inflated from XML. The current choice comes from the network manager's
 * getMobileData, matched against each option's key. When nothing matches, the screen falls back to
 * Enabled. Clicking a row unchecks the row checked before it and writes the clicked option's key
 * through setMobileData. The companion repeats the same lookup so callers can show the label of
 * the current choice without opening this screen.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.service.FlipboardManager
import res.StringRes

class AutoPlaySettingsFragment : PreferenceFragmentCompat() {

    companion object {

        @androidx.annotation.StringRes
        fun getSelectedOptionResId(): Int {
            // An unmatched stored value, such as null or an unknown string, falls back to Enabled,
            // so a label is always returned.
            val selectedOption = AutoPlayOption.values().find { it.key == FlipboardManager.instance.networkManager.getMobileData() } ?: AutoPlayOption.Enabled
            return selectedOption.displayNameResId
        }

    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        val context = requireContext()

        val selectedOption = AutoPlayOption.values().find { it.key == FlipboardManager.instance.networkManager.getMobileData() } ?: AutoPlayOption.Enabled
        // Holds the row shown as checked; every click listener made in the loop below reads and
        // replaces it.
        var currentCheckedPreference: Preference? = null

        AutoPlayOption.values().forEach { option ->
            val preference = RadioButtonPreference(context).apply {
                setTitle(option.displayNameResId)
                isChecked = (option == selectedOption)
                if (isChecked) {
                    currentCheckedPreference = this
                }
                setOnPreferenceClickListener {
                    // Clicking the row that is already checked skips the swap but still writes its
                    // key again.
                    if (currentCheckedPreference != this) {
                        (currentCheckedPreference as CheckBoxPreference?)?.isChecked = false
                        currentCheckedPreference = this
                    }
                    FlipboardManager.instance.networkManager.setMobileData(option.key)
                    true
                }
                // Not written to shared preferences; the choice is stored only through
                // setMobileData.
                isPersistent = false
            }
            screen.addPreference(preference)
        }
        preferenceScreen = screen
    }

    private enum class AutoPlayOption(val key: String, @androidx.annotation.StringRes val displayNameResId: Int) {
        Enabled("enabled", StringRes.autoplay_enabled),
        OnDemandVideoOnly("ondemand_video_only", StringRes.autoplay_ondemand_video_only),
        OnDemand("ondemand", StringRes.autoplay_ondemand),
        Disabled("disabled", StringRes.autoplay_disabled)
    }

}
