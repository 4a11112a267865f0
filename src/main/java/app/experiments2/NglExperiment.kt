/*
 * Decides whether NGL is enabled and offers a one-time opt-in dialog for it. An explicit user
 * toggle stored in globalUserSharedPrefs wins. Without a toggle, Samsung Fold devices are enabled,
 * as are phones in either of two udid rollouts, each gated by its own eligibility pref: experiment
 * 447 with buckets 1–10 and experiment 486 with buckets 41–60. Setting the toggle refreshes
 * favorites and finishes open SectionActivity instances. The opt-in dialog writes the toggle
 * through that same setter.
 */
package app.experiments2

import android.app.Activity
import androidx.core.content.edit
import app.R
import app.experiments.ExperimentFlags
import app.experiments.RolloutFlags
import app.usage.EduSheetTracker
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.gui.ActionDialog
import flipboard.io.FavoritesManager
import flipboard.preference.FLPreferenceActivity
import flipboard.service.AppManager
import flipboard.service.globalSharedPrefs
import flipboard.service.globalUserSharedPrefs
import flipboard.toolbox.usage.UsageEvent

/**
 * Passed as a function reference to forEachActivityOfType in setNglToggle.
 */
private fun finishActivity(sectionActivity: SectionActivity) {
    sectionActivity.finish()
}

object NglExperiment {
    private fun isEligibleForNgl(): Boolean {
        return globalSharedPrefs.getBoolean("pref_key_eligible_for_ngl_experiment", false)
    }

    private fun isEligibleForNgl486(): Boolean {
        return globalSharedPrefs.getBoolean("pref_key_eligible_for_ngl_experiment_486", false)
    }

    private val isInNglRollout get() =
        (!AppManager.instance.isBoxer && !AppManager.instance.isTablet &&
                isEligibleForNgl()) and
                /**
                 * Infix and does not short-circuit, so inRange runs even when the device is a
                 * tablet, a Boxer or ineligible.
                 */
                ExperimentFlags.inRange(447, AppManager.instance.udid, 100, 1, 10)

    private val isInNgl486Rollout get() =
        (!AppManager.instance.isBoxer && !AppManager.instance.isTablet &&
                isEligibleForNgl486()) and
                ExperimentFlags.inRange(486, AppManager.instance.udid, 100, 41, 60)

    val hasShownNglEduPrompt: Boolean
        get() = globalSharedPrefs.getBoolean("pref_key_ngl_edu_prompt_displayed", false)

    /**
     * Null means the user never chose; contains is checked first because getBoolean alone cannot
     * tell an unset key from false.
     */
    val nglToggle: Boolean?
        get() = when {
            globalUserSharedPrefs.contains("pref_key_ngl_toggle") -> {
                globalUserSharedPrefs.getBoolean("pref_key_ngl_toggle", false)
            }
            else -> null
        }

    val isNglEnabled: Boolean
        get() = nglToggle ?: (AppManager.instance.isSamsungFold || isInNglRollout || isInNgl486Rollout)

    fun setNglEduPromptDisplayed(displayed: Boolean) {
        globalSharedPrefs.edit {
            putBoolean("pref_key_ngl_edu_prompt_displayed", displayed)
        }
    }

    fun setNglToggle(enabled: Boolean?) {
        globalUserSharedPrefs.edit {
            // Null clears the choice, so isNglEnabled falls back to the device and rollout checks,
            // and the refresh below is skipped.
            if (enabled == null) {
                remove("pref_key_ngl_toggle")
            } else {
                putBoolean("pref_key_ngl_toggle", enabled)
            }
        }

        if (enabled != null) {
            // Refresh favorites and close existing section activities.
            FavoritesManager.refreshFavorites()
            FlipboardActivity.forEachActivityOfType(SectionActivity::class.java, ::finishActivity)
        }
    }

    fun showNglOptInPrompt(activity: Activity): Boolean {
        // If we didn't display the prompt and it's enabled
        if (RolloutFlags.isNglRolloutEnabled() && !hasShownNglEduPrompt && nglToggle == null && !isNglEnabled) {
            // Marked as shown before the dialog appears, so it is offered only once even if it is
            // dismissed.
            setNglEduPromptDisplayed(true)
            EduSheetTracker.logEduEnter(UsageEvent.ItemType.ngl_opt_in_prompt)
            ActionDialog.FACTORY.create(
                activity = activity,
                titleResId = R.string.ngl_opt_in_prompt_title
            ).setPrimaryAction(R.string.ngl_opt_in_prompt_primary) {
                EduSheetTracker.logEduExit(UsageEvent.ItemType.ngl_opt_in_prompt, true)
                // Accepting stores true, which refreshes favorites and finishes section
                // activities, then shows a welcome dialog whose primary action opens preferences.
                setNglToggle(true)
                EduSheetTracker.logEduEnter(UsageEvent.ItemType.ngl_opt_in_welcome_prompt)
                ActionDialog.FACTORY.create(
                    activity = activity,
                    titleResId = R.string.ngl_opt_in_welcome_prompt_title
                ).setPrimaryAction(R.string.ngl_opt_in_welcome_prompt_primary) {
                    EduSheetTracker.logEduExit(UsageEvent.ItemType.ngl_opt_in_welcome_prompt, true)
                    FLPreferenceActivity.start(activity)
                }.setSecondaryAction(R.string.ngl_opt_in_welcome_prompt_secondary).show()
            }.setSecondaryAction(R.string.ngl_opt_in_prompt_secondary).show()
            // True tells the caller that the opt-in dialog was shown.
            return true
        }
        return false
    }
}
