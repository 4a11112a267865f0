/*
 * Builds a screen of experiment treatment overrides, each a ListPreference whose chosen string
 * value is saved in the flipboard_settings file under its own key. Three lists take their labels
 * and values from an experiment's overrideOptions map; the rest use fixed arrays in which 0 means
 * no override. Four lists carry change listeners from the companion: two wipe onboarding,
 * experiment initialization and user state before asking for a restart, and two only ask for a
 * restart. Lists without a listener just save the new value.
 */
package app.settings

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.experiments2.BriefingAccountCreationExperiment
import app.experiments2.TopicListExperiment
import app.experiments2.FtvHomeExperiment
import app.feed.OnboardingState
import experiments.ExperimentSettings
import flipboard.service.FlipboardManager

class ExperimentOverridesFragment : PreferenceFragmentCompat() {

    /**
     * Sets the preferences file before creating the screen, so every keyed list reads and stores
     * its value in flipboard_settings; the screen is attached only after all lists are added,
     * since none of them declares a dependency.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        getPreferenceManager().setSharedPreferencesName("flipboard_settings")
        val root: PreferenceScreen = getPreferenceManager().createPreferenceScreen(requireContext())

        val firstLaunchExperiment = ListPreference(requireContext())
        firstLaunchExperiment.setKey("pref_key_first_launch_experiment_override")
        firstLaunchExperiment.setTitle("Override First Launch Experiment Treatment (638)")
        firstLaunchExperiment.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        firstLaunchExperiment.setDialogTitle("Override First Launch Experiment Treatment (638)")
        // Labels come from the map's values and stored values from its keys, both taken from the
        // same map in its iteration order, so label i pairs with key i. The default 0 selects an
        // entry only if the map has key 0; otherwise SimpleSummaryProvider has no matching label
        // and shows its not-set text.
        firstLaunchExperiment.setEntries(TopicListExperiment.overrideOptions.values.toTypedArray())
        firstLaunchExperiment.setEntryValues(TopicListExperiment.overrideOptions.keys.toTypedArray())
        firstLaunchExperiment.setDefaultValue("0")
        // The handler runs before the value is saved; returning true lets the ListPreference store
        // the new value.
        firstLaunchExperiment.setOnPreferenceChangeListener { preference, newValue -> onFirstLaunchOverrideChanged(firstLaunchExperiment, preference, newValue) }
        firstLaunchExperiment.setIconSpaceReserved(false)
        root.addPreference(firstLaunchExperiment)

        val ftvHomeExperiment = ListPreference(requireContext())
        ftvHomeExperiment.setKey("pref_key_ftv_home_replace_experiment_override")
        ftvHomeExperiment.setTitle("Override FTV Home Replace Experiment Treatment (689)")
        ftvHomeExperiment.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        ftvHomeExperiment.setDialogTitle("Override FTV Home Replace Experiment Treatment (689)")
        // Same map-driven scheme for the FTV home list; its handler only prompts a restart and
        // clears no state.
        ftvHomeExperiment.setEntries(FtvHomeExperiment.overrideOptions.values.toTypedArray())
        ftvHomeExperiment.setEntryValues(FtvHomeExperiment.overrideOptions.keys.toTypedArray())
        ftvHomeExperiment.setDefaultValue("0")
        ftvHomeExperiment.setOnPreferenceChangeListener { preference, newValue -> onFtvHomeReplaceOverrideChanged(ftvHomeExperiment, preference, newValue) }
        ftvHomeExperiment.setIconSpaceReserved(false)
        root.addPreference(ftvHomeExperiment)

        val briefingConversionExperiment = ListPreference(requireContext())
        briefingConversionExperiment.setKey("pref_key_briefing_conversions_require_account_creation_experiment_override")
        briefingConversionExperiment.setTitle("Override Briefing Conversion Experiment Treatment (700)")
        briefingConversionExperiment.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        briefingConversionExperiment.setDialogTitle("Override Briefing Conversion Experiment Treatment (700)")
        // The briefing list's handler performs the same full reset as the first launch list.
        briefingConversionExperiment.setEntries(BriefingAccountCreationExperiment.overrideOptions.values.toTypedArray())
        briefingConversionExperiment.setEntryValues(BriefingAccountCreationExperiment.overrideOptions.keys.toTypedArray())
        briefingConversionExperiment.setDefaultValue("0")
        briefingConversionExperiment.setOnPreferenceChangeListener { preference, newValue -> onBriefingConversionOverrideChanged(briefingConversionExperiment, preference, newValue) }
        briefingConversionExperiment.setIconSpaceReserved(false)
        root.addPreference(briefingConversionExperiment)

        val magazineCarouselExperiment = ListPreference(requireContext())
        magazineCarouselExperiment.setKey("pref_key_magazine_carousel_override")
        magazineCarouselExperiment.setTitle("Override Magazine Carousel Experiment (682)")
        magazineCarouselExperiment.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        magazineCarouselExperiment.setDialogTitle("Override Magazine Carousel Experiment (682)")
        magazineCarouselExperiment.setEntries(arrayOf("No Override", "Not in experiment", "New Design"))
        // Fixed values skip 2, so 0, 1 and 3 are the only strings this list can store; e.g.
        // choosing New Design stores 3.
        magazineCarouselExperiment.setEntryValues(arrayOf("0", "1", "3"))
        magazineCarouselExperiment.setDefaultValue("0")
        magazineCarouselExperiment.setIconSpaceReserved(false)
        magazineCarouselExperiment.setOnPreferenceChangeListener { preference, newValue -> onMagazineCarouselOverrideChanged(magazineCarouselExperiment, preference, newValue) }
        root.addPreference(magazineCarouselExperiment)

        val viewHistoryExperiment = ListPreference(requireContext())
        viewHistoryExperiment.setKey("pref_key_view_history_override")
        viewHistoryExperiment.setTitle("Override View History Experiment (692)")
        viewHistoryExperiment.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        viewHistoryExperiment.setDialogTitle("Override View History Experiment (692)")
        viewHistoryExperiment.setEntries(arrayOf("No Override", "Control", "Show Search", "Show Badge", "Show EDU on home"))
        // No listener on this list: the chosen value is saved without any reset or restart prompt.
        // Values run 0, 1, 3, 4, 5, again without 2.
        viewHistoryExperiment.setEntryValues(arrayOf("0", "1", "3", "4", "5"))
        viewHistoryExperiment.setDefaultValue("0")
        viewHistoryExperiment.setIconSpaceReserved(false)
        root.addPreference(viewHistoryExperiment)

        val likedExperiment = ListPreference(requireContext())
        likedExperiment.setKey("pref_key_like_feedback_override")
        likedExperiment.setTitle("Override Like Feedback Experiment (702)")
        likedExperiment.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        // The dialog title reuses the row title instead of repeating the literal.
        likedExperiment.setDialogTitle(likedExperiment.getTitle())
        likedExperiment.setEntries(arrayOf("No Override", "Control", "CTA Nav to Likes", "Link Nav to Likes", "CTA Follow Publisher"))
        likedExperiment.setEntryValues(arrayOf("0", "1", "3", "4", "5"))
        likedExperiment.setDefaultValue("0")
        likedExperiment.setIconSpaceReserved(false)
        root.addPreference(likedExperiment)

        val localTopicExperiment = ListPreference(requireContext())
        localTopicExperiment.setKey("pref_key_prompt_add_local_to_home")
        localTopicExperiment.setTitle("Override prompting to add local topics to home (707)")
        localTopicExperiment.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        localTopicExperiment.setDialogTitle("Override prompting to add local topics to home (707)")
        localTopicExperiment.setEntries(arrayOf("No Override", "Control", "Prompt to add local topics to home"))
        localTopicExperiment.setEntryValues(arrayOf("0", "1", "3"))
        localTopicExperiment.setDefaultValue("0")
        localTopicExperiment.setIconSpaceReserved(false)
        root.addPreference(localTopicExperiment)

        val adPacingExperiment = ListPreference(requireContext())
        adPacingExperiment.setKey("pref_key_ad_pacing_override")
        adPacingExperiment.setTitle("Override Ad Pacing Experiment (709)")
        adPacingExperiment.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        adPacingExperiment.setDialogTitle("Override Ad Pacing Experiment (709)")
        // The pacing labels are display text only; what gets stored is still 0, 1, 3, 4 or 5.
        adPacingExperiment.setEntries(arrayOf("No Override", "Control", "[1,4]", "[1,6]", "[2,5]"))
        adPacingExperiment.setEntryValues(arrayOf("0", "1", "3", "4", "5"))
        adPacingExperiment.setDefaultValue("0")
        adPacingExperiment.setIconSpaceReserved(false)
        root.addPreference(adPacingExperiment)

        setPreferenceScreen(root)

    }

    companion object {
        /**
         * Change handler for the first launch list. The reset does not depend on which treatment
         * was picked: it runs on every change, including a change back to 0.
         */
        private fun onFirstLaunchOverrideChanged(
                overridePref: ListPreference,
                pref: Preference,
                newValue: Any
        ): Boolean {

            // Reset any state as if first launch
            OnboardingState.clearOnboardingState()
            // These steps run before the new value is saved, because the change listener fires
            // first; the state is already cleared even if the restart dialog is then dismissed.
            ExperimentSettings.ExperimentSettingsStore.setInitialized(false)
            FlipboardManager.instance.markFirstLaunch()
            FlipboardManager.instance.resetUser()

            // Force app to restart
            AppRestarter.showRestartDialog(overridePref.getContext(), "Experiment treatment override changed")
            // Returning true accepts the change, so the chosen override is persisted.
            return true
        }

