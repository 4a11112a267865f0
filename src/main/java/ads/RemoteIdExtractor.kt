package ads

import flipboard.model.TopicInfo

/**
 * Function that returns the field `remoteid` from a [TopicInfo] object.
 */
internal object RemoteIdExtractor : Function1<TopicInfo, CharSequence> {
    /**
     * Passed as the transform to joinToString when reporting topic ids.
     */
    override operator fun invoke(topicInfo: TopicInfo): CharSequence {
        return topicInfo.remoteid
    }
}
