package ads

import flipboard.model.TopicInfo

/** A titled group of topics offered in the topic picker. */
class TopicGroup2(val title: String?, val topics: List<TopicInfo>)
