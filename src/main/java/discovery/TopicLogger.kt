package discovery

import flipboard.util.Logger

/** The log of topic discovery (which topics are offered and shown). */
val topicLogger: Logger = Logger.create("topic_discovery")