        /**
         * Restart-only handler: no onboarding or user state is touched.
         */
        private fun onFtvHomeReplaceOverrideChanged(
                overridePref: ListPreference,
                pref: Preference,
                newValue: Any
        ): Boolean {

            // Force app to restart
            AppRestarter.showRestartDialog(overridePref.getContext(), "Experiment treatment override changed")
            return true
        }

        /**
         * The body matches onFirstLaunchOverrideChanged, including the order of the reset steps.
         */
        private fun onBriefingConversionOverrideChanged(
                overridePref: ListPreference,
                pref: Preference,
                newValue: Any
        ): Boolean {

            // Reset any state as if first launch
            OnboardingState.clearOnboardingState()
            ExperimentSettings.ExperimentSettingsStore.setInitialized(false)
            FlipboardManager.instance.markFirstLaunch()
            FlipboardManager.instance.resetUser()

            // Force app to restart
            AppRestarter.showRestartDialog(overridePref.getContext(), "Experiment treatment override changed")
            return true
        }

        /**
         * Restart prompt only, accepting every value.
         */
        private fun onMagazineCarouselOverrideChanged(
                overridePref: ListPreference,
                pref: Preference,
                newValue: Any
        ): Boolean {
            AppRestarter.showRestartDialog(overridePref.getContext(), "Experiment treatment override changed")
            return true
        }
    }

}
