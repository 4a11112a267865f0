/*
 * Assigns the device to one of four topic-list groups of experiment 638 by udid and exposes that
 * group's client test number. Only non-debug phones that are not Boxer are bucketed, and each
 * lookup records the group with ExperimentManager.
 */
package app.experiments2

import app.experiments.ExperimentFlags
import app.experiments.ExperimentManager
import flipboard.service.AppManager

object TopicListExperiment {

    val clientTestGroupId : Int?
        get() {
            // findOverrideGroup returns null here, so the value always comes from
            // findEligibleGroup, and a null group makes the getter return null.
            val group = if (findOverrideGroup() != null) {
                findOverrideGroup() ?: run {
                    return null
                }
            } else {
                findEligibleGroup() ?: run {
                    return null
                }
            }

            return group.clientTestGroup
        }

    private enum class TopicListGroup(val lowerBound : Int, val upperBound : Int, val groupId : Int, val clientTestGroup : Int) {
        /**
         * The four ranges cover 1–100 of the size 100 passed to inRange; clientTestGroup equals
         * groupId in each.
         */
        TOPIC_LIST_1(1, 25, 1, 1),
        TOPIC_LIST_2(26, 50, 2, 2),
        TOPIC_LIST_3(51, 75, 3, 3),
        TOPIC_LIST_4(76, 100, 4, 4)
    }

    private fun findEligibleGroup(): TopicListGroup? {
        if (AppManager.debugEnabled || AppManager.instance.isBoxer || AppManager.instance.isTablet) {
            return null
        }

        val udid = AppManager.instance.udid

        if (udid == null) {
            return null
        }

        for (group in TopicListGroup.values()) {
            if (ExperimentFlags.inRange(638, udid, 100, group.lowerBound, group.upperBound)) {
                ExperimentManager.setClientExperiment("638", group.groupId.toString())
                return group
            }
        }

        return null
    }

    private fun findOverrideGroup(): TopicListGroup? {
        return null
    }

    val overrideOptions : LinkedHashMap<String, String> = linkedMapOf(
            "0" to "(No override)",
            "1" to "Topic List 1",
            "2" to "Topic List 2",
            "3" to "Topic List 3",
            "4" to "Topic List 4"
    )
}
