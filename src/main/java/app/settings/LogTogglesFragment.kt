/*
 * Lists every log name from Logger as a checkbox showing that log's current enabled state, and
 * flips the log when its row is clicked.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.util.Logger

class LogTogglesFragment : PreferenceFragmentCompat() {

    companion object {
        /**
         * Inverts the log's own flag instead of reading the checkbox, so log and checkbox stay in
         * step only because each click flips both.
         */
        private fun onLogToggled(logName: String, preference: Preference): Boolean {
            val log = Logger.getLog(logName)
            log.setEnabled(!log.isEnabled())
            return true
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // No key or preferences file is used; each rebuild reads the states from Logger.
        val root: PreferenceScreen = getPreferenceManager().createPreferenceScreen(requireContext())

        for (logName in Logger.getLogNames()) {
            val logPref = CheckBoxPreference(requireContext())
            logPref.setTitle(logName)
            logPref.setChecked(Logger.getLog(logName).isEnabled())
            logPref.setOnPreferenceClickListener { preference -> onLogToggled(logName, preference) }
            logPref.setIconSpaceReserved(false)
            root.addPreference(logPref)
        }

        setPreferenceScreen(root)
    }

}
