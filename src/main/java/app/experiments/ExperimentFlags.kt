package app.experiments

import java.security.MessageDigest

/**
 * Feature switches set by ExperimentManager from the client tests the server assigns, and the
 * bucketing used by the client-side experiments.
 */
object ExperimentFlags {
    @JvmField var experiment678Enabled = false
    @JvmField var experiment682Enabled = false
    @JvmField var experiment692Group3 = false
    @JvmField var experiment692Group4 = false
    @JvmField var experiment692Group5 = false
    @JvmField var experiment699Enabled = false
    @JvmField var experiment704Group3 = false
    @JvmField var experiment704Group4 = false
    @JvmField var experiment704Group5 = false
    @JvmField var experiment707Enabled = false
    @JvmField var experiment709FirstValue: Int? = null
    @JvmField var experiment709SecondValue: Int? = null

    /**
     * Places [udid] in one of [bucketCount] buckets (1 to bucketCount) for [experimentId], and tells
     * whether that bucket lies in [lowerBound]..[upperBound]. The same udid and experiment always
     * land in the same bucket; different experiments spread the same udid independently. A device
     * without a udid is in no range.
     */
    @JvmStatic
    fun inRange(experimentId: Int, udid: String?, bucketCount: Int, lowerBound: Int, upperBound: Int): Boolean {
        if (udid == null) {
            return false
        }
        val digest = MessageDigest.getInstance("MD5").digest("$experimentId:$udid".toByteArray(Charsets.UTF_8))
        var hash = 0L
        for (i in 0 until 4) {
            hash = (hash shl 8) or (digest[i].toLong() and 0xff)
        }
        val bucket = (hash % bucketCount).toInt() + 1
        return bucket in lowerBound..upperBound
    }

    /** Like feedback: the snackbar offers a "view likes" action. */
    @JvmStatic
    fun showLikeFeedbackAction(): Boolean = experiment692Group3

    /** Like feedback: the snackbar offers to follow the item's author. */
    @JvmStatic
    fun showFollowAuthorFeedback(): Boolean = experiment692Group4

    /** Like feedback: the snackbar text links to the likes. */
    @JvmStatic
    fun showLikeFeedbackLink(): Boolean = experiment692Group5

    /** Every on-group of experiment 704 gets the view history. */
    @JvmStatic
    fun isViewHistoryEnabled(): Boolean = experiment704Group3 || experiment704Group4 || experiment704Group5

    @JvmStatic
    fun isViewHistorySearchEnabled(): Boolean = experiment704Group4

    @JvmStatic
    fun isHomeEduEnabled(): Boolean = experiment704Group5

    @JvmStatic
    fun isAddToHomeSelectorEnabled(): Boolean = experiment682Enabled

    @JvmStatic
    fun isWidgetEnabled(): Boolean = experiment707Enabled

    /** Both halves are set together by experiment 709, or both are null. */
    val adPacingOverrideMin: Int?
        get() = experiment709FirstValue

    val adPacingOverrideMax: Int?
        get() = experiment709SecondValue
}
