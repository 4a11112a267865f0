/*
 * Decides whether the FTV Home tab is shown, using three groups of experiment 689 keyed by udid.
 * shouldShowFtvHomeTab uses an internal-build override when one is set. Otherwise it buckets the
 * device, but only for non-debug phones with an English default language whose persisted
 * eligibility flag is true. Bucketing records the group with ExperimentManager each time it runs.
 * When no group applies, the tab is shown.
 */
package app.experiments2

import androidx.core.content.edit
import app.experiments.ExperimentFlags
import app.experiments.ExperimentManager
import flipboard.service.AppManager
import flipboard.service.globalSharedPrefs
import util.ViewUtils
import java.util.Locale

object FtvHomeExperiment {

    fun shouldShowFtvHomeTab(): Boolean {
        // The fallback is true, so ineligible devices keep the tab; only TOPIC_LIST_3 yields
        // false.
        val group = findOverrideGroup() ?: findEligibleGroup() ?: return true
        return group.showFtvHomeTab
    }

    var isEligibleForExperiment: Boolean
        get() = globalSharedPrefs.getBoolean("pref_key_eligible_for_ftv_home_replace_experiment", false)
        set(isEligible) {
            globalSharedPrefs.edit { putBoolean("pref_key_eligible_for_ftv_home_replace_experiment", isEligible) }
        }

    private enum class FtvHomeGroup(val lowerBound : Int, val upperBound : Int, val groupId : Int, val showFtvHomeTab : Boolean) {
        CONTROL_1(1, 30, 1, true),
        CONTROL_2(31, 60, 2, true),
        TOPIC_LIST_3(61, 90, 3, false),
    }

    private fun findEligibleGroup(): FtvHomeGroup? {
        if (AppManager.debugEnabled || AppManager.instance.isTablet) {
            return null
        }

        val locale = Locale.getDefault()
        // Only the language is compared, so en_GB passes as well as en_US.
        if (locale.language != Locale.US.language) {
            return null
        }

        if (!isEligibleForExperiment) {
            return null
        }

        val udid = AppManager.instance.udid

        if (udid == null) {
            return null
        }

        for (group in FtvHomeGroup.values()) {
            if (ExperimentFlags.inRange(689, udid, 100, group.lowerBound, group.upperBound)) {
                ExperimentManager.setClientExperiment("689", group.groupId.toString())
                return group
            }
        }

        return null
    }

    private fun findOverrideGroup(): FtvHomeGroup? {
        if (AppManager.instance.isInternalBuild) {
            val overrideString = ViewUtils.getStringPref(globalSharedPrefs, "pref_key_ftv_home_replace_experiment_override")
            // A null pref gives 0 and no override; "1" picks CONTROL_1 and "3" picks TOPIC_LIST_3,
            // which hides the tab.
            val numericOverride = overrideString?.toInt() ?: 0

            if (numericOverride != 0) {
                for (group in FtvHomeGroup.values()) {
                    if (group.groupId == numericOverride) {
                        return group
                    }
                }
            }

        }

        return null
    }

    val overrideOptions : LinkedHashMap<String, String> = linkedMapOf(
            "0" to "(No override)",
            "1" to "Show FTV Home as tab",
            "3" to "Show Notifications as tab"
    )
}
