/*
 * A screen of four buttons. Each one clears the stored state that marks an education prompt or
 * hint as already seen, so it can appear again. Three of them remove keys from the global shared
 * preferences, and the NGL one resets state through NglExperiment. Only the view history and NGL
 * resets confirm with a snackbar.
 */
package app.settings

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.experiments2.NglExperiment
import com.google.android.material.snackbar.Snackbar
import flipboard.service.getGlobalSharedPrefs

class ResetEduFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireContext())

        val readerViewReset = Preference(requireContext()).apply {
            title = "Reset Reader View Edu state"
            // Each click listener returns its reset method's result, and every one of them returns
            // true, marking the click as handled.
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                resetReaderViewEdu(it)
            }
            isSingleLineTitle = false
        }
        screen.addPreference(readerViewReset)

        val resetNgl = Preference(requireContext()).apply {
            title = "Reset NGL Edu state"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                resetNglEdu(it)
            }
            isSingleLineTitle = false
        }
        screen.addPreference(resetNgl)

        val resetPaywallIndicatorHint = Preference(requireContext()).apply {
            title = "Reset Paywall Indicator hint state"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                resetPaywallIndicatorHint(it)
            }
            isSingleLineTitle = false
        }
        screen.addPreference(resetPaywallIndicatorHint)

        val clearViewHistory = Preference(requireContext()).apply {
            title = "Reset View History EDU"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                resetViewHistoryEdu(it)
            }
            isSingleLineTitle = false
        }
        screen.addPreference(clearViewHistory)

        preferenceScreen = screen
    }

    private fun resetViewHistoryEdu(preference: Preference): Boolean {
        // Both removals go into one editor and are committed together by apply(), which writes in
        // the background. Removing a key that is absent changes nothing.
        val prefs = getGlobalSharedPrefs().edit()
        prefs.remove("view_history_edu_seen")
        prefs.remove("view_history_home_edu_seen")
        prefs.apply()
        // With no fragment view there is no snackbar, but the keys are still cleared.
        view?.let {
            Snackbar.make(it, "View History EDU state cleared!", Snackbar.LENGTH_SHORT).show()
        }
        return true
    }

    private fun resetReaderViewEdu(preference: Preference): Boolean {
        val prefs = getGlobalSharedPrefs().edit()
        // Only this single key is removed; no confirmation is shown.
        prefs.remove("reader_view_visited")
        prefs.apply()
        return true
    }

    private fun resetNglEdu(preference: Preference): Boolean {
        NglExperiment.setNglEduPromptDisplayed(false)
        // Besides marking the prompt as not displayed, this sets the NGL toggle to null.
        NglExperiment.setNglToggle(null)
        view?.let {
            Snackbar.make(it, "NGL Edu state cleared!", Snackbar.LENGTH_SHORT).show()
        }
        return true
    }

    private fun resetPaywallIndicatorHint(preference: Preference): Boolean {
        val prefs = getGlobalSharedPrefs().edit()
        // Removes only the auto-show hint key, with no confirmation.
        prefs.remove("pref_key_auto_show_paywall_indicator_hint")
        prefs.apply()
        return true
    }
}
