/*
 * Decides whether briefing conversions require account creation by placing the device in one of
 * three groups of experiment 700. getRequireAccountCreation checks an internal-build override
 * first. Otherwise it buckets by udid, but only when the persisted eligibility flag and the
 * from_briefing pref are both true and the device is not debug, tablet or Boxer. Bucketing reports
 * the chosen group to ExperimentManager on every such call, while an override never reports. With
 * no group the answer is false.
 */
package app.experiments2

import app.experiments.ExperimentFlags
import app.experiments.ExperimentManager
import flipboard.service.AppManager
import flipboard.service.globalSharedPrefs
import util.PreferenceDelegates
import util.ViewUtils

object BriefingAccountCreationExperiment {
    var isEligibleForExperiment by PreferenceDelegates.booleanPref(globalSharedPrefs, "pref_key_eligible_for_briefing_conversions_require_account_creation_experiment", false)

    /**
     * Ranges 1–30, 31–60 and 61–90 are passed to inRange with 100 as the size; a udid matched by
     * none of them gets no group.
     */
    private enum class AccountCreationGroup(val lowerBound : Int, val upperBound : Int, val groupId : Int, val requireAccountCreationForBriefingConversions : Boolean) {
        CONTROL_1(1, 30, 1, false),
        CONTROL_2(31, 60, 2, false),
        REQUIRE_ACCOUNT_CREATION(61, 90, 3, true)
    }

    private fun findEligibleGroup(): AccountCreationGroup? {
        if (AppManager.debugEnabled || AppManager.instance.isTablet || AppManager.instance.isBoxer) {
            return null
        }

        if (!isEligibleForExperiment) {
            return null
        }

        if (!globalSharedPrefs.getBoolean("from_briefing", false)) {
            return null
        }

        val udid = AppManager.instance.udid
        if (udid == null) {
            return null
        }

        for (group in AccountCreationGroup.values()) {
            if (ExperimentFlags.inRange(700, udid, 100, group.lowerBound, group.upperBound)) {
                ExperimentManager.setClientExperiment("700", group.groupId.toString())
                return group
            }
        }

        return null
    }

    private fun findOverrideGroup(): AccountCreationGroup? {
        if (AppManager.instance.isInternalBuild) {
            val overrideString = ViewUtils.getStringPref(globalSharedPrefs, "pref_key_briefing_conversions_require_account_creation_experiment_override")
            // An unset pref becomes 0, meaning no override; for example "3" selects
            // REQUIRE_ACCOUNT_CREATION and gives true.
            val numericOverride = overrideString?.toInt() ?: 0

            if (numericOverride != 0) {
                for (group in AccountCreationGroup.values()) {
                    if (group.groupId == numericOverride) {
                        return group
                    }
                }
            }
        }

        return null
    }

    fun getRequireAccountCreation(): Boolean {
        val group = findOverrideGroup() ?: findEligibleGroup() ?: return false
        return group.requireAccountCreationForBriefingConversions
    }

    /**
     * Keys are group ids as strings; there is no "2" entry, so only CONTROL_1 and
     * REQUIRE_ACCOUNT_CREATION are offered.
     */
    val overrideOptions : LinkedHashMap<String, String> = linkedMapOf(
            "0" to "(No override)",
            "1" to "Control (allow skipping account creation)",
            "3" to "Require account creation"
    )
}
