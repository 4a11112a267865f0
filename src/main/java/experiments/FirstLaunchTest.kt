package experiments

import app.experiments2.TopicListExperiment

/** The first-launch test the client takes part in. */
object FirstLaunchTest {
    /** The topic-list test group of this install, or null when it is in none. */
    @JvmStatic
    val clientTestGroup: Int?
        get() = TopicListExperiment.clientTestGroupId
}
